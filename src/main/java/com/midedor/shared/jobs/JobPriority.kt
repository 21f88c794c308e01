/*
 * Serializable job priority levels, where each level carries an integer and HIGH has the lowest.
 */
package com.midedor.shared.jobs

import kotlinx.serialization.Serializable

@Serializable
enum class JobPriority(val value: Int) {
    HIGH(0), NORMAL(10), LOW(20);
}
