package editor

import android.content.Context
import android.widget.EditText

/** The text field that keyboard content is committed to. */
class EditorView(context: Context) : EditText(context)
