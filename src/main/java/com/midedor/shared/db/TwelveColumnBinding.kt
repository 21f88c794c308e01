/*
 * Holds ten nullable Strings, one Long at value10 and a final nullable String. It forwards all
 * twelve with the statement to an upsertMessageBinding overload and returns that call's result.
 */
package com.midedor.shared.db

import app.cash.sqldelight.db.SqlPreparedStatement
import kotlin.jvm.functions.Function1

// Binds the captured values to a prepared statement.
public class TwelveColumnBinding(
    val value0: String?,
    val value1: String?,
    val value2: String?,
    val value3: String?,
    val value4: String?,
    val value5: String?,
    val value6: String?,
    val value7: String?,
    val value8: String?,
    val value9: String?,
    val value10: Long,
    val value11: String?,
) : Function1<SqlPreparedStatement, Any?> {

    /**
     * Holds no state beyond the captured values, so each call passes the same twelve arguments in
     * declaration order.
     */
    override fun invoke(statement: SqlPreparedStatement): Any? {
        return MidedorDbQueries.upsertMessageBinding(value0, value1, value2, value3, value4, value5, value6, value7, value8, value9, value10, value11, statement)
    }
}
