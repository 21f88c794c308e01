/*
 * Serves the RandomBase operations from the calling thread's ThreadLocalRandom, so threads never
 * share one generator.
 */
package app.random

class ThreadLocalRandomSource : RandomBase() {
    override fun nextLongTo(until: Long) = java.util.concurrent.ThreadLocalRandom.current().nextLong(until)
    override fun nextLongFromTo(until: Long) =
        java.util.concurrent.ThreadLocalRandom.current().nextLong(0L, until)
    override fun asJavaRandom(): java.util.Random = java.util.concurrent.ThreadLocalRandom.current()
}
