package com.example.pitbox

/** Preparing the GoPro from the start screen (video mode and preset). */
object GoProPrepare {
    /** The GoPro is prepared when it is in the gear, nothing records, and the setting asks for it. */
    fun require(goproInGear: Boolean, recording: Boolean, settingOn: Boolean): Boolean =
        goproInGear && !recording && settingOn
}
