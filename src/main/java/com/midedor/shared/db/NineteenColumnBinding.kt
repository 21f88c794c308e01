/*
 * Holds nineteen values and, when invoked, hands them and the statement to the 19-value
 * upsertMessageBinding overload, whose result it returns.
 */
package com.midedor.shared.db

import app.cash.sqldelight.db.SqlPreparedStatement
import kotlin.jvm.functions.Function1

// Binds the captured values to a prepared statement.
public class NineteenColumnBinding(
    val value0: String?,
    val value1: String?,
    val value2: String?,
    val value3: String?,
    val value4: Long,
    val value5: Long,
    val value6: Long,
    val value7: String?,
    val value8: String?,
    val value9: String?,
    val value10: Long,
    val value11: Long,
    val value12: Long,
    val value13: Long,
    val value14: Long,
    val value15: String?,
    val value16: String?,
    val value17: String?,
    val value18: String?,
) : Function1<SqlPreparedStatement, Any?> {

    /**
     * Argument types select the overload: value4 to value6 and value10 to value14 are Long, the
     * rest nullable Strings. A reordered field may stop compiling or bind a value to the wrong
     * column.
     */
    override fun invoke(statement: SqlPreparedStatement): Any? {
        return MidedorDbQueries.upsertMessageBinding(value0, value1, value2, value3, value4, value5, value6, value7, value8, value9, value10, value11, value12, value13, value14, value15, value16, value17, value18, statement)
    }
}
