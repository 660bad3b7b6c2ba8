// Stand-in for the Play services Nearby library (com.google.android.gms:play-services-nearby), which no registry
// serves here. Only the members that PitBox calls, written for this project.
package com.google.android.gms.nearby.connection

/** How endpoints may connect; the stand-in records it and connects one to one whatever it is. */
class Strategy private constructor(private val name: String) {
    override fun toString() = name

    companion object {
        @JvmField val P2P_CLUSTER = Strategy("P2P_CLUSTER")
        @JvmField val P2P_STAR = Strategy("P2P_STAR")
        @JvmField val P2P_POINT_TO_POINT = Strategy("P2P_POINT_TO_POINT")
    }
}

class AdvertisingOptions private constructor(val strategy: Strategy) {
    class Builder {
        private var strategy = Strategy.P2P_CLUSTER
        fun setStrategy(s: Strategy): Builder = apply { strategy = s }
        fun build() = AdvertisingOptions(strategy)
    }
}

class DiscoveryOptions private constructor(val strategy: Strategy) {
    class Builder {
        private var strategy = Strategy.P2P_CLUSTER
        fun setStrategy(s: Strategy): Builder = apply { strategy = s }
        fun build() = DiscoveryOptions(strategy)
    }
}
