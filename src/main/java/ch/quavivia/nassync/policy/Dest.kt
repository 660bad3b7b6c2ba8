package ch.quavivia.nassync.policy

/** NAS = home (your LAN). ONLINE = remote (internet). */
enum class Dest { NAS, ONLINE }
