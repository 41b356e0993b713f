package content

import android.content.ClipData
import android.view.ContentInfo

/**
 * Exposes the clip, flags and source of an android.view.ContentInfo, and the ContentInfo itself.
 */
interface ContentInfoView {
    fun getClip(): ClipData

    fun getFlags(): Int

    fun getSource(): Int

    fun getContentInfo(): ContentInfo
}
