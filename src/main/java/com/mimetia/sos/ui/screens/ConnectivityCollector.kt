/*
 * Collects a Boolean connectivity flow and passes each emitted value, in order, to the fragment's
 * updateConn.
 */
package com.mimetia.sos.ui.screens

import kotlinx.coroutines.flow.FlowCollector

/** Forwards connectivity changes to [DashboardFragment.updateConn]. */
internal class ConnectivityCollector(private val fragment: DashboardFragment) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        fragment.updateConn(value)
    }
}
