/*
 * Keeps a local SQLite cache of feed posts, chat messages, channels, send permissions, the
 * signed-in profile, auth tokens and media-file bookkeeping behind typed calls on one SqlDriver.
 * Each read builds a Query whose mapper pulls columns by position from a SqlCursor and passes them
 * to a caller lambda; the lambda-free overload of each read delegates to that lambda form to build
 * a row class. Each write runs one statement through driver.execute and then calls notifyQueries
 * with the table it changed. Queries register listeners on those same table names, so an observed
 * Query re-runs after any write that emits its table. The driver and those table-name strings are
 * the only state reads and writes share, so a write that emits the wrong name leaves its readers
 * stale.
 */
package com.midedor.shared.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Holds nothing but the driver given to TransacterImpl, and every inner Query class reaches that
 * same driver through the outer instance. notifyQueries and createArguments are inherited helpers.
 * Every write here is a single statement, so making several writes atomic means wrapping the calls
 * in the inherited transaction block.
 */
public class MidedorDbQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Column indexes 0 to 13 must follow the SELECT list in SelectAllPostsQuery exactly. The !! is
   * applied only where the mapper types a column as non-null, so a NULL in body or published_at
   * throws, while title, author_role, author_avatar_url and media_urls pass through as null.
   * Adding or reordering a selected column means renumbering every index here and in each other
   * post mapper.
   */
  public fun <T : Any> selectAllPosts(limit: Long, mapper: (
    id: String,
    title: String?,
    body: String,
    author_name: String,
    author_role: String?,
    author_avatar_url: String?,
    media_urls: String?,
    pinned: Long,
    is_methodology_block: Long,
    likes_count: Long,
    comments_count: Long,
    is_liked: Long,
    published_at: String,
    cached_at: String,
  ) -> T): Query<T> = SelectAllPostsQuery(limit) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getString(12)!!,
      cursor.getString(13)!!
    )
  }

  /**
   * Packs each row into Cached_posts strictly by position. Most fields share String or Long types,
   * so swapping two arguments would still compile but would put values in the wrong fields. The
   * order must match the Cached_posts constructor.
   */
  public fun selectAllPosts(limit: Long): Query<Cached_posts> = selectAllPosts(limit) { id,
      title, body, author_name, author_role, author_avatar_url, media_urls, pinned,
      is_methodology_block, likes_count, comments_count, is_liked, published_at, cached_at ->
    Cached_posts(
      id,
      title,
      body,
      author_name,
      author_role,
      author_avatar_url,
      media_urls,
      pinned,
      is_methodology_block,
      likes_count,
      comments_count,
      is_liked,
      published_at,
      cached_at
    )
  }

  /**
   * The SQL, column mapping and listener table are the same as in selectAllPosts; only the
   * statement identifier differs. A collector subscribed to this Query has it executed again
   * whenever a write emits cached_posts, for example after updatePostLiked or insertPost.
   */
  public fun <T : Any> observeAllPosts(limit: Long, mapper: (
    id: String,
    title: String?,
    body: String,
    author_name: String,
    author_role: String?,
    author_avatar_url: String?,
    media_urls: String?,
    pinned: Long,
    is_methodology_block: Long,
    likes_count: Long,
    comments_count: Long,
    is_liked: Long,
    published_at: String,
    cached_at: String,
  ) -> T): Query<T> = ObserveAllPostsQuery(limit) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getString(12)!!,
      cursor.getString(13)!!
    )
  }

  /**
   * Row-class form of observeAllPosts. With limit 20 and 25 cached posts, the 20 with the latest
   * published_at strings come back, and the same cut is applied again on every re-run after a post
   * write.
   */
  public fun observeAllPosts(limit: Long): Query<Cached_posts> = observeAllPosts(limit) { id, title,
      body, author_name, author_role, author_avatar_url, media_urls, pinned, is_methodology_block,
      likes_count, comments_count, is_liked, published_at, cached_at ->
    Cached_posts(
      id,
      title,
      body,
      author_name,
      author_role,
      author_avatar_url,
      media_urls,
      pinned,
      is_methodology_block,
      likes_count,
      comments_count,
      is_liked,
      published_at,
      cached_at
    )
  }

  /**
   * Pinned posts, newest first. No pagination.
   */
  public fun <T : Any> selectPinnedPosts(mapper: (
    id: String,
    title: String?,
    body: String,
    author_name: String,
    author_role: String?,
    author_avatar_url: String?,
    media_urls: String?,
    pinned: Long,
    is_methodology_block: Long,
    likes_count: Long,
    comments_count: Long,
    is_liked: Long,
    published_at: String,
    cached_at: String,
  ) -> T): Query<T> = Query(-605120641, arrayOf("cached_posts"), driver, "MidedorDb.sq",
      "selectPinnedPosts",
      "SELECT cached_posts.id, cached_posts.title, cached_posts.body, cached_posts.author_name, cached_posts.author_role, cached_posts.author_avatar_url, cached_posts.media_urls, cached_posts.pinned, cached_posts.is_methodology_block, cached_posts.likes_count, cached_posts.comments_count, cached_posts.is_liked, cached_posts.published_at, cached_posts.cached_at FROM cached_posts WHERE pinned = 1 ORDER BY published_at DESC") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getString(12)!!,
      cursor.getString(13)!!
    )
  }

  /**
   * Row-class form of selectPinnedPosts. The filter pinned = 1 matches only rows stored with
   * exactly 1, so writers going through insertPost or updatePostPinned must use 1 rather than some
   * other non-zero value for a pinned post.
   */
  public fun selectPinnedPosts(): Query<Cached_posts> = selectPinnedPosts { id, title, body,
      author_name, author_role, author_avatar_url, media_urls, pinned, is_methodology_block,
      likes_count, comments_count, is_liked, published_at, cached_at ->
    Cached_posts(
      id,
      title,
      body,
      author_name,
      author_role,
      author_avatar_url,
      media_urls,
      pinned,
      is_methodology_block,
      likes_count,
      comments_count,
      is_liked,
      published_at,
      cached_at
    )
  }

  /**
   * Looks up one post by id and yields zero rows when the id is not cached, so a caller expecting
   * one row has to allow for none. Listeners sit on the whole cached_posts table, so an observer
   * of one post is re-run by writes to any post.
   */
  public fun <T : Any> selectPostById(id: String, mapper: (
    id: String,
    title: String?,
    body: String,
    author_name: String,
    author_role: String?,
    author_avatar_url: String?,
    media_urls: String?,
    pinned: Long,
    is_methodology_block: Long,
    likes_count: Long,
    comments_count: Long,
    is_liked: Long,
    published_at: String,
    cached_at: String,
  ) -> T): Query<T> = SelectPostByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getString(12)!!,
      cursor.getString(13)!!
    )
  }

  /**
   * The first lambda parameter is named id_ because the outer id argument is already in scope.
   * Both hold the same value for any row returned, since the query matched on that id.
   */
  public fun selectPostById(id: String): Query<Cached_posts> = selectPostById(id) { id_, title, body,
      author_name, author_role, author_avatar_url, media_urls, pinned, is_methodology_block,
      likes_count, comments_count, is_liked, published_at, cached_at ->
    Cached_posts(
      id_,
      title,
      body,
      author_name,
      author_role,
      author_avatar_url,
      media_urls,
      pinned,
      is_methodology_block,
      likes_count,
      comments_count,
      is_liked,
      published_at,
      cached_at
    )
  }

  /**
   * Reads one message with 29 columns. Columns 0 to 3, 6, 16, 17 and 20 (id, channel, sender id,
   * sender name, type, status, created_at, cached_at) and the Long columns 19, 21 and 27 are read
   * with !!, so a NULL in any of them throws. The other fourteen are passed on as nullable. The 29
   * mapper arguments line up one-to-one with the SELECT in SelectMessageByIdQuery.
   */
  public fun <T : Any> selectMessageById(id: String, mapper: (
    id: String,
    channel_id: String,
    sender_id: String,
    sender_name: String,
    sender_avatar_url: String?,
    content: String?,
    type: String,
    media_url: String?,
    media_metadata: String?,
    reply_to_id: String?,
    reply_to_sender: String?,
    reply_to_preview: String?,
    reply_to_type: String?,
    reply_to_media_url: String?,
    tags: String?,
    reactions: String?,
    status: String,
    created_at: String,
    edited_at: String?,
    is_deleted: Long,
    cached_at: String,
    is_pinned: Long,
    pinned_at: String?,
    pinned_by_id: String?,
    deleted_at: String?,
    video_format: String?,
    media_status: String?,
    read_by_count: Long,
    client_nonce: String?,
  ) -> T): Query<T> = SelectMessageByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6)!!,
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11),
      cursor.getString(12),
      cursor.getString(13),
      cursor.getString(14),
      cursor.getString(15),
      cursor.getString(16)!!,
      cursor.getString(17)!!,
      cursor.getString(18),
      cursor.getLong(19)!!,
      cursor.getString(20)!!,
      cursor.getLong(21)!!,
      cursor.getString(22),
      cursor.getString(23),
      cursor.getString(24),
      cursor.getString(25),
      cursor.getString(26),
      cursor.getLong(27)!!,
      cursor.getString(28)
    )
  }

  /**
   * Builds Cached_messages positionally from the 29 mapped values. id_ avoids shadowing the id
   * argument. The argument order must track the constructor, because most neighbours are String
   * and a swap would not fail to compile.
   */
  public fun selectMessageById(id: String): Query<Cached_messages> = selectMessageById(id) { id_,
      channel_id, sender_id, sender_name, sender_avatar_url, content, type, media_url,
      media_metadata, reply_to_id, reply_to_sender, reply_to_preview, reply_to_type,
      reply_to_media_url, tags, reactions, status, created_at, edited_at, is_deleted, cached_at,
      is_pinned, pinned_at, pinned_by_id, deleted_at, video_format, media_status, read_by_count,
      client_nonce ->
    Cached_messages(
      id_,
      channel_id,
      sender_id,
      sender_name,
      sender_avatar_url,
      content,
      type,
      media_url,
      media_metadata,
      reply_to_id,
      reply_to_sender,
      reply_to_preview,
      reply_to_type,
      reply_to_media_url,
      tags,
      reactions,
      status,
      created_at,
      edited_at,
      is_deleted,
      cached_at,
      is_pinned,
      pinned_at,
      pinned_by_id,
      deleted_at,
      video_format,
      media_status,
      read_by_count,
      client_nonce
    )
  }

  /**
   * Returns a newest-first page of one channel. created_at is compared as text, so the order is
   * chronological only while every row stores its timestamp in one lexically sortable format. Rows
   * that share a created_at come back in an order SQLite does not fix, so a page boundary can
   * split them either way.
   */
  public fun <T : Any> selectMessagesByChannel(
    channelId: String,
    limit: Long,
    mapper: (
      id: String,
      channel_id: String,
      sender_id: String,
      sender_name: String,
      sender_avatar_url: String?,
      content: String?,
      type: String,
      media_url: String?,
      media_metadata: String?,
      reply_to_id: String?,
      reply_to_sender: String?,
      reply_to_preview: String?,
      reply_to_type: String?,
      reply_to_media_url: String?,
      tags: String?,
      reactions: String?,
      status: String,
      created_at: String,
      edited_at: String?,
      is_deleted: Long,
      cached_at: String,
      is_pinned: Long,
      pinned_at: String?,
      pinned_by_id: String?,
      deleted_at: String?,
      video_format: String?,
      media_status: String?,
      read_by_count: Long,
      client_nonce: String?,
    ) -> T
  ): Query<T> = SelectMessagesByChannelQuery(channelId, limit) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6)!!,
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11),
      cursor.getString(12),
      cursor.getString(13),
      cursor.getString(14),
      cursor.getString(15),
      cursor.getString(16)!!,
      cursor.getString(17)!!,
      cursor.getString(18),
      cursor.getLong(19)!!,
      cursor.getString(20)!!,
      cursor.getLong(21)!!,
      cursor.getString(22),
      cursor.getString(23),
      cursor.getString(24),
      cursor.getString(25),
      cursor.getString(26),
      cursor.getLong(27)!!,
      cursor.getString(28)
    )
  }

  /**
   * Newest-first cache rows for a channel, at most [limit] of them.
   */
  public fun selectMessagesByChannel(channelId: String, limit: Long): Query<Cached_messages> =
      selectMessagesByChannel(channelId, limit) { id, channel_id, sender_id, sender_name,
      sender_avatar_url, content, type, media_url, media_metadata, reply_to_id, reply_to_sender,
      reply_to_preview, reply_to_type, reply_to_media_url, tags, reactions, status, created_at,
      edited_at, is_deleted, cached_at, is_pinned, pinned_at, pinned_by_id, deleted_at,
      video_format, media_status, read_by_count, client_nonce ->
    Cached_messages(
      id,
      channel_id,
      sender_id,
      sender_name,
      sender_avatar_url,
      content,
      type,
      media_url,
      media_metadata,
      reply_to_id,
      reply_to_sender,
      reply_to_preview,
      reply_to_type,
      reply_to_media_url,
      tags,
      reactions,
      status,
      created_at,
      edited_at,
      is_deleted,
      cached_at,
      is_pinned,
      pinned_at,
      pinned_by_id,
      deleted_at,
      video_format,
      media_status,
      read_by_count,
      client_nonce
    )
  }

  /**
   * radius sets how far the window reaches back and radiusMinusOne how far it reaches forward.
   * Example: messages at t1..t7 with the target at t4, radius 2 and radiusMinusOne 1. The lower
   * bound is the row at offset 2 in the descending rows at or before t4 (t4, t3, t2), which is t2.
   * The upper bound is the row at offset 1 in the ascending rows after t4 (t5, t6), which is t6.
   * So t2..t6 return: two before, the target, two after.
   */
  public fun <T : Any> selectMessagesAroundId(
    channelId: String,
    targetId: String,
    radius: Long,
    radiusMinusOne: Long,
    mapper: (
      id: String,
      channel_id: String,
      sender_id: String,
      sender_name: String,
      sender_avatar_url: String?,
      content: String?,
      type: String,
      media_url: String?,
      media_metadata: String?,
      reply_to_id: String?,
      reply_to_sender: String?,
      reply_to_preview: String?,
      reply_to_type: String?,
      reply_to_media_url: String?,
      tags: String?,
      reactions: String?,
      status: String,
      created_at: String,
      edited_at: String?,
      is_deleted: Long,
      cached_at: String,
      is_pinned: Long,
      pinned_at: String?,
      pinned_by_id: String?,
      deleted_at: String?,
      video_format: String?,
      media_status: String?,
      read_by_count: Long,
      client_nonce: String?,
    ) -> T,
  ): Query<T> = SelectMessagesAroundIdQuery(channelId, targetId, radius, radiusMinusOne) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6)!!,
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11),
      cursor.getString(12),
      cursor.getString(13),
      cursor.getString(14),
      cursor.getString(15),
      cursor.getString(16)!!,
      cursor.getString(17)!!,
      cursor.getString(18),
      cursor.getLong(19)!!,
      cursor.getString(20)!!,
      cursor.getLong(21)!!,
      cursor.getString(22),
      cursor.getString(23),
      cursor.getString(24),
      cursor.getString(25),
      cursor.getString(26),
      cursor.getLong(27)!!,
      cursor.getString(28)
    )
  }

  /**
   * Cached messages window around a specific message ID. Uses created_at ranges with separate
   * before/after offsets.
   */
  public fun selectMessagesAroundId(
    channelId: String,
    targetId: String,
    radius: Long,
    radiusMinusOne: Long,
  ): Query<Cached_messages> = selectMessagesAroundId(channelId, targetId, radius, radiusMinusOne) {
      id, channel_id, sender_id, sender_name, sender_avatar_url, content, type, media_url,
      media_metadata, reply_to_id, reply_to_sender, reply_to_preview, reply_to_type,
      reply_to_media_url, tags, reactions, status, created_at, edited_at, is_deleted, cached_at,
      is_pinned, pinned_at, pinned_by_id, deleted_at, video_format, media_status, read_by_count,
      client_nonce ->
    Cached_messages(
      id,
      channel_id,
      sender_id,
      sender_name,
      sender_avatar_url,
      content,
      type,
      media_url,
      media_metadata,
      reply_to_id,
      reply_to_sender,
      reply_to_preview,
      reply_to_type,
      reply_to_media_url,
      tags,
      reactions,
      status,
      created_at,
      edited_at,
      is_deleted,
      cached_at,
      is_pinned,
      pinned_at,
      pinned_by_id,
      deleted_at,
      video_format,
      media_status,
      read_by_count,
      client_nonce
    )
  }

  /**
   * Has no limit, so each re-run after a cached_messages write reads the channel's entire cache
   * and maps every row again. Listeners are keyed by table, not by channel, so a write to any
   * other channel also triggers this query.
   */
  public fun <T : Any> observeMessagesByChannel(channelId: String, mapper: (
    id: String,
    channel_id: String,
    sender_id: String,
    sender_name: String,
    sender_avatar_url: String?,
    content: String?,
    type: String,
    media_url: String?,
    media_metadata: String?,
    reply_to_id: String?,
    reply_to_sender: String?,
    reply_to_preview: String?,
    reply_to_type: String?,
    reply_to_media_url: String?,
    tags: String?,
    reactions: String?,
    status: String,
    created_at: String,
    edited_at: String?,
    is_deleted: Long,
    cached_at: String,
    is_pinned: Long,
    pinned_at: String?,
    pinned_by_id: String?,
    deleted_at: String?,
    video_format: String?,
    media_status: String?,
    read_by_count: Long,
    client_nonce: String?,
  ) -> T): Query<T> = ObserveMessagesByChannelQuery(channelId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6)!!,
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11),
      cursor.getString(12),
      cursor.getString(13),
      cursor.getString(14),
      cursor.getString(15),
      cursor.getString(16)!!,
      cursor.getString(17)!!,
      cursor.getString(18),
      cursor.getLong(19)!!,
      cursor.getString(20)!!,
      cursor.getLong(21)!!,
      cursor.getString(22),
      cursor.getString(23),
      cursor.getString(24),
      cursor.getString(25),
      cursor.getString(26),
      cursor.getLong(27)!!,
      cursor.getString(28)
    )
  }

  /**
   * Oldest-first messages of a channel; re-emits whenever the cached_messages table changes.
   */
  public fun observeMessagesByChannel(channelId: String): Query<Cached_messages> =
      observeMessagesByChannel(channelId) { id, channel_id, sender_id, sender_name,
      sender_avatar_url, content, type, media_url, media_metadata, reply_to_id, reply_to_sender,
      reply_to_preview, reply_to_type, reply_to_media_url, tags, reactions, status, created_at,
      edited_at, is_deleted, cached_at, is_pinned, pinned_at, pinned_by_id, deleted_at,
      video_format, media_status, read_by_count, client_nonce ->
    Cached_messages(
      id,
      channel_id,
      sender_id,
      sender_name,
      sender_avatar_url,
      content,
      type,
      media_url,
      media_metadata,
      reply_to_id,
      reply_to_sender,
      reply_to_preview,
      reply_to_type,
      reply_to_media_url,
      tags,
      reactions,
      status,
      created_at,
      edited_at,
      is_deleted,
      cached_at,
      is_pinned,
      pinned_at,
      pinned_by_id,
      deleted_at,
      video_format,
      media_status,
      read_by_count,
      client_nonce
    )
  }

  /**
   * Returns the id of the row with the greatest created_at in the channel. Pending temp_ rows and
   * soft-deleted rows count too, since neither is filtered. An empty channel gives no row at all
   * rather than a null.
   */
  public fun selectLastMessageId(channelId: String): Query<String> = SelectLastMessageIdQuery(channelId) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * MAX is an aggregate and always yields exactly one row, so when no confirmed row exists the
   * mapper receives null instead of an empty result. That is why maxId is Long? and read without
   * !!. The CAST makes the comparison numeric: ids '9' and '41' give 41, where a text MAX would
   * pick '9'.
   */
  public fun <T : Any> selectMaxConfirmedMessageId(channelId: String, mapper: (maxId: Long?) -> T): Query<T> =
      SelectMaxConfirmedMessageIdQuery(channelId) { cursor ->
    mapper(
      cursor.getLong(0)
    )
  }

  /**
   * Highest confirmed (non-temp) message id in a channel, or null when there is none.
   */
  public fun selectMaxConfirmedMessageId(channelId: String): Query<SelectMaxConfirmedMessageId> =
      selectMaxConfirmedMessageId(channelId) { maxId ->
    SelectMaxConfirmedMessageId(
      maxId
    )
  }

  /**
   * Filters on deleted_at IS NULL rather than is_deleted. markMessageDeleted also sets is_pinned
   * to 0, so a message deleted through it leaves this list even when deletedAt was null. pinned_at
   * drives the DESC order, and SQLite places rows with NULL pinned_at after all dated pins.
   */
  public fun <T : Any> observePinnedByChannel(channelId: String, mapper: (
    id: String,
    channel_id: String,
    sender_id: String,
    sender_name: String,
    sender_avatar_url: String?,
    content: String?,
    type: String,
    media_url: String?,
    media_metadata: String?,
    reply_to_id: String?,
    reply_to_sender: String?,
    reply_to_preview: String?,
    reply_to_type: String?,
    reply_to_media_url: String?,
    tags: String?,
    reactions: String?,
    status: String,
    created_at: String,
    edited_at: String?,
    is_deleted: Long,
    cached_at: String,
    is_pinned: Long,
    pinned_at: String?,
    pinned_by_id: String?,
    deleted_at: String?,
    video_format: String?,
    media_status: String?,
    read_by_count: Long,
    client_nonce: String?,
  ) -> T): Query<T> = ObservePinnedByChannelQuery(channelId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6)!!,
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11),
      cursor.getString(12),
      cursor.getString(13),
      cursor.getString(14),
      cursor.getString(15),
      cursor.getString(16)!!,
      cursor.getString(17)!!,
      cursor.getString(18),
      cursor.getLong(19)!!,
      cursor.getString(20)!!,
      cursor.getLong(21)!!,
      cursor.getString(22),
      cursor.getString(23),
      cursor.getString(24),
      cursor.getString(25),
      cursor.getString(26),
      cursor.getLong(27)!!,
      cursor.getString(28)
    )
  }

  /**
   * Pinned, non-deleted messages of a channel, most recently pinned first; re-emits whenever
   * cached_messages changes.
   */
  public fun observePinnedByChannel(channelId: String): Query<Cached_messages> =
      observePinnedByChannel(channelId) { id, channel_id, sender_id, sender_name,
      sender_avatar_url, content, type, media_url, media_metadata, reply_to_id, reply_to_sender,
      reply_to_preview, reply_to_type, reply_to_media_url, tags, reactions, status, created_at,
      edited_at, is_deleted, cached_at, is_pinned, pinned_at, pinned_by_id, deleted_at,
      video_format, media_status, read_by_count, client_nonce ->
    Cached_messages(
      id,
      channel_id,
      sender_id,
      sender_name,
      sender_avatar_url,
      content,
      type,
      media_url,
      media_metadata,
      reply_to_id,
      reply_to_sender,
      reply_to_preview,
      reply_to_type,
      reply_to_media_url,
      tags,
      reactions,
      status,
      created_at,
      edited_at,
      is_deleted,
      cached_at,
      is_pinned,
      pinned_at,
      pinned_by_id,
      deleted_at,
      video_format,
      media_status,
      read_by_count,
      client_nonce
    )
  }

  /**
   * Id of the newest pending temp row matching a message: text rows match on content,
   * other types on any row created at or after [recencyCutoff].
   */
  public fun selectMatchingPendingTempId(
    channelId: String,
    senderId: String,
    type: String,
    content: String?,
    recencyCutoff: String,
  ): Query<String> = SelectMatchingPendingTempIdQuery(channelId, senderId, type, content,
      recencyCutoff) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Reads only the row with id 1, the single slot saveAuthTokens writes. Every column is read with
   * !!, so a stored NULL in any of them throws. When nothing is saved the Query is empty rather
   * than null.
   */
  public fun <T : Any> getAuthTokens(mapper: (
    id: Long,
    access_token: String,
    refresh_token: String,
    user_id: String,
    user_name: String,
    user_role: String,
    verification_status: String,
    updated_at: String,
  ) -> T): Query<T> = Query(1546814616, arrayOf("auth_tokens"), driver, "MidedorDb.sq",
      "getAuthTokens",
      "SELECT auth_tokens.id, auth_tokens.access_token, auth_tokens.refresh_token, auth_tokens.user_id, auth_tokens.user_name, auth_tokens.user_role, auth_tokens.verification_status, auth_tokens.updated_at FROM auth_tokens WHERE id = 1") { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!
    )
  }

  /**
   * Row-class form of getAuthTokens. The resulting Auth_tokens carries the fixed id 1 along with
   * the token and user fields.
   */
  public fun getAuthTokens(): Query<Auth_tokens> = getAuthTokens { id, access_token, refresh_token,
      user_id, user_name, user_role, verification_status, updated_at ->
    Auth_tokens(
      id,
      access_token,
      refresh_token,
      user_id,
      user_name,
      user_role,
      verification_status,
      updated_at
    )
  }

  /**
   * Returns at most one row and applies no ORDER BY, so if the table ever holds several rows,
   * SQLite chooses which one is read. feed_access is a Long read with !!. email, phone,
   * avatar_url, status_text, created_at and special_category_consent_at may be null.
   */
  public fun <T : Any> getCachedProfile(mapper: (
    id: String,
    name: String,
    email: String?,
    phone: String?,
    avatar_url: String?,
    status_text: String?,
    role: String,
    verification_status: String,
    created_at: String?,
    cached_at: String,
    feed_access: Long,
    special_category_consent_at: String?,
  ) -> T): Query<T> = Query(1587040049, arrayOf("cached_profile"), driver, "MidedorDb.sq",
      "getCachedProfile",
      "SELECT cached_profile.id, cached_profile.name, cached_profile.email, cached_profile.phone, cached_profile.avatar_url, cached_profile.status_text, cached_profile.role, cached_profile.verification_status, cached_profile.created_at, cached_profile.cached_at, cached_profile.feed_access, cached_profile.special_category_consent_at FROM cached_profile LIMIT 1") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8),
      cursor.getString(9)!!,
      cursor.getLong(10)!!,
      cursor.getString(11)
    )
  }

  /**
   * Row-class form of getCachedProfile. It takes twelve positional arguments in the order of the
   * SELECT, which must match the Cached_profile constructor.
   */
  public fun getCachedProfile(): Query<Cached_profile> = getCachedProfile { id, name, email, phone,
      avatar_url, status_text, role, verification_status, created_at, cached_at, feed_access,
      special_category_consent_at ->
    Cached_profile(
      id,
      name,
      email,
      phone,
      avatar_url,
      status_text,
      role,
      verification_status,
      created_at,
      cached_at,
      feed_access,
      special_category_consent_at
    )
  }

  /**
   * Sorts by last_message_at descending. SQLite treats NULL as smaller than any value, so channels
   * with no last message fall to the end. The five flag columns at indexes 10 to 14 are Longs read
   * with !!, and the counterparty and emoji columns may be null.
   */
  public fun <T : Any> selectAllChannels(mapper: (
    id: String,
    name: String,
    description: String?,
    type: String,
    member_count: Long,
    online_count: Long,
    unread_count: Long,
    last_message_preview: String?,
    last_message_sender: String?,
    last_message_at: String?,
    allow_text: Long,
    allow_voice: Long,
    allow_video: Long,
    allow_reactions: Long,
    can_send_text: Long,
    dm_counterparty_id: String?,
    dm_counterparty_avatar_url: String?,
    avatar_emoji: String?,
    cached_at: String,
  ) -> T): Query<T> = Query(-12367563, arrayOf("cached_channels"), driver, "MidedorDb.sq",
      "selectAllChannels",
      "SELECT cached_channels.id, cached_channels.name, cached_channels.description, cached_channels.type, cached_channels.member_count, cached_channels.online_count, cached_channels.unread_count, cached_channels.last_message_preview, cached_channels.last_message_sender, cached_channels.last_message_at, cached_channels.allow_text, cached_channels.allow_voice, cached_channels.allow_video, cached_channels.allow_reactions, cached_channels.can_send_text, cached_channels.dm_counterparty_id, cached_channels.dm_counterparty_avatar_url, cached_channels.avatar_emoji, cached_channels.cached_at FROM cached_channels ORDER BY last_message_at DESC") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12)!!,
      cursor.getLong(13)!!,
      cursor.getLong(14)!!,
      cursor.getString(15),
      cursor.getString(16),
      cursor.getString(17),
      cursor.getString(18)!!
    )
  }

  /**
   * Row-class form of selectAllChannels with nineteen positional fields. A new channel column has
   * to be added at the same position in the SELECT, in both channel mappers and in insertChannel.
   */
  public fun selectAllChannels(): Query<Cached_channels> = selectAllChannels { id, name, description,
      type, member_count, online_count, unread_count, last_message_preview, last_message_sender,
      last_message_at, allow_text, allow_voice, allow_video, allow_reactions, can_send_text,
      dm_counterparty_id, dm_counterparty_avatar_url, avatar_emoji, cached_at ->
    Cached_channels(
      id,
      name,
      description,
      type,
      member_count,
      online_count,
      unread_count,
      last_message_preview,
      last_message_sender,
      last_message_at,
      allow_text,
      allow_voice,
      allow_video,
      allow_reactions,
      can_send_text,
      dm_counterparty_id,
      dm_counterparty_avatar_url,
      avatar_emoji,
      cached_at
    )
  }

  /**
   * Reactive channel list — re-emits on any cached_channels change.
   */
  public fun <T : Any> observeChannels(mapper: (
    id: String,
    name: String,
    description: String?,
    type: String,
    member_count: Long,
    online_count: Long,
    unread_count: Long,
    last_message_preview: String?,
    last_message_sender: String?,
    last_message_at: String?,
    allow_text: Long,
    allow_voice: Long,
    allow_video: Long,
    allow_reactions: Long,
    can_send_text: Long,
    dm_counterparty_id: String?,
    dm_counterparty_avatar_url: String?,
    avatar_emoji: String?,
    cached_at: String,
  ) -> T): Query<T> = Query(1839466572, arrayOf("cached_channels"), driver, "MidedorDb.sq",
      "observeChannels",
      "SELECT cached_channels.id, cached_channels.name, cached_channels.description, cached_channels.type, cached_channels.member_count, cached_channels.online_count, cached_channels.unread_count, cached_channels.last_message_preview, cached_channels.last_message_sender, cached_channels.last_message_at, cached_channels.allow_text, cached_channels.allow_voice, cached_channels.allow_video, cached_channels.allow_reactions, cached_channels.can_send_text, cached_channels.dm_counterparty_id, cached_channels.dm_counterparty_avatar_url, cached_channels.avatar_emoji, cached_channels.cached_at FROM cached_channels ORDER BY last_message_at DESC") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12)!!,
      cursor.getLong(13)!!,
      cursor.getLong(14)!!,
      cursor.getString(15),
      cursor.getString(16),
      cursor.getString(17),
      cursor.getString(18)!!
    )
  }

  /**
   * Shares its SQL and listener table with selectAllChannels. insertChannel, markChannelReadCache,
   * clearAllChannels and deleteChannelsNotIn all emit cached_channels, so an unread badge bound to
   * this Query refreshes after any of them.
   */
  public fun observeChannels(): Query<Cached_channels> = observeChannels { id, name, description,
      type, member_count, online_count, unread_count, last_message_preview, last_message_sender,
      last_message_at, allow_text, allow_voice, allow_video, allow_reactions, can_send_text,
      dm_counterparty_id, dm_counterparty_avatar_url, avatar_emoji, cached_at ->
    Cached_channels(
      id,
      name,
      description,
      type,
      member_count,
      online_count,
      unread_count,
      last_message_preview,
      last_message_sender,
      last_message_at,
      allow_text,
      allow_voice,
      allow_video,
      allow_reactions,
      can_send_text,
      dm_counterparty_id,
      dm_counterparty_avatar_url,
      avatar_emoji,
      cached_at
    )
  }

  /**
   * Returns can_send_text for one channel and user pair, with !! on the single column. A pair that
   * is not cached yields no row, so callers can tell an unknown permission from a stored 0.
   * upsertPermission, deletePermission and clearAllPermissions all notify this query's table.
   */
  public fun selectPermission(channelId: String, userId: String): Query<Long> = SelectPermissionQuery(channelId,
      userId) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Looks up one media bookkeeping row by stable_key. local_path, downloaded_at and last_access_at
   * are nullable because upsertMediaBlobAbsent inserts them as NULL, and only markMediaBlobReady
   * fills them in.
   */
  public fun <T : Any> selectMediaBlob(stableKey: String, mapper: (
    stable_key: String,
    message_id: String,
    blob_type: String,
    remote_url: String,
    local_path: String?,
    file_size_bytes: Long,
    status: String,
    downloaded_at: String?,
    last_access_at: String?,
    cached_at: String,
  ) -> T): Query<T> = SelectMediaBlobQuery(stableKey) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getLong(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9)!!
    )
  }

  /**
   * Row-class form of selectMediaBlob, mapping the ten columns positionally into
   * Cached_media_blobs.
   */
  public fun selectMediaBlob(stableKey: String): Query<Cached_media_blobs> = selectMediaBlob(stableKey) {
      stable_key, message_id, blob_type, remote_url, local_path, file_size_bytes, status,
      downloaded_at, last_access_at, cached_at ->
    Cached_media_blobs(
      stable_key,
      message_id,
      blob_type,
      remote_url,
      local_path,
      file_size_bytes,
      status,
      downloaded_at,
      last_access_at,
      cached_at
    )
  }

  /**
   * SUM of file_size_bytes for ready rows only.
   */
  public fun totalReadyMediaBytes(): Query<Long> = Query(595254726, arrayOf("cached_media_blobs"),
      driver, "MidedorDb.sq", "totalReadyMediaBytes",
      "SELECT COALESCE(SUM(file_size_bytes), 0) FROM cached_media_blobs WHERE status = 'ready'") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * LRU victim list: oldest-accessed ready rows first, at most [limit] of them.
   */
  public fun <T : Any> lruMediaCandidates(limit: Long, mapper: (
    stable_key: String,
    message_id: String,
    blob_type: String,
    remote_url: String,
    local_path: String?,
    file_size_bytes: Long,
    status: String,
    downloaded_at: String?,
    last_access_at: String?,
    cached_at: String,
  ) -> T): Query<T> = LruMediaCandidatesQuery(limit) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getLong(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9)!!
    )
  }

  /**
   * Row-class form of lruMediaCandidates. Example: with limit 3 and five ready rows last accessed
   * at t5, t1, t3, t2 and t4, the rows at t1, t2 and t3 come back in that order. A ready row with
   * NULL last_access_at would sort ahead of all of them, because SQLite orders NULL first
   * ascending.
   */
  public fun lruMediaCandidates(limit: Long): Query<Cached_media_blobs> = lruMediaCandidates(limit) {
      stable_key, message_id, blob_type, remote_url, local_path, file_size_bytes, status,
      downloaded_at, last_access_at, cached_at ->
    Cached_media_blobs(
      stable_key,
      message_id,
      blob_type,
      remote_url,
      local_path,
      file_size_bytes,
      status,
      downloaded_at,
      last_access_at,
      cached_at
    )
  }

  /**
   * Ready rows downloaded before [cutoffIso]. Filters on downloaded_at rather than
   * last_access_at, so re-accessing a file does not extend its lifetime.
   */
  public fun <T : Any> expiredMediaCandidates(cutoffIso: String?, mapper: (
    stable_key: String,
    message_id: String,
    blob_type: String,
    remote_url: String,
    local_path: String?,
    file_size_bytes: Long,
    status: String,
    downloaded_at: String?,
    last_access_at: String?,
    cached_at: String,
  ) -> T): Query<T> = ExpiredMediaCandidatesQuery(cutoffIso) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getLong(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9)!!
    )
  }

  /**
   * Row-class form of expiredMediaCandidates. A null cutoffIso makes downloaded_at < NULL unknown
   * for every row, so the result is empty rather than every ready row.
   */
  public fun expiredMediaCandidates(cutoffIso: String?): Query<Cached_media_blobs> = expiredMediaCandidates(cutoffIso) {
      stable_key, message_id, blob_type, remote_url, local_path, file_size_bytes, status,
      downloaded_at, last_access_at, cached_at ->
    Cached_media_blobs(
      stable_key,
      message_id,
      blob_type,
      remote_url,
      local_path,
      file_size_bytes,
      status,
      downloaded_at,
      last_access_at,
      cached_at
    )
  }

  /**
   * Count of all rows.
   */
  public fun countAllMediaBlobs(): Query<Long> = Query(-1354748060, arrayOf("cached_media_blobs"),
      driver, "MidedorDb.sq", "countAllMediaBlobs",
      "SELECT COUNT(*) FROM cached_media_blobs") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Writes a whole post row. INSERT OR REPLACE deletes any row conflicting on a unique key before
   * inserting, so caching a post again overwrites every column. That includes is_liked and
   * likes_count set earlier by updatePostLiked, unless the caller passes them again.
   */
  public fun insertPost(
    id: String,
    title: String?,
    body: String,
    author_name: String,
    author_role: String?,
    author_avatar_url: String?,
    media_urls: String?,
    pinned: Long,
    is_methodology_block: Long,
    likes_count: Long,
    comments_count: Long,
    is_liked: Long,
    published_at: String,
    cached_at: String,
  ) {
    // The identifier lets the driver keep the prepared statement for reuse. It is the same number
    // passed to notifyQueries below. 14 is the bind-parameter count and must equal the number of ?
    // markers.
    driver.execute(849557433, """
        |INSERT OR REPLACE INTO cached_posts (
        |    id, title, body, author_name, author_role, author_avatar_url, media_urls,
        |    pinned, is_methodology_block, likes_count, comments_count, is_liked,
        |    published_at, cached_at
        |) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 14) {
          // Bind indexes are zero-based and follow the INSERT column list, so index n fills the
          // (n+1)th placeholder. bindString accepts null, which is how the nullable columns get
          // stored as NULL.
          bindString(0, id)
          bindString(1, title)
          bindString(2, body)
          bindString(3, author_name)
          bindString(4, author_role)
          bindString(5, author_avatar_url)
          bindString(6, media_urls)
          // pinned has to be exactly 1 for selectPinnedPosts to return the row. The four Long
          // flags and counts are stored as integers.
          bindLong(7, pinned)
          bindLong(8, is_methodology_block)
          bindLong(9, likes_count)
          bindLong(10, comments_count)
          bindLong(11, is_liked)
          bindString(12, published_at)
          bindString(13, cached_at)
        }
    // Wakes every Query listening on cached_posts, including selectPostById observers for
    // unrelated ids. Inside a transaction, TransacterImpl holds the notification until the
    // transaction commits.
    notifyQueries(849557433) { emit ->
      emit("cached_posts")
    }
  }

  /**
   * cached_at is compared as a string, so before must use the same format as the stored values. A
   * row is removed when its cached_at sorts strictly lower than before, so rows equal to the
   * cutoff stay.
   */
  public fun deleteOldPosts(before: String) {
    driver.execute(1328527735, """DELETE FROM cached_posts WHERE cached_at < ?""", 1) {
          bindString(0, before)
        }
    notifyQueries(1328527735) { emit ->
      emit("cached_posts")
    }
  }

  /**
   * Removes at most one row. An unknown id changes nothing but still notifies cached_posts, so
   * observers run again and read unchanged data.
   */
  public fun deletePostById(id: String) {
    driver.execute(-1518337095, """DELETE FROM cached_posts WHERE id = ?""", 1) {
          bindString(0, id)
        }
    notifyQueries(-1518337095) { emit ->
      emit("cached_posts")
    }
  }

  /**
   * Has no filter and no parameters, hence the count of 0 and no binder block; every cached post
   * is removed.
   */
  public fun clearAllPosts() {
    driver.execute(872073055, """DELETE FROM cached_posts""", 0)
    notifyQueries(872073055) { emit ->
      emit("cached_posts")
    }
  }

  /**
   * Sets the like flag and count in one statement, so an observer never sees one updated without
   * the other. The caller supplies the final likesCount; nothing is incremented here.
   */
  public fun updatePostLiked(
    isLiked: Long,
    likesCount: Long,
    id: String,
  ) {
    driver.execute(-790338716, """UPDATE cached_posts SET is_liked = ?, likes_count = ? WHERE id = ?""", 3) {
          bindLong(0, isLiked)
          bindLong(1, likesCount)
          bindString(2, id)
        }
    notifyQueries(-790338716) { emit ->
      emit("cached_posts")
    }
  }

  /**
   * Any pinned value other than 1 hides the post from selectPinnedPosts, even a non-zero one.
   */
  public fun updatePostPinned(pinned: Long, id: String) {
    driver.execute(1383918337, """UPDATE cached_posts SET pinned = ? WHERE id = ?""", 2) {
          bindLong(0, pinned)
          bindString(1, id)
        }
    notifyQueries(1383918337) { emit ->
      emit("cached_posts")
    }
  }

  /**
   * Overwrites comments_count with the value passed rather than adjusting it. An unknown id is a
   * no-op that still notifies.
   */
  public fun updatePostCommentsCount(commentsCount: Long, id: String) {
    driver.execute(-1649765326, """UPDATE cached_posts SET comments_count = ? WHERE id = ?""", 2) {
          bindLong(0, commentsCount)
          bindString(1, id)
        }
    notifyQueries(-1649765326) { emit ->
      emit("cached_posts")
    }
  }

  /**
   * Stores a complete message row, whether a confirmed one or an optimistic temp_ row. A second
   * insert with the same id replaces all 29 columns, so local state such as reactions, pinned
   * fields or a soft delete is lost unless the caller passes it again.
   */
  public fun insertMessage(
    id: String,
    channel_id: String,
    sender_id: String,
    sender_name: String,
    sender_avatar_url: String?,
    content: String?,
    type: String,
    media_url: String?,
    media_metadata: String?,
    reply_to_id: String?,
    reply_to_sender: String?,
    reply_to_preview: String?,
    reply_to_type: String?,
    reply_to_media_url: String?,
    tags: String?,
    reactions: String?,
    status: String,
    created_at: String,
    edited_at: String?,
    is_deleted: Long,
    cached_at: String,
    is_pinned: Long,
    pinned_at: String?,
    pinned_by_id: String?,
    deleted_at: String?,
    video_format: String?,
    media_status: String?,
    read_by_count: Long,
    client_nonce: String?,
  ) {
    // 29 placeholders and a bind count of 29. Values are positional, so the binder below must keep
    // the same order as the column list.
    driver.execute(269442638, """
        |INSERT OR REPLACE INTO cached_messages (
        |    id, channel_id, sender_id, sender_name, sender_avatar_url,
        |    content, type, media_url, media_metadata,
        |    reply_to_id, reply_to_sender, reply_to_preview, reply_to_type, reply_to_media_url,
        |    tags, reactions, status,
        |    created_at, edited_at, is_deleted, cached_at,
        |    is_pinned, pinned_at, pinned_by_id, deleted_at,
        |    video_format, media_status, read_by_count, client_nonce
        |) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 29) {
          bindString(0, id)
          bindString(1, channel_id)
          bindString(2, sender_id)
          bindString(3, sender_name)
          bindString(4, sender_avatar_url)
          bindString(5, content)
          bindString(6, type)
          bindString(7, media_url)
          bindString(8, media_metadata)
          bindString(9, reply_to_id)
          bindString(10, reply_to_sender)
          bindString(11, reply_to_preview)
          bindString(12, reply_to_type)
          bindString(13, reply_to_media_url)
          bindString(14, tags)
          bindString(15, reactions)
          bindString(16, status)
          bindString(17, created_at)
          bindString(18, edited_at)
          // is_deleted, is_pinned and read_by_count are the only integer columns here; every other
          // column goes through bindString, which also stores null values.
          bindLong(19, is_deleted)
          bindString(20, cached_at)
          bindLong(21, is_pinned)
          bindString(22, pinned_at)
          bindString(23, pinned_by_id)
          bindString(24, deleted_at)
          bindString(25, video_format)
          bindString(26, media_status)
          bindLong(27, read_by_count)
          bindString(28, client_nonce)
        }
    // Notifies every Query on cached_messages, so the observed message list of every channel
    // re-runs, not only this row's channel.
    notifyQueries(269442638) { emit ->
      emit("cached_messages")
    }
  }

  /**
   * Sets content and edited_at together. Passing a null editedAt clears any edited marker, and a
   * null content empties the text.
   */
  public fun updateMessageContent(
    content: String?,
    editedAt: String?,
    id: String,
  ) {
    driver.execute(-1323961253, """UPDATE cached_messages SET content = ?, edited_at = ? WHERE id = ?""", 3) {
          bindString(0, content)
          bindString(1, editedAt)
          bindString(2, id)
        }
    notifyQueries(-1323961253) { emit ->
      emit("cached_messages")
    }
  }

  /**
   * Soft-deletes a message: clears its content and unpins it.
   */
  public fun markMessageDeleted(deletedAt: String?, id: String) {
    // Sets is_deleted to 1 and is_pinned to 0 whatever deletedAt holds, so the row leaves
    // observePinnedByChannel even when deletedAt is null. Unlike deleteMessageById the row stays,
    // and so do its id and created_at, which keeps it as an anchor for selectMessagesAroundId.
    driver.execute(-1256122625, """
        |UPDATE cached_messages SET deleted_at = ?, is_deleted = 1, content = NULL, is_pinned = 0 WHERE id = ?
        """.trimMargin(), 2) {
          bindString(0, deletedAt)
          bindString(1, id)
        }
    notifyQueries(-1256122625) { emit ->
      emit("cached_messages")
    }
  }

  /**
   * Unpinning means passing isPinned 0; observePinnedByChannel matches only 1. pinnedAt sets the
   * row's place in that list's descending order, and a null pinnedAt puts it after all dated pins.
   */
  public fun updateMessagePinned(
    isPinned: Long,
    pinnedAt: String?,
    pinnedById: String?,
    id: String,
  ) {
    driver.execute(601018294, """UPDATE cached_messages SET is_pinned = ?, pinned_at = ?, pinned_by_id = ? WHERE id = ?""", 4) {
          bindLong(0, isPinned)
          bindString(1, pinnedAt)
          bindString(2, pinnedById)
          bindString(3, id)
        }
    notifyQueries(601018294) { emit ->
      emit("cached_messages")
    }
  }

  /**
   * status is a free-form string. selectMatchingPendingTempId and dropPendingTempByClientNonce
   * only see rows whose status is exactly 'pending', so setting any other value takes a temp row
   * out of both.
   */
  public fun updateMessageStatus(status: String, id: String) {
    driver.execute(696683472, """UPDATE cached_messages SET status = ? WHERE id = ?""", 2) {
          bindString(0, status)
          bindString(1, id)
        }
    notifyQueries(696683472) { emit ->
      emit("cached_messages")
    }
  }

  /**
   * Replaces the whole reactions string at once; passing null clears it. Nothing is merged with
   * the stored value.
   */
  public fun updateMessageReactions(reactions: String?, id: String) {
    driver.execute(-1732330804, """UPDATE cached_messages SET reactions = ? WHERE id = ?""", 2) {
          bindString(0, reactions)
          bindString(1, id)
        }
    notifyQueries(-1732330804) { emit ->
      emit("cached_messages")
    }
  }

  /**
   * Gives the optimistic row the server id and marks it 'sent' in one statement, keeping all its
   * other columns. Once the id no longer starts with temp_, selectMaxConfirmedMessageId counts the
   * row and the pending-temp queries stop seeing it.
   */
  public fun replaceTempMessage(newId: String, oldId: String) {
    driver.execute(1479329535, """UPDATE cached_messages SET id = ?, status = 'sent' WHERE id = ?""", 2) {
          bindString(0, newId)
          bindString(1, oldId)
        }
    notifyQueries(1479329535) { emit ->
      emit("cached_messages")
    }
  }

  /**
   * Drops the pending optimistic row whose client_nonce matches. Guarded to `pending` rows
   * with a `temp_` id, so only in-flight optimistic rows are ever removed.
   */
  public fun dropPendingTempByClientNonce(clientNonce: String?) {
    // The identifier is null because the SQL text switches between IS and =, so one cached
    // statement could not serve both forms. A null client nonce uses IS, because client_nonce =
    // NULL is never true in SQL; with IS it matches every pending temp row whose nonce is NULL.
    driver.execute(null, """
    |DELETE FROM cached_messages
    |WHERE client_nonce ${ if (clientNonce == null) "IS" else "=" } ?
    |  AND id LIKE 'temp_%'
    |  AND status = 'pending'
    """.trimMargin(), 1) {
          bindString(0, clientNonce)
        }
    // Notifies under a fixed identifier even though execute had none. Listeners are reached by the
    // emitted table name, so the refresh works either way.
    notifyQueries(-1512490863) { emit ->
      emit("cached_messages")
    }
  }

  /**
   * Hard delete. If this id is later used as the target of selectMessagesAroundId, its created_at
   * lookups yield NULL and that query falls back to the whole channel.
   */
  public fun deleteMessageById(id: String) {
    driver.execute(348563726, """DELETE FROM cached_messages WHERE id = ?""", 1) {
          bindString(0, id)
        }
    notifyQueries(348563726) { emit ->
      emit("cached_messages")
    }
  }

  /**
   * Removes every row of one channel, temp and pending rows included. Other channels keep their
   * rows, but their observers still re-run because notification is per table.
   */
  public fun clearChannelMessages(channelId: String) {
    driver.execute(1405266466, """DELETE FROM cached_messages WHERE channel_id = ?""", 1) {
          bindString(0, channelId)
        }
    notifyQueries(1405266466) { emit ->
      emit("cached_messages")
    }
  }

  /**
   * Empties cached_messages for all channels; the pending optimistic rows go too.
   */
  public fun clearAllCachedMessages() {
    driver.execute(-516139390, """DELETE FROM cached_messages""", 0)
    notifyQueries(-516139390) { emit ->
      emit("cached_messages")
    }
  }

  /**
   * Always writes id 1, so the table acts as a single slot that each save replaces completely, and
   * getAuthTokens reads only that id. All seven bound values are non-null strings.
   */
  public fun saveAuthTokens(
    access_token: String,
    refresh_token: String,
    user_id: String,
    user_name: String,
    user_role: String,
    verification_status: String,
    updated_at: String,
  ) {
    driver.execute(-837803137, """
        |INSERT OR REPLACE INTO auth_tokens (
        |    id, access_token, refresh_token, user_id, user_name, user_role,
        |    verification_status, updated_at
        |) VALUES (1, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 7) {
          bindString(0, access_token)
          bindString(1, refresh_token)
          bindString(2, user_id)
          bindString(3, user_name)
          bindString(4, user_role)
          bindString(5, verification_status)
          bindString(6, updated_at)
        }
    notifyQueries(-837803137) { emit ->
      emit("auth_tokens")
    }
  }

  /**
   * Deletes every row, not only id 1, so getAuthTokens then yields an empty result.
   */
  public fun clearAuthTokens() {
    driver.execute(1562235599, """DELETE FROM auth_tokens""", 0)
    notifyQueries(1562235599) { emit ->
      emit("auth_tokens")
    }
  }

  /**
   * Twelve positional binds in column order. Only feed_access uses bindLong, and the six nullable
   * strings may be passed as null to store NULL.
   */
  public fun saveCachedProfile(
    id: String,
    name: String,
    email: String?,
    phone: String?,
    avatar_url: String?,
    status_text: String?,
    role: String,
    verification_status: String,
    created_at: String?,
    cached_at: String,
    feed_access: Long,
    special_category_consent_at: String?,
  ) {
    driver.execute(198636266, """
        |INSERT OR REPLACE INTO cached_profile (
        |    id, name, email, phone, avatar_url, status_text,
        |    role, verification_status, created_at, cached_at, feed_access, special_category_consent_at
        |) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 12) {
          bindString(0, id)
          bindString(1, name)
          bindString(2, email)
          bindString(3, phone)
          bindString(4, avatar_url)
          bindString(5, status_text)
          bindString(6, role)
          bindString(7, verification_status)
          bindString(8, created_at)
          bindString(9, cached_at)
          bindLong(10, feed_access)
          bindString(11, special_category_consent_at)
        }
    notifyQueries(198636266) { emit ->
      emit("cached_profile")
    }
  }

  /**
   * Removes every profile row, so getCachedProfile then returns nothing.
   */
  public fun clearCachedProfile() {
    driver.execute(1432043930, """DELETE FROM cached_profile""", 0)
    notifyQueries(1432043930) { emit ->
      emit("cached_profile")
    }
  }

  /**
   * Replaces the full channel row. An unread_count zeroed by markChannelReadCache is overwritten
   * by whatever unread_count is passed here, and the same goes for every permission flag.
   */
  public fun insertChannel(
    id: String,
    name: String,
    description: String?,
    type: String,
    member_count: Long,
    online_count: Long,
    unread_count: Long,
    last_message_preview: String?,
    last_message_sender: String?,
    last_message_at: String?,
    allow_text: Long,
    allow_voice: Long,
    allow_video: Long,
    allow_reactions: Long,
    can_send_text: Long,
    dm_counterparty_id: String?,
    dm_counterparty_avatar_url: String?,
    avatar_emoji: String?,
    cached_at: String,
  ) {
    driver.execute(53467978, """
        |INSERT OR REPLACE INTO cached_channels (
        |    id, name, description, type, member_count, online_count, unread_count,
        |    last_message_preview, last_message_sender, last_message_at,
        |    allow_text, allow_voice, allow_video, allow_reactions, can_send_text,
        |    dm_counterparty_id, dm_counterparty_avatar_url, avatar_emoji, cached_at
        |) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 19) {
          bindString(0, id)
          bindString(1, name)
          bindString(2, description)
          bindString(3, type)
          bindLong(4, member_count)
          bindLong(5, online_count)
          bindLong(6, unread_count)
          bindString(7, last_message_preview)
          bindString(8, last_message_sender)
          bindString(9, last_message_at)
          bindLong(10, allow_text)
          bindLong(11, allow_voice)
          bindLong(12, allow_video)
          bindLong(13, allow_reactions)
          bindLong(14, can_send_text)
          bindString(15, dm_counterparty_id)
          bindString(16, dm_counterparty_avatar_url)
          bindString(17, avatar_emoji)
          bindString(18, cached_at)
        }
    notifyQueries(53467978) { emit ->
      emit("cached_channels")
    }
  }

  /**
   * Zeroes only the local unread counter and leaves the rest of the row as is. The next
   * insertChannel for this id sets it to the passed value again.
   */
  public fun markChannelReadCache(id: String) {
    driver.execute(1587418998, """UPDATE cached_channels SET unread_count = 0 WHERE id = ?""", 1) {
          bindString(0, id)
        }
    notifyQueries(1587418998) { emit ->
      emit("cached_channels")
    }
  }

  /**
   * Removes every channel row. Permissions and messages are separate tables and stay.
   */
  public fun clearAllChannels() {
    driver.execute(346004676, """DELETE FROM cached_channels""", 0)
    notifyQueries(346004676) { emit ->
      emit("cached_channels")
    }
  }

  /**
   * Keeps only the channels whose ids are in the collection. For example, ids {a, b} delete every
   * row whose id is neither a nor b. A duplicate id in the collection just binds the same value
   * twice.
   */
  public fun deleteChannelsNotIn(id: Collection<String>) {
    // One placeholder per id, each bound as a parameter; no statement cache for a varying count.
    val idIndexes = createArguments(count = id.size)
    driver.execute(null, """DELETE FROM cached_channels WHERE id NOT IN $idIndexes""", id.size) {
          // parameterIndex starts at 0 and advances once per id, so the binds fill the
          // placeholders in the collection's iteration order.
          var parameterIndex = 0
          id.forEach { id_ ->
            bindString(parameterIndex++, id_)
          }
        }
    notifyQueries(-1309426717) { emit ->
      emit("cached_channels")
    }
  }

  /**
   * Stores can_send_text for a channel and user pair, which selectPermission reads back.
   * can_send_text is a Long flag, and cached_at records when it was stored.
   */
  public fun upsertPermission(
    channel_id: String,
    user_id: String,
    can_send_text: Long,
    cached_at: String,
  ) {
    driver.execute(2028611870, """
        |INSERT OR REPLACE INTO cached_permissions (channel_id, user_id, can_send_text, cached_at)
        |VALUES (?, ?, ?, ?)
        """.trimMargin(), 4) {
          bindString(0, channel_id)
          bindString(1, user_id)
          bindLong(2, can_send_text)
          bindString(3, cached_at)
        }
    notifyQueries(2028611870) { emit ->
      emit("cached_permissions")
    }
  }

  /**
   * Removes the pair, so selectPermission returns no row for it again rather than a 0.
   */
  public fun deletePermission(channelId: String, userId: String) {
    driver.execute(-893834598, """DELETE FROM cached_permissions WHERE channel_id = ? AND user_id = ?""", 2) {
          bindString(0, channelId)
          bindString(1, userId)
        }
    notifyQueries(-893834598) { emit ->
      emit("cached_permissions")
    }
  }

  /**
   * Empties cached_permissions; every selectPermission for any pair then yields no row.
   */
  public fun clearAllPermissions() {
    driver.execute(762537744, """DELETE FROM cached_permissions""", 0)
    notifyQueries(762537744) { emit ->
      emit("cached_permissions")
    }
  }

  /**
   * INSERT OR IGNORE leaves an existing row untouched, so registering a blob that is already
   * 'ready' keeps its path and size. New rows start as 'absent' with size 0 and NULL timestamps,
   * which keeps them out of totalReadyMediaBytes, lruMediaCandidates and expiredMediaCandidates.
   * Listeners are notified even when the insert was ignored.
   */
  public fun upsertMediaBlobAbsent(
    stable_key: String,
    message_id: String,
    blob_type: String,
    remote_url: String,
    cached_at: String,
  ) {
    driver.execute(2097752651, """
        |INSERT OR IGNORE INTO cached_media_blobs
        |    (stable_key, message_id, blob_type, remote_url, local_path, file_size_bytes, status, downloaded_at, last_access_at, cached_at)
        |VALUES (?, ?, ?, ?, NULL, 0, 'absent', NULL, NULL, ?)
        """.trimMargin(), 5) {
          bindString(0, stable_key)
          bindString(1, message_id)
          bindString(2, blob_type)
          bindString(3, remote_url)
          bindString(4, cached_at)
        }
    notifyQueries(2097752651) { emit ->
      emit("cached_media_blobs")
    }
  }

  public fun markMediaBlobReady(
    localPath: String?,
    fileSizeBytes: Long,
    nowIso: String?,
    stableKey: String,
  ) {
    // nowIso is bound twice, so downloaded_at and last_access_at start equal. After that,
    // expiredMediaCandidates ages the file by downloaded_at, while touchMediaBlobAccess moves only
    // last_access_at. An unknown stableKey updates nothing, so upsertMediaBlobAbsent has to run
    // first.
    driver.execute(-1238607505, """
        |UPDATE cached_media_blobs
        |SET status = 'ready', local_path = ?, file_size_bytes = ?,
        |    downloaded_at = ?, last_access_at = ?
        |WHERE stable_key = ?
        """.trimMargin(), 5) {
          bindString(0, localPath)
          bindLong(1, fileSizeBytes)
          bindString(2, nowIso)
          bindString(3, nowIso)
          bindString(4, stableKey)
        }
    notifyQueries(-1238607505) { emit ->
      emit("cached_media_blobs")
    }
  }

  /**
   * Moves the row later in lruMediaCandidates order. Status is not checked, so touching an absent
   * row also sets its last_access_at.
   */
  public fun touchMediaBlobAccess(nowIso: String?, stableKey: String) {
    driver.execute(-1666927130, """UPDATE cached_media_blobs SET last_access_at = ? WHERE stable_key = ?""", 2) {
          bindString(0, nowIso)
          bindString(1, stableKey)
        }
    notifyQueries(-1666927130) { emit ->
      emit("cached_media_blobs")
    }
  }

  /**
   * Clears status and local_path but keeps file_size_bytes, downloaded_at and last_access_at. The
   * status change alone removes the row from the byte total and from both candidate lists.
   */
  public fun markMediaBlobAbsent(stableKey: String) {
    driver.execute(-231056147, """UPDATE cached_media_blobs SET status = 'absent', local_path = NULL WHERE stable_key = ?""", 1) {
          bindString(0, stableKey)
        }
    notifyQueries(-231056147) { emit ->
      emit("cached_media_blobs")
    }
  }

  /**
   * Drops bookkeeping rows only; no file at any local_path is touched by this statement.
   */
  public fun clearAllMediaBlobs() {
    driver.execute(1346682598, """DELETE FROM cached_media_blobs""", 0)
    notifyQueries(1346682598) { emit ->
      emit("cached_media_blobs")
    }
  }

  /**
   * Holds the bound limit for re-execution. addListener and removeListener register on
   * cached_posts, so any write emitting that table makes subscribers call execute again with the
   * same limit.
   */
  private inner class SelectAllPostsQuery<out T : Any>(
    public val limit: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("cached_posts", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("cached_posts", listener = listener)
    }

    /**
     * limit is bound at index 0 for the single LIMIT marker. In SQLite a negative LIMIT means no
     * upper bound, so -1 returns every post.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1638324366,
        """SELECT cached_posts.id, cached_posts.title, cached_posts.body, cached_posts.author_name, cached_posts.author_role, cached_posts.author_avatar_url, cached_posts.media_urls, cached_posts.pinned, cached_posts.is_methodology_block, cached_posts.likes_count, cached_posts.comments_count, cached_posts.is_liked, cached_posts.published_at, cached_posts.cached_at FROM cached_posts ORDER BY published_at DESC LIMIT ?""",
        mapper, 1) {
      bindLong(0, limit)
    }

    /**
     * This label is what the Query shows when printed; it names the .sq file and the query.
     */
    override fun toString(): String = "MidedorDb.sq:selectAllPosts"
  }

  /**
   * Has an identifier of its own, separate from SelectAllPostsQuery's, so the driver prepares and
   * caches the two statements independently even though their text is the same.
   */
  private inner class ObserveAllPostsQuery<out T : Any>(
    public val limit: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("cached_posts", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("cached_posts", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-2103848146,
        """SELECT cached_posts.id, cached_posts.title, cached_posts.body, cached_posts.author_name, cached_posts.author_role, cached_posts.author_avatar_url, cached_posts.media_urls, cached_posts.pinned, cached_posts.is_methodology_block, cached_posts.likes_count, cached_posts.comments_count, cached_posts.is_liked, cached_posts.published_at, cached_posts.cached_at FROM cached_posts ORDER BY published_at DESC LIMIT ?""",
        mapper, 1) {
      bindLong(0, limit)
    }

    override fun toString(): String = "MidedorDb.sq:observeAllPosts"
  }

  private inner class SelectPostByIdQuery<out T : Any>(
    public val id_: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("cached_posts", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("cached_posts", listener = listener)
    }

    /**
     * id_ is bound on every execute, so a re-run after a cached_posts notification reads the
     * current state of the same post.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(610533998,
        """SELECT cached_posts.id, cached_posts.title, cached_posts.body, cached_posts.author_name, cached_posts.author_role, cached_posts.author_avatar_url, cached_posts.media_urls, cached_posts.pinned, cached_posts.is_methodology_block, cached_posts.likes_count, cached_posts.comments_count, cached_posts.is_liked, cached_posts.published_at, cached_posts.cached_at FROM cached_posts WHERE id = ?""",
        mapper, 1) {
      bindString(0, id_)
    }

    override fun toString(): String = "MidedorDb.sq:selectPostById"
  }

  /**
   * Keeps the looked-up message id in the field `value` and binds it at index 0 on each run.
   */
  private inner class SelectMessageByIdQuery<out T : Any>(
    public val `value`: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("cached_messages", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("cached_messages", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1802497309,
        """SELECT cached_messages.id, cached_messages.channel_id, cached_messages.sender_id, cached_messages.sender_name, cached_messages.sender_avatar_url, cached_messages.content, cached_messages.type, cached_messages.media_url, cached_messages.media_metadata, cached_messages.reply_to_id, cached_messages.reply_to_sender, cached_messages.reply_to_preview, cached_messages.reply_to_type, cached_messages.reply_to_media_url, cached_messages.tags, cached_messages.reactions, cached_messages.status, cached_messages.created_at, cached_messages.edited_at, cached_messages.is_deleted, cached_messages.cached_at, cached_messages.is_pinned, cached_messages.pinned_at, cached_messages.pinned_by_id, cached_messages.deleted_at, cached_messages.video_format, cached_messages.media_status, cached_messages.read_by_count, cached_messages.client_nonce FROM cached_messages WHERE id = ?""",
        mapper, 1) {
      bindString(0, value)
    }

    override fun toString(): String = "MidedorDb.sq:selectMessageById"
  }

  private inner class SelectMessagesByChannelQuery<out T : Any>(
    public val channel_id: String,
    public val limit: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("cached_messages", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("cached_messages", listener = listener)
    }

    /**
     * The two markers appear as WHERE channel_id then LIMIT, so channel_id is bound at 0 and limit
     * at 1. A negative limit returns the whole channel.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1174866532,
        """SELECT cached_messages.id, cached_messages.channel_id, cached_messages.sender_id, cached_messages.sender_name, cached_messages.sender_avatar_url, cached_messages.content, cached_messages.type, cached_messages.media_url, cached_messages.media_metadata, cached_messages.reply_to_id, cached_messages.reply_to_sender, cached_messages.reply_to_preview, cached_messages.reply_to_type, cached_messages.reply_to_media_url, cached_messages.tags, cached_messages.reactions, cached_messages.status, cached_messages.created_at, cached_messages.edited_at, cached_messages.is_deleted, cached_messages.cached_at, cached_messages.is_pinned, cached_messages.pinned_at, cached_messages.pinned_by_id, cached_messages.deleted_at, cached_messages.video_format, cached_messages.media_status, cached_messages.read_by_count, cached_messages.client_nonce FROM cached_messages
      |WHERE channel_id = ?
      |ORDER BY created_at DESC
      |LIMIT ?""".trimMargin(), mapper, 2) {
      bindString(0, channel_id)
      bindLong(1, limit)
    }

    override fun toString(): String = "MidedorDb.sq:selectMessagesByChannel"
  }

  /**
   * Keeps all four window arguments so each notified re-run rebuilds the same window around
   * targetId.
   */
  private inner class SelectMessagesAroundIdQuery<out T : Any>(
    public val channelId: String,
    public val targetId: String,
    public val radius: Long,
    public val radiusMinusOne: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("cached_messages", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("cached_messages", listener = listener)
    }

    /**
     * If fewer than radius+1 rows lie at or before the target, the lower subquery is empty and
     * COALESCE falls back to '', which every created_at string satisfies. If the later rows run
     * out, the upper bound falls back to the channel's MAX(created_at). An uncached targetId
     * compares against NULL on both sides, so both fallbacks apply and the whole channel returns.
     * Bounds are timestamps, so rows tied with a boundary all come in.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(974731024,
        """SELECT cached_messages.id, cached_messages.channel_id, cached_messages.sender_id, cached_messages.sender_name, cached_messages.sender_avatar_url, cached_messages.content, cached_messages.type, cached_messages.media_url, cached_messages.media_metadata, cached_messages.reply_to_id, cached_messages.reply_to_sender, cached_messages.reply_to_preview, cached_messages.reply_to_type, cached_messages.reply_to_media_url, cached_messages.tags, cached_messages.reactions, cached_messages.status, cached_messages.created_at, cached_messages.edited_at, cached_messages.is_deleted, cached_messages.cached_at, cached_messages.is_pinned, cached_messages.pinned_at, cached_messages.pinned_by_id, cached_messages.deleted_at, cached_messages.video_format, cached_messages.media_status, cached_messages.read_by_count, cached_messages.client_nonce FROM cached_messages
      |WHERE channel_id = ?
      |  AND created_at >= COALESCE(
      |        (SELECT created_at FROM cached_messages
      |         WHERE channel_id = ?
      |           AND created_at <= (SELECT created_at FROM cached_messages WHERE id = ?)
      |         ORDER BY created_at DESC LIMIT 1 OFFSET ?),
      |        '')
      |  AND created_at <= COALESCE(
      |        (SELECT created_at FROM cached_messages
      |         WHERE channel_id = ?
      |           AND created_at > (SELECT created_at FROM cached_messages WHERE id = ?)
      |         ORDER BY created_at ASC LIMIT 1 OFFSET ?),
      |        (SELECT MAX(created_at) FROM cached_messages WHERE channel_id = ?))
      |ORDER BY created_at ASC""".trimMargin(), mapper, 8) {
      // There are eight binds. channelId goes at 0, 1, 4 and 7, scoping the outer query, both
      // subqueries and the MAX fallback. targetId goes at 2 and 5, anchoring each side. radius at
      // 3 is the before-side OFFSET and radiusMinusOne at 6 the after-side OFFSET.
      bindString(0, channelId)
      bindString(1, channelId)
      bindString(2, targetId)
      bindLong(3, radius)
      bindString(4, channelId)
      bindString(5, targetId)
      bindLong(6, radiusMinusOne)
      bindString(7, channelId)
    }

    override fun toString(): String = "MidedorDb.sq:selectMessagesAroundId"
  }

  private inner class ObserveMessagesByChannelQuery<out T : Any>(
    public val channel_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("cached_messages", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("cached_messages", listener = listener)
    }

    /**
     * The only marker is channel_id. There is no LIMIT, so each execute reads every cached row of
     * the channel in ascending created_at order.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(2075395012,
        """SELECT cached_messages.id, cached_messages.channel_id, cached_messages.sender_id, cached_messages.sender_name, cached_messages.sender_avatar_url, cached_messages.content, cached_messages.type, cached_messages.media_url, cached_messages.media_metadata, cached_messages.reply_to_id, cached_messages.reply_to_sender, cached_messages.reply_to_preview, cached_messages.reply_to_type, cached_messages.reply_to_media_url, cached_messages.tags, cached_messages.reactions, cached_messages.status, cached_messages.created_at, cached_messages.edited_at, cached_messages.is_deleted, cached_messages.cached_at, cached_messages.is_pinned, cached_messages.pinned_at, cached_messages.pinned_by_id, cached_messages.deleted_at, cached_messages.video_format, cached_messages.media_status, cached_messages.read_by_count, cached_messages.client_nonce FROM cached_messages
      |WHERE channel_id = ?
      |ORDER BY created_at ASC""".trimMargin(), mapper, 1) {
      bindString(0, channel_id)
    }

    override fun toString(): String = "MidedorDb.sq:observeMessagesByChannel"
  }

  private inner class SelectLastMessageIdQuery<out T : Any>(
    public val channel_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("cached_messages", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("cached_messages", listener = listener)
    }

    /**
     * LIMIT 1 on the descending created_at order yields the single newest id. If several rows
     * share that created_at, SQLite picks which one is returned.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(134093104,
        """SELECT id FROM cached_messages WHERE channel_id = ? ORDER BY created_at DESC LIMIT 1""",
        mapper, 1) {
      bindString(0, channel_id)
    }

    override fun toString(): String = "MidedorDb.sq:selectLastMessageId"
  }

  private inner class SelectMaxConfirmedMessageIdQuery<out T : Any>(
    public val channel_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("cached_messages", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("cached_messages", listener = listener)
    }

    /**
     * NOT LIKE removes temp rows before the CAST; SQLite would cast a text that does not start
     * with digits to 0. The pattern's underscore is itself a one-character wildcard, and SQLite's
     * LIKE ignores ASCII case. Any id starting with 'temp' or 'TEMP' plus one or more characters
     * is therefore excluded.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1477093131,
        """SELECT MAX(CAST(id AS INTEGER)) AS maxId
      |FROM cached_messages
      |WHERE channel_id = ?
      |  AND id NOT LIKE 'temp_%'""".trimMargin(), mapper, 1) {
      bindString(0, channel_id)
    }

    override fun toString(): String = "MidedorDb.sq:selectMaxConfirmedMessageId"
  }

  private inner class ObservePinnedByChannelQuery<out T : Any>(
    public val channel_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("cached_messages", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("cached_messages", listener = listener)
    }

    /**
     * One bind for channel_id. is_pinned must be exactly 1 and deleted_at must be NULL for a row
     * to appear.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1681719368,
        """SELECT cached_messages.id, cached_messages.channel_id, cached_messages.sender_id, cached_messages.sender_name, cached_messages.sender_avatar_url, cached_messages.content, cached_messages.type, cached_messages.media_url, cached_messages.media_metadata, cached_messages.reply_to_id, cached_messages.reply_to_sender, cached_messages.reply_to_preview, cached_messages.reply_to_type, cached_messages.reply_to_media_url, cached_messages.tags, cached_messages.reactions, cached_messages.status, cached_messages.created_at, cached_messages.edited_at, cached_messages.is_deleted, cached_messages.cached_at, cached_messages.is_pinned, cached_messages.pinned_at, cached_messages.pinned_by_id, cached_messages.deleted_at, cached_messages.video_format, cached_messages.media_status, cached_messages.read_by_count, cached_messages.client_nonce FROM cached_messages
      |WHERE channel_id = ? AND is_pinned = 1 AND deleted_at IS NULL
      |ORDER BY pinned_at DESC""".trimMargin(), mapper, 1) {
      bindString(0, channel_id)
    }

    override fun toString(): String = "MidedorDb.sq:observePinnedByChannel"
  }

  private inner class SelectMatchingPendingTempIdQuery<out T : Any>(
    public val channel_id: String,
    public val sender_id: String,
    public val type: String,
    public val content: String?,
    public val recencyCutoff: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("cached_messages", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("cached_messages", listener = listener)
    }

    /**
     * s switches the last content test between IS and =. For content 'hi' both tests act alike.
     * For null content both become IS and match a NULL content, because content = NULL would never
     * be true.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      val s = if (content == null) "IS" else "="
      // The identifier is null because the SQL text depends on s, so no single cached statement
      // fits both forms. The recency window is whatever recencyCutoff the caller binds.
      return driver.executeQuery(null,
          """
      |SELECT id FROM cached_messages
      |WHERE channel_id = ?
      |  AND sender_id = ?
      |  AND type = ?
      |  AND status = 'pending'
      |  AND id LIKE 'temp_%'
      |  AND (
      |    -- Text path: exact content match (NULL-safe)
      |    (? = 'text' AND (content IS ? OR content $s ?))
      |    OR
      |    -- Media path: any same-type pending row queued in the last 30 s
      |    (? != 'text' AND created_at >= ?)
      |  )
      |ORDER BY created_at DESC
      |LIMIT 1
      """.trimMargin(), mapper, 8) {
            // type is bound three times: at 2 for the column filter, and at 3 and 6 for the branch
            // tests that compare the bound value itself with 'text'. With type 'image' and cutoff
            // T, only the media branch can be true, so the newest pending image at or after T
            // wins. With type 'text' and content 'ok', only pending text rows holding 'ok' match,
            // whatever their age.
            bindString(0, channel_id)
            bindString(1, sender_id)
            bindString(2, type)
            bindString(3, type)
            bindString(4, content)
            bindString(5, content)
            bindString(6, type)
            bindString(7, recencyCutoff)
          }
    }

    override fun toString(): String = "MidedorDb.sq:selectMatchingPendingTempId"
  }

  private inner class SelectPermissionQuery<out T : Any>(
    public val channel_id: String,
    public val user_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("cached_permissions", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("cached_permissions", listener = listener)
    }

    /**
     * Two markers bound in WHERE order, channel_id then user_id. The single selected column is
     * what selectPermission reads with !!.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(954181803,
        """SELECT can_send_text FROM cached_permissions WHERE channel_id = ? AND user_id = ?""",
        mapper, 2) {
      bindString(0, channel_id)
      bindString(1, user_id)
    }

    override fun toString(): String = "MidedorDb.sq:selectPermission"
  }

  private inner class SelectMediaBlobQuery<out T : Any>(
    public val stable_key: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("cached_media_blobs", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("cached_media_blobs", listener = listener)
    }

    /**
     * One marker for stable_key. The ten columns follow the order that both media mappers index
     * from 0 to 9.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1910297413,
        """SELECT cached_media_blobs.stable_key, cached_media_blobs.message_id, cached_media_blobs.blob_type, cached_media_blobs.remote_url, cached_media_blobs.local_path, cached_media_blobs.file_size_bytes, cached_media_blobs.status, cached_media_blobs.downloaded_at, cached_media_blobs.last_access_at, cached_media_blobs.cached_at FROM cached_media_blobs WHERE stable_key = ?""",
        mapper, 1) {
      bindString(0, stable_key)
    }

    override fun toString(): String = "MidedorDb.sq:selectMediaBlob"
  }

  private inner class LruMediaCandidatesQuery<out T : Any>(
    public val limit: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("cached_media_blobs", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("cached_media_blobs", listener = listener)
    }

    /**
     * Only 'ready' rows qualify. The limit bound at 0 caps how many candidates come back, and a
     * negative value returns all ready rows.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(301328229,
        """SELECT cached_media_blobs.stable_key, cached_media_blobs.message_id, cached_media_blobs.blob_type, cached_media_blobs.remote_url, cached_media_blobs.local_path, cached_media_blobs.file_size_bytes, cached_media_blobs.status, cached_media_blobs.downloaded_at, cached_media_blobs.last_access_at, cached_media_blobs.cached_at FROM cached_media_blobs WHERE status = 'ready'
      |ORDER BY last_access_at ASC LIMIT ?""".trimMargin(), mapper, 1) {
      bindLong(0, limit)
    }

    override fun toString(): String = "MidedorDb.sq:lruMediaCandidates"
  }

  private inner class ExpiredMediaCandidatesQuery<out T : Any>(
    public val cutoffIso: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("cached_media_blobs", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("cached_media_blobs", listener = listener)
    }

    /**
     * Only 'ready' rows whose downloaded_at string sorts below cutoffIso qualify. A null cutoffIso
     * is bound as NULL and matches nothing, and so does a row whose downloaded_at is NULL.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(638740783,
        """SELECT cached_media_blobs.stable_key, cached_media_blobs.message_id, cached_media_blobs.blob_type, cached_media_blobs.remote_url, cached_media_blobs.local_path, cached_media_blobs.file_size_bytes, cached_media_blobs.status, cached_media_blobs.downloaded_at, cached_media_blobs.last_access_at, cached_media_blobs.cached_at FROM cached_media_blobs WHERE status = 'ready' AND downloaded_at < ?""",
        mapper, 1) {
      bindString(0, cutoffIso)
    }

    /**
     * The printed label for this Query, naming the .sq file and expiredMediaCandidates.
     */
    override fun toString(): String = "MidedorDb.sq:expiredMediaCandidates"
  }
}
