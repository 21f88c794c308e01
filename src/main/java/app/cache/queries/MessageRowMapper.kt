/*
 * Turns the current cursor row of a cached message query into an object. It reads all 29 columns
 * into an array and hands that array to one of three CachedMessageMapper row mappers, chosen by
 * variant.
 */
package app.cache.queries

import app.cash.sqldelight.db.SqlCursor

class MessageRowMapper(
    private val variant: Int,
) : (SqlCursor) -> Any? {

    /**
     * Variant 1 picks secondRowMapper, 2 picks firstRowMapper, and any other value, such as 0,
     * picks thirdRowMapper.
     */
    private val mapper: v6.r = when (variant) {
        1 -> CachedMessageMapper.secondRowMapper
        2 -> CachedMessageMapper.firstRowMapper
        else -> CachedMessageMapper.thirdRowMapper
    }

    override fun invoke(cursor: SqlCursor): Any? {
        val columns = arrayOfNulls<Any>(29)
        // Columns 0–3, 6, 16, 17, 19–21 and 27 are asserted non-null, so a NULL there throws
        // NullPointerException before the mapper runs.
        columns[0] = cursor.getString(0)!!
        columns[1] = cursor.getString(1)!!
        columns[2] = cursor.getString(2)!!
        columns[3] = cursor.getString(3)!!
        columns[4] = cursor.getString(4)
        columns[5] = cursor.getString(5)
        columns[6] = cursor.getString(6)!!
        columns[7] = cursor.getString(7)
        columns[8] = cursor.getString(8)
        columns[9] = cursor.getString(9)
        columns[10] = cursor.getString(10)
        columns[11] = cursor.getString(11)
        columns[12] = cursor.getString(12)
        columns[13] = cursor.getString(13)
        columns[14] = cursor.getString(14)
        columns[15] = cursor.getString(15)
        columns[16] = cursor.getString(16)!!
        columns[17] = cursor.getString(17)!!
        columns[18] = cursor.getString(18)
        columns[19] = cursor.getLong(19)!!
        columns[20] = cursor.getString(20)!!
        columns[21] = cursor.getLong(21)!!
        columns[22] = cursor.getString(22)
        columns[23] = cursor.getString(23)
        columns[24] = cursor.getString(24)
        columns[25] = cursor.getString(25)
        columns[26] = cursor.getString(26)
        columns[27] = cursor.getLong(27)!!
        columns[28] = cursor.getString(28)
        // Whatever mapper.d returns is passed back unchanged.
        return mapper.d(columns)
    }
}
