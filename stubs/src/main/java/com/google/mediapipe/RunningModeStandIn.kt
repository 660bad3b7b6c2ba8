/* STAND-IN for MediaPipe Tasks Vision (not served here): the running mode TrafficScan names. */
package com.google.mediapipe.tasks.vision.core

enum class RunningMode { IMAGE }
