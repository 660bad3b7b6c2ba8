package com.example.pitbox

// An item drawn by Car3D's render pass; items are ordered by d.
class Car3DRenderIt(
    val q: Car3D.Q,
    val nz: Double,
    val ny: Double,
    val nx: Double,
    val w: Array<DoubleArray>,
    val z: Double,
    val d: Double
)
