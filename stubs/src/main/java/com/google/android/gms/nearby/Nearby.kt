// Stand-in for the Play services Nearby library (com.google.android.gms:play-services-nearby), which no registry
// serves here. Only the members that PitBox calls, written for this project: clients in one process find each
// other by service id, connect and pass payloads. See connection/ConnectionsClient.kt.
package com.google.android.gms.nearby

import android.content.Context
import com.google.android.gms.nearby.connection.ConnectionsClient
import com.google.android.gms.nearby.connection.LocalAir

object Nearby {
    /** One client per application context; two contexts with different application contexts are two phones. */
    @JvmStatic
    fun getConnectionsClient(context: Context): ConnectionsClient = LocalAir.client(context.applicationContext ?: context)
}
