/*
 * STAND-IN for MediaPipe Tasks Vision (com.google.mediapipe:tasks-vision), which no registry serves here. Only the
 * members TrafficScan calls. The object-detection model can't run in this host (a native inference engine), so this
 * plain stand-in lets the app's own code run: the detector is built from the options and finds no objects.
 */
package com.google.mediapipe.framework.image

import android.graphics.Bitmap

class MPImage internal constructor(val bitmap: Bitmap)

class BitmapImageBuilder(private val bitmap: Bitmap) {
    fun build(): MPImage = MPImage(bitmap)
}
