package app.dispatch

import android.content.ClipData
import android.view.ContentInfo
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager.LaunchedFragmentInfo
import androidx.fragment.app.FragmentManagerImpl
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
        val manager = FragmentManagerImpl()
        // The deque is answered oldest first, so code 7 for "known" comes first.
        manager.mLaunchedFragments.add(LaunchedFragmentInfo("known", 7))
        manager.mLaunchedFragments.add(LaunchedFragmentInfo("gone", 8))
        val received = ArrayList<Any>()
        manager.mFragmentStore.active["known"] = object : Fragment() {
            override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
                received.addAll(listOf(requestCode, permissions.toList(), grantResults.toList()))
            }
        }
        val handler = MultiHandler(manager, 0)
        // The grant results follow map order, with 0 for granted and -1 for denied.
        handler.onPermissionsResult(linkedMapOf("camera" to true, "microphone" to false))
        assertEquals(listOf(7, listOf("camera", "microphone"), listOf(0, -1)), received)
        assertTrue(ShadowLog.getLogsForTag("FragmentManager").isEmpty())
        // "gone" has no active fragment, so its result is logged and dropped.
        handler.onPermissionsResult(mapOf("camera" to false))
        // No request is left now, so this result is logged as unrequested.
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
        // The getters read from info, so the clip is the same object.
        assertSame(clip, handler.getClip())
        assertEquals(ContentInfo.FLAG_CONVERT_TO_PLAIN_TEXT, handler.getFlags())
        assertEquals(ContentInfo.SOURCE_CLIPBOARD, handler.getSource())
        assertSame(info, handler.getContentInfo())
        // Kind 0 wraps ContentInfo's own text; kind 7 gives another form.
        assertEquals("ContentInfoCompat{$info}", handler.toString())
        assertFalse(MultiHandler(info, 7).toString().startsWith("ContentInfoCompat"))
    }
}
