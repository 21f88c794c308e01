package com.midedor.shared.jobs

/**
 * Bits that match no JobConstraint entry are dropped, so they are lost on round trip.
 */
fun Int.toConstraintSet(): Set<JobConstraint> =
    JobConstraint.entries.filter { it.mask and this != 0 }.toSet()

fun Set<JobConstraint>.toConstraintMask(): Int =
    fold(0) { acc, c -> acc or c.mask }
