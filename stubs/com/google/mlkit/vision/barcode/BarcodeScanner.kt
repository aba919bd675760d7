// Stand-in for ML Kit's BarcodeScanner (not served as a jar): the scanning client the app closes.
package com.google.mlkit.vision.barcode

import java.io.Closeable

/**
 * Only close is declared; ML Kit's BarcodeScanner also has process methods.
 */
interface BarcodeScanner : Closeable
