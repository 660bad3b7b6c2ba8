package ch.quavivia.nassync.policy

/** Why a target cannot sync right now. */
enum class Blocked { OFF, NO_NETWORK, NOT_WIFI, NO_VPN }
