/*
 * Ties one recomposition scope to its composer and anchor, and keeps its flags, block, observer
 * and dependency references. It counts as valid only while a composer and a valid anchor are both
 * attached. release notifies the composer and then detaches it, so isValid then returns false and
 * skipIndexFor falls back to 1.
 */
package app.state

class RecomposeScopeImpl(var composer: VideoFormatAction?) {
    var flags = 0
    var anchor: ChatActionConstants? = null

    @JvmField
    var block: ((Any?, Any?) -> Any?)? = null

    var count = 0
    var observed: ScopeObserver? = null

    var dependencies: StateReader? = null

    companion object {
        fun isStale(record: DerivedState, reader: StateReader): Boolean {
            val policy = record.policy
            // Stale when the reader's value is not equivalent to the current result under the
            // record's policy, or under the default policy if none is set.
            return !(policy ?: EmptySlot.defaultPolicy).equivalent(record.currentRecord().result, reader.get(record))
        }
    }

    fun isValid(): Boolean {
        val owner = composer
        var valid = false
        if (owner != null) {
            val currentAnchor = anchor
            if (currentAnchor != null && currentAnchor.isValid()) {
                valid = true
            }
        }
        return valid
    }

    fun skipIndexFor(value: Any?): Int {
        val owner = composer
        if (owner != null) {
            val result = owner.invalidate(this, value)
            // A zero answer from invalidate is treated the same as having no composer.
            if (result != 0) {
                return result
            }
        }
        return 1
    }

    fun release() {
        val owner = composer
        if (owner != null) {
            owner.onScopeReleased()
        }
        composer = null
        observed = null
        dependencies = null
    }

    // Bit 0x20 of the flags marks forced reuse.
    fun setForceReuse(enabled: Boolean) {
        flags = if (enabled) {
            flags or 0x20
        } else {
            flags and 0x20.inv()
        }
    }

    fun setBlock(newBlock: (Any?, Any?) -> Any?) {
        block = newBlock
    }

}
