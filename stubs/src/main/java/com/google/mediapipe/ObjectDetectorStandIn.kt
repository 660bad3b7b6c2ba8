/*
 * STAND-IN for MediaPipe Tasks Vision (com.google.mediapipe:tasks-vision), which no registry serves here. Only the
 * members TrafficScan calls. The object-detection model can't run in this host (a native inference engine), so this
 * plain stand-in lets the app's own code run: the detector is built from the options and finds no objects.
 */
package com.google.mediapipe.tasks.vision.objectdetector

import android.content.Context
import android.graphics.RectF
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.vision.core.RunningMode

class Category(private val name: String) { fun categoryName(): String = name }

class Detection(private val categories: List<Category>, private val box: RectF) {
    fun categories(): List<Category> = categories
    fun boundingBox(): RectF = box
}

class ObjectDetectorResult(private val detections: List<Detection>) {
    fun detections(): List<Detection> = detections
}

class ObjectDetector private constructor(private val options: ObjectDetectorOptions) : AutoCloseable {
    fun detect(image: MPImage): ObjectDetectorResult = ObjectDetectorResult(emptyList())
    override fun close() {}

    class ObjectDetectorOptions private constructor(
        val baseOptions: BaseOptions?, val runningMode: RunningMode, val scoreThreshold: Float, val maxResults: Int,
    ) {
        class Builder internal constructor() {
            private var base: BaseOptions? = null
            private var mode = RunningMode.IMAGE
            private var score = 0f
            private var max = -1
            fun setBaseOptions(b: BaseOptions) = apply { base = b }
            fun setRunningMode(m: RunningMode) = apply { mode = m }
            fun setScoreThreshold(s: Float) = apply { score = s }
            fun setMaxResults(n: Int) = apply { max = n }
            fun build() = ObjectDetectorOptions(base, mode, score, max)
        }
        companion object {
            @JvmStatic fun builder() = Builder()
        }
    }

    companion object {
        @JvmStatic fun createFromOptions(ctx: Context, options: ObjectDetectorOptions): ObjectDetector {
            require(options.baseOptions?.model?.capacity()?.let { it > 0 } == true) { "no model" }
            return ObjectDetector(options)
        }
    }
}
