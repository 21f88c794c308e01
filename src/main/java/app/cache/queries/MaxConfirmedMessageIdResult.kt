/*
 * Wraps one nullable Long maxId, labelled SelectMaxConfirmedMessageId when printed.
 */
package app.cache.queries

public data class MaxConfirmedMessageIdResult(
  public val maxId: Long?,
) {
  override fun toString(): String = "SelectMaxConfirmedMessageId(maxId=$maxId)"
}
