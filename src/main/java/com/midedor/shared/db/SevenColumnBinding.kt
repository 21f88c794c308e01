/*
 * Holds seven nullable Strings and forwards them, with the statement, to the seven-value
 * upsertMessageBinding overload, returning its result.
 */
package com.midedor.shared.db

import app.cash.sqldelight.db.SqlPreparedStatement
import kotlin.jvm.functions.Function1

// Binds the captured values to a prepared statement.
public class SevenColumnBinding(
    val value0: String?,
    val value1: String?,
    val value2: String?,
    val value3: String?,
    val value4: String?,
    val value5: String?,
    val value6: String?,
) : Function1<SqlPreparedStatement, Any?> {

    /**
     * Values go through in declaration order, value0 first, so field order fixes each value's
     * position.
     */
    override fun invoke(statement: SqlPreparedStatement): Any? {
        return MidedorDbQueries.upsertMessageBinding(value0, value1, value2, value3, value4, value5, value6, statement)
    }
}
