package com.midedor.shared.db

/**
 * maxId is nullable, so callers must handle a missing value.
 */
public data class SelectMaxConfirmedMessageId(
  public val maxId: Long?,
)
