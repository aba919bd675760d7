// Stand-in for ML Kit's ZoomSuggestionOptions (not served as a jar): only the zoom callback the app implements.
package com.google.mlkit.vision.barcode

/**
 * Holds nothing here; ML Kit's class is built through a Builder.
 */
class ZoomSuggestionOptions {
    fun interface ZoomCallback {
        fun setZoom(zoom: Float): Boolean
    }
}
