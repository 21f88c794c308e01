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
