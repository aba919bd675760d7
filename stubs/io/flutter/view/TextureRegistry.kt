// Stand-in for Flutter's TextureRegistry (the Flutter engine can't be had here): a surface producer backed by a
// SurfaceTexture, with only the members the app calls.
package io.flutter.view

import android.graphics.SurfaceTexture
import android.view.Surface

interface TextureRegistry {
    class SurfaceProducer {
        private val texture = SurfaceTexture(0)
        val surface = Surface(texture)
        var width = 0
            private set
        var height = 0
            private set
        var activeCallback: Callback? = null
            private set

        fun setCallback(callback: Callback) {
            activeCallback = callback
        }

        fun setSize(width: Int, height: Int) {
            this.width = width
            this.height = height
            texture.setDefaultBufferSize(width, height)
        }

        /**
         * Only onSurfaceCleanup is declared; Flutter's callback also has onSurfaceAvailable.
         */
        interface Callback {
            fun onSurfaceCleanup()
        }
    }
}
