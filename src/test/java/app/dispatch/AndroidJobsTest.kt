package app.dispatch

import android.content.ClipData
import android.view.ContentInfo
import androidx.fragment.app.Fragment
import androidx.fragment.app.K_2
import androidx.fragment.app.P_2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AndroidJobsTest {
    @Test
    fun permissionResultTakesOldestRequestAndLogsStrayOnes() {
        val manager = P_2()
        manager.E.add(K_2("known", 7))
        manager.E.add(K_2("gone", 8))
        val received = ArrayList<Any>()
        manager.c.active["known"] = object : Fragment() {
            override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
                received.addAll(listOf(requestCode, permissions.toList(), grantResults.toList()))
            }
        }
        val handler = MultiHandler(manager, 0)
        handler.onPermissionsResult(linkedMapOf("camera" to true, "microphone" to false))
        assertEquals(listOf(7, listOf("camera", "microphone"), listOf(0, -1)), received)
        assertTrue(ShadowLog.getLogsForTag("FragmentManager").isEmpty())
        handler.onPermissionsResult(mapOf("camera" to false))
        handler.onPermissionsResult(mapOf("camera" to true))
        assertEquals(
            listOf("Permission request result delivered for unknown Fragment gone", "No permissions were requested for $handler"),
            ShadowLog.getLogsForTag("FragmentManager").map { it.msg }
        )
    }

    @Test
    fun contentInfoIsReadThroughHandler() {
        val clip = ClipData.newPlainText("label", "text")
        val info = ContentInfo.Builder(clip, ContentInfo.SOURCE_CLIPBOARD).setFlags(ContentInfo.FLAG_CONVERT_TO_PLAIN_TEXT).build()
        val handler = MultiHandler(info)
        assertSame(clip, handler.getClip2())
        assertEquals(ContentInfo.FLAG_CONVERT_TO_PLAIN_TEXT, handler.getFlags2())
        assertEquals(ContentInfo.SOURCE_CLIPBOARD, handler.getSource2())
        assertSame(info, handler.getContentInfo())
        assertEquals("ContentInfoCompat{$info}", handler.toString())
        assertFalse(MultiHandler(info, 7).toString().startsWith("ContentInfoCompat"))
    }
}
