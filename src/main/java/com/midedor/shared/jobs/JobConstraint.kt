package com.midedor.shared.jobs

import kotlinx.serialization.Serializable

/**
 * Execution constraints for jobs.
 * 
 * Constraints define when a job can execute.
 */
@Serializable
enum class JobConstraint(val mask: Int) {
    /**
     * Job requires network connectivity to execute.
     */
    RequireNetwork(1 shl 0),
    
    /**
     * Job requires the app to be in foreground.
     */
    RequireForeground(1 shl 1),
    
    /**
     * Job requires device to be charging.
     */
    RequireCharging(1 shl 2); 
}

/**
 * Bits that match no JobConstraint entry are dropped, so they are lost on round trip.
 */
fun Int.toConstraintSet(): Set<JobConstraint> =
    JobConstraint.entries.filter { it.mask and this != 0 }.toSet()

fun Set<JobConstraint>.toConstraintMask(): Int =
    fold(0) { acc, c -> acc or c.mask }
