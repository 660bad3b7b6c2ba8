package ch.quavivia.nassync.backup

/** Envelope mit einer nicht unterstützten Version. */
class UnsupportedBundleException(val version: Int) : Exception("Unsupported envelope version $version")
