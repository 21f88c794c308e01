/*
 * Holds fourteen values, seven nullable Strings, five Longs and two nullable Strings in that
 * order. It forwards them with the statement to MidedorDbQueries.cacheDmChannelBinding and returns
 * that call's result.
 */
package com.midedor.shared.db

import app.cash.sqldelight.db.SqlPreparedStatement
import kotlin.jvm.functions.Function1

// Binds the captured values to a prepared statement.
public class FourteenColumnBinding(
    val value0: String?,
    val value1: String?,
    val value2: String?,
    val value3: String?,
    val value4: String?,
    val value5: String?,
    val value6: String?,
    val value7: Long,
    val value8: Long,
    val value9: Long,
    val value10: Long,
    val value11: Long,
    val value12: String?,
    val value13: String?,
) : Function1<SqlPreparedStatement, Any?> {

    /**
     * Values pass through unchanged and in declaration order, so value7 to value11 must already be
     * Long when the binding is built.
     */
    override fun invoke(statement: SqlPreparedStatement): Any? {
        return MidedorDbQueries.cacheDmChannelBinding(value0, value1, value2, value3, value4, value5, value6, value7, value8, value9, value10, value11, value12, value13, statement)
    }
}
