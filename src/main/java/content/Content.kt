/*
 * Builds content payloads and hands them to a view. From API 31 the payload is a platform
 * ContentInfo. Before that, a LegacyContentBuilder carries the clip, and perform pastes its items
 * as text.
 */
package content

import android.content.ClipData
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.ContentInfo
import android.view.View
import android.widget.EditText

interface ContentBuilder {
    fun setLinkUri(uri: Uri?)

    fun setExtras(extras: Bundle?)

    fun build(): Any
}

/** The content payload before API 31: the builder itself carries it. */
class LegacyContentBuilder : ContentBuilder {
    @JvmField
    var clip: ClipData? = null

    @JvmField
    var source = 0

    @JvmField
    var linkUri: Uri? = null

    @JvmField
    var extras: Bundle? = null

    override fun setLinkUri(uri: Uri?) {
        linkUri = uri
    }

    override fun setExtras(extras: Bundle?) {
        this.extras = extras
    }

    /**
     * Returns itself, so before API 31 the payload is the builder with its fields.
     */
    override fun build(): Any = this
}

object ContentReceivers {
    /** Hands [payload] to [view] and answers what the view did not consume. Before API 31 the clip is pasted as text. */
    fun perform(view: View, payload: Any): Any? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) return view.performReceiveContent(payload as ContentInfo)
        // On this path source, linkUri and extras are not read. clip must be set, or !! throws.
        val clip = (payload as LegacyContentBuilder).clip!!
        val editor = view as EditText
        // With no selection, selectionEnd is -1, and maxOf clamps it to 0, so the text goes in at
        // the start.
        for (i in 0 until clip.itemCount) editor.text.insert(maxOf(editor.selectionEnd, 0), clip.getItemAt(i).coerceToText(view.context))
        // Null means the whole clip counts as consumed.
        return null
    }
}
