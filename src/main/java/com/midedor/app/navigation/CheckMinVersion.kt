/*
 * Passes the fixed version string "1.0.130" to the minimum-version check.
 */
package com.midedor.app.navigation

import com.midedor.app.feature.version.MinVersionCheck

suspend fun checkMinVersion(minVersionCheck: MinVersionCheck) = minVersionCheck.check("1.0.130")
