/*
 * Wraps one Context exactly as it is passed, whereas TokenStorage keeps the applicationContext.
 */
package tokenstorage

import android.content.Context

class ContextHolder(val context: Context)
