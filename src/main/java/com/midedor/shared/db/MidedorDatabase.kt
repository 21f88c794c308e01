/*
 * Defines the database entry point: a transacter exposing two query groups, whose schema and
 * driver-backed implementation come from extensions on this interface's class.
 */
package com.midedor.shared.db

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.midedor.shared.db.shared.schema
import com.midedor.shared.db.shared.newInstance

interface MidedorDatabase : Transacter {
  val jobsQueries: JobsQueries

  val midedorDbQueries: MidedorDbQueries

  companion object {
    /**
     * This is a getter, so the schema is fetched again on every read rather than stored.
     */
    val Schema: SqlSchema<QueryResult.Value<Unit>>
      get() = MidedorDatabase::class.schema

    operator fun invoke(driver: SqlDriver): MidedorDatabase =
        MidedorDatabase::class.newInstance(driver)
  }
}
