package com.midedor.shared.jobs.runner

import com.midedor.shared.jobs.JobConstraint

/**
 * Source of truth for the device's currently-met constraints. If a constraint is not currently
 * met, jobs that require it are not selected by [JobRepository.selectNextRunnable].
 */
interface JobConstraintsObserver {
    /** Returns the SET of constraints currently satisfied on this device. */
    fun snapshot(): Set<JobConstraint>
}
