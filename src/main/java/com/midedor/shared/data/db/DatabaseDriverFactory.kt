package com.midedor.shared.data.db

import android.content.Context
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import com.midedor.shared.db.MidedorDatabase

/**
 * Opens the app's SQLDelight database file with the generated [MidedorDatabase.Schema].
 */
class DatabaseDriverFactory(private val context: Context) {
    fun create(): SqlDriver = AndroidSqliteDriver(MidedorDatabase.Schema, context, "midedor.db")
}
