/*
 * Wraps the platform InputContentInfo that a keyboard commits and forwards its URIs, description
 * and permission request.
 */
package inputcontent

import android.content.ClipDescription
import android.net.Uri
import android.view.inputmethod.InputContentInfo

/** Content that the keyboard commits. */
class InputContent(info: InputContentInfo) {
    @JvmField
    val impl = InputContentImpl(info)
}

class InputContentImpl(private val info: InputContentInfo) {
    /**
     * Asks the platform for temporary read access to getContentUri.
     */
    fun requestPermission() = info.requestPermission()

    fun getInputContentInfo() = info

    fun getDescription(): ClipDescription = info.description

    fun getContentUri(): Uri = info.contentUri

    fun getLinkUri(): Uri? = info.linkUri
}
