/*
 * Volatile holders let a camera bound on one thread be seen by the scanner on others, alongside a
 * missing-camera error and single-method result and error callbacks.
 */
package scanner

import cameracore.CameraHandle

/** The barcode scanner's camera, once bound. */
class CameraSession {
    @Volatile
    @JvmField
    var camera: CameraHandle? = null
}

class BarcodeScannerHost {
    @Volatile
    @JvmField
    var cameraSession: CameraSession? = null
}

class NoCameraException : Exception("No camera is bound to the scanner session")

fun interface ScanCallback {
    fun invoke(result: Any?)
}

fun interface ScanErrorCallback {
    fun invoke(error: Any?)
}
