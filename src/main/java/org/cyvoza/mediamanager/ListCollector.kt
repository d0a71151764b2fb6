package org.cyvoza.mediamanager

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector that discards every emitted list.
 */
internal object ListCollector : FlowCollector<ArrayList<*>> {

    /**
     * The empty body means collecting with this object only waits for the flow to complete.
     */
    override suspend fun emit(value: ArrayList<*>) {
    }
}
