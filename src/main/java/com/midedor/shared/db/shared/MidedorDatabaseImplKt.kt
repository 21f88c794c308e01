/*
 * Extension members on the MidedorDatabase class object expose the schema and build the database
 * over a driver.
 */
@file:JvmName("MidedorDatabaseImplKt")

package com.midedor.shared.db.shared

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.midedor.shared.db.MidedorDatabase
import kotlin.reflect.KClass

/**
 * Lets callers reach the schema as MidedorDatabase::class.schema.
 */
public val KClass<MidedorDatabase>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = MidedorDatabaseImpl.Schema

/**
 * Each call builds a new database whose query objects share the given driver.
 */
public fun KClass<MidedorDatabase>.newInstance(driver: SqlDriver): MidedorDatabase =
    MidedorDatabaseImpl(driver)
