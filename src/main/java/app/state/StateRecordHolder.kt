/*
 * Chooses the record a state read uses: it reuses the previous record when it fits and otherwise
 * builds a derived or read-only record. The factory made from the constructor's function serves as
 * the first record.
 */
package app.state

abstract class StateRecordHolder(function: () -> Any?) {
    val snapshotState: StateRecordFactory = StateRecordFactory(function)

    abstract fun findRecord(value: Any?): StateRecordRequest?

    open fun firstRecord(): MapValue {
        return snapshotState
    }

    // Reuses the previous record while it still fits the request, otherwise creates a new one.
    fun readableRecord(request: StateRecordRequest, previous: MapValue?): MapValue {
        var result: MapValue? = null
        // A derived record is reused only for fresh requests, and its state takes the new value.
        if (previous is DerivedStateRecord) {
            if (request.fresh) {

                result = previous
                previous.state.setValue(request.value())
            }
        } else if (previous is ReadOnlyStateRecord) {
            // A read-only record is reused only for a non-fresh request that allows reuse or has
            // ranges, and whose value equals the stored one.
            if ((request.canReuse || request.ranges != null) && !request.fresh) {
                val current = request.value()
                if (current == previous.value) {
                    result = previous
                }
            }
        } else if (previous is ComputedStateRecord) {
            if (previous.compute == null) {
                result = previous
            }
        }
        if (result != null) {
            return result
        }
        if (request.fresh) {
            val policy = request.policy ?: EmptySlot.defaultPolicy
            val record = ComposeUtils.createRecord(request.ranges, policy)
            return DerivedStateRecord(record)
        }
        val value = request.value()
        return ReadOnlyStateRecord(value)
    }

}
