/*
 * Holds an Android Context in a read-only property, and can only be constructed inside this
 * module.
 */
package app.jobs

import android.content.Context

public class JobsContextHolder internal constructor(
    public val context: Context
)
