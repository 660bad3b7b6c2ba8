// Stand-in for the Play services Nearby library (com.google.android.gms:play-services-nearby), which no registry
// serves here. Only the members that PitBox calls, written for this project.
package com.google.android.gms.nearby.connection

import com.google.android.gms.common.api.Status

/** An endpoint seen while discovering. */
class DiscoveredEndpointInfo(val serviceId: String, val endpointName: String)

/** A connection being set up; both sides must accept it. */
class ConnectionInfo(val endpointName: String, val authenticationDigits: String, val isIncomingConnection: Boolean)

/** The outcome of a connection request: success, or rejected by one side. */
class ConnectionResolution(val status: Status)

/** Status codes the stand-in answers with (the values of the library's ConnectionsStatusCodes). */
object ConnectionsStatusCodes {
    const val STATUS_OK = 0
    const val STATUS_ALREADY_ADVERTISING = 8001
    const val STATUS_ALREADY_DISCOVERING = 8002
    const val STATUS_ALREADY_CONNECTED_TO_ENDPOINT = 8003
    const val STATUS_CONNECTION_REJECTED = 8004
    const val STATUS_NOT_CONNECTED_TO_ENDPOINT = 8005
    const val STATUS_ENDPOINT_UNKNOWN = 8011
}
