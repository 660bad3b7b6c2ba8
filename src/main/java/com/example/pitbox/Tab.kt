/*
 * Tab entries, each pairing a label string resource with an icon drawable resource; declaration
 * order sets each entry's ordinal.
 */
package com.example.pitbox

enum class Tab(val label: Int, val icon: Int) {
    HOME(R.string.nav_home, R.drawable.ic_nav_home),
    DAYS(R.string.nav_days, R.drawable.ic_nav_days),
    GARAGE(R.string.nav_garage, R.drawable.ic_nav_garage),
    DASH(R.string.nav_dash, R.drawable.ic_nav_dash),
    DEBRIEF(R.string.nav_debrief, R.drawable.ic_nav_debrief),
    SETTINGS(R.string.nav_settings, R.drawable.ic_nav_settings),
    DEV(R.string.nav_dev, R.drawable.ic_nav_dev),
}
