/*
 * Appends every emitted notification navigation to a snapshot state list, which queues them in
 * arrival order for Compose readers.
 */
package com.midedor.app.navigation

import kotlinx.coroutines.flow.FlowCollector

internal class PendingDeepLinkCollector(
    private val pendingDeepLinks: androidx.compose.runtime.snapshots.SnapshotStateList<com.midedor.app.NotificationNavigation>,
) : FlowCollector<com.midedor.app.NotificationNavigation> {
    override suspend fun emit(nav: com.midedor.app.NotificationNavigation) {
        pendingDeepLinks.add(nav)
    }
}
