/*
 * STAND-IN for MediaPipe Tasks Vision (com.google.mediapipe:tasks-vision), which no registry serves here. Only the
 * members TrafficScan calls. The object-detection model can't run in this host (a native inference engine), so this
 * plain stand-in lets the app's own code run: the detector is built from the options and finds no objects.
 */
package com.google.mediapipe.tasks.core

import java.nio.ByteBuffer

enum class Delegate { CPU, GPU }

class BaseOptions private constructor(val model: ByteBuffer?, val delegate: Delegate) {
    class Builder internal constructor() {
        private var model: ByteBuffer? = null
        private var delegate = Delegate.CPU
        fun setModelAssetBuffer(b: ByteBuffer) = apply { model = b }
        fun setDelegate(d: Delegate) = apply { delegate = d }
        fun build() = BaseOptions(model, delegate)
    }
    companion object {
        @JvmStatic fun builder() = Builder()
    }
}
