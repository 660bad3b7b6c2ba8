package com.example.pitbox

/** A line shown under a field (tap-to-test result etc.). */
data class FormMsg(val kind: Int, val text: String) {
    /**
     * Values for kind; it is a plain Int, so nothing enforces them.
     */
    companion object {
        const val OK = 0
        const val WARN = 1
        const val ERR = 2
        const val INFO = 3
    }
}
