/*
 * Builds an AuthTokens from eight column values. col7 must be a non-null String and col8 a String
 * or null, or the cast throws.
 */
package app.cache.queries

class RecordFactory : v6.p_2 {
    override fun j(
        col1: Long,
        col2: String?,
        col3: String?,
        col4: String?,
        col5: String?,
        col6: String?,
        col7: Any?,
        col8: Any?,
    ): Any = AuthTokens(
        col1,
        col2,
        col3,
        col4,
        col5,
        col6,
        col7 as String,
        col8 as String?,
    )
}
