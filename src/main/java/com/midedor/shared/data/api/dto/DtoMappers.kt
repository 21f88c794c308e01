package com.midedor.shared.data.api.dto

import com.midedor.shared.domain.model.AuthResponse
import com.midedor.shared.domain.model.Channel
import com.midedor.shared.domain.model.ChannelPermissions
import com.midedor.shared.domain.model.ChannelType
import com.midedor.shared.domain.model.Comment
import com.midedor.shared.domain.model.DeviceInfo
import com.midedor.shared.domain.model.LinkPreview
import com.midedor.shared.domain.model.MediaMetadata
import com.midedor.shared.domain.model.MediaStatus
import com.midedor.shared.domain.model.MediaUploadResponse
import com.midedor.shared.domain.model.Message
import com.midedor.shared.domain.model.MessageReaction
import com.midedor.shared.domain.model.MessageType
import com.midedor.shared.domain.model.NotificationSettings
import com.midedor.shared.domain.model.Post
import com.midedor.shared.domain.model.ReplyInfo
import com.midedor.shared.domain.model.Session
import com.midedor.shared.domain.model.User
import com.midedor.shared.domain.model.UserRole
import com.midedor.shared.domain.model.VerificationStatus
import com.midedor.shared.domain.model.VideoFormat

import com.midedor.shared.wire.dto.AuthResponseDto
import com.midedor.shared.wire.dto.ChannelDto
import com.midedor.shared.wire.dto.CommentDto
import com.midedor.shared.wire.dto.DeviceInfoDto
import com.midedor.shared.wire.dto.LinkPreviewDto
import com.midedor.shared.wire.dto.MediaMetadataDto
import com.midedor.shared.wire.dto.MediaUploadResponseDto
import com.midedor.shared.wire.dto.MessageDto
import com.midedor.shared.wire.dto.MessageReactionDto
import com.midedor.shared.wire.dto.NotificationSettingsDto
import com.midedor.shared.wire.dto.PostDto
import com.midedor.shared.wire.dto.RegisterResponseDto
import com.midedor.shared.wire.dto.ReplyInfoDto
import com.midedor.shared.wire.dto.SessionDto
import com.midedor.shared.wire.dto.UserDto

import kotlinx.datetime.Instant

/**
 * An optional timestamp stays null only when the field is absent; a present but malformed value
 * becomes `DISTANT_PAST`. `role` and `verificationStatus` are handed to `fromString` as raw
 * strings.
 */
fun UserDto.toDomain(): User {
    return User(
        id = id,
        name = name,
        email = email,
        phone = phone,
        avatarUrl = avatarUrl,
        statusText = statusText,
        role = UserRole.fromString(role),
        verificationStatus = VerificationStatus.fromString(verificationStatus),
        canDmAdmin = canDmAdmin,
        canDmAnna = canDmAnna,
        screenshotsAllowed = screenshotsAllowed,
        feedAccess = feedAccess,
        createdAt = createdAt?.let { parseInstant(it) },
        specialCategoryConsentAt = specialCategoryConsentAt?.let { parseInstant(it) },
    )
}

/**
 * Flattens the nested `tokens` object into two top-level token fields and maps the embedded user
 * with the user mapper above.
 */
fun AuthResponseDto.toDomain(): AuthResponse {
    return AuthResponse(
        accessToken = tokens.accessToken,
        refreshToken = tokens.refreshToken,
        user = user.toDomain(),
    )
}

/**
 * A missing author shows as "Unknown" with no avatar. The publish time falls back to `createdAt`
 * when `publishedAt` is null. If both are null, or the chosen string fails to parse, the post gets
 * `DISTANT_PAST`. `isLikedByCurrentUser` is exposed as `isLiked`.
 */
fun PostDto.toDomain(): Post {
    return Post(
        id = id,
        title = title,
        body = body,
        authorId = authorId,
        authorName = author?.name ?: "Unknown",
        authorAvatarUrl = author?.avatarUrl,
        mediaUrls = mediaUrls,
        pinned = pinned,
        isMethodologyBlock = isMethodologyBlock,
        likesCount = likesCount,
        commentsCount = commentsCount,
        isLiked = isLikedByCurrentUser,
        publishedAt = (publishedAt ?: createdAt)?.let { parseInstant(it) } ?: Instant.DISTANT_PAST,
        tags = tags,
    )
}

/**
 * Keeps only the embedded user and discards every other field of the registration response.
 */
fun RegisterResponseDto.toDomain(): User = user.toDomain()

/**
 * createdAt and expiresAt are required strings here, so a bad value yields DISTANT_PAST rather
 * than null.
 */
fun SessionDto.toDomain(): Session {
    // `deviceInfo` stays null when absent; otherwise it is mapped by the `DeviceInfoDto` mapper
    // below.
    return Session(
        id = id,
        deviceInfo = deviceInfo?.toDomain(),
        ipAddress = ipAddress,
        createdAt = parseInstant(createdAt),
        expiresAt = parseInstant(expiresAt),
        isCurrent = isCurrent,
    )
}

/**
 * Copies the four device fields one for one, with no defaults or parsing.
 */
fun DeviceInfoDto.toDomain(): DeviceInfo {
    return DeviceInfo(
        platform = platform,
        osVersion = osVersion,
        appVersion = appVersion,
        deviceName = deviceName,
    )
}

/**
 * A missing author shows as "Unknown" with no avatar.
 */
fun CommentDto.toDomain(): Comment {
    // The name and avatar come from the flat `userName` and `userAvatarUrl` fields, while the role
    // is read from the nested `user` object. A null `user` therefore passes null to
    // `UserRole.fromString`.
    return Comment(
        id = id,
        text = text,
        userName = userName,
        userAvatarUrl = userAvatarUrl,
        userRole = UserRole.fromString(user?.role),
        postId = postId,
        createdAt = parseInstant(createdAt),
        isMine = isMine,
    )
}

/**
 * Parses an ISO-8601 string. Any exception, whether from a bad format or an out-of-range value,
 * yields `DISTANT_PAST`, which sorts before every real instant. Callers handle null themselves
 * with `?.let` before calling.
 */
private fun parseInstant(isoString: String): Instant =
    try {
        Instant.parse(isoString)
    } catch (e: Exception) {
        Instant.DISTANT_PAST
    }

/**
 * The four `allow*` flags are grouped into `ChannelPermissions`, while `canSendText` stays a
 * separate top-level field. The last message goes through the message mapper, so its timestamps
 * follow the same fallback rules.
 */
fun ChannelDto.toDomain(): Channel {
    return Channel(
        id = id,
        name = name,
        description = description,
        type = ChannelType.fromString(type),
        memberCount = memberCount,
        onlineCount = onlineCount,
        unreadCount = unreadCount,
        lastMessage = lastMessage?.toDomain(),
        permissions = ChannelPermissions(
            allowText = allowText,
            allowVoice = allowVoice,
            allowVideo = allowVideo,
            allowReactions = allowReactions,
        ),
        canSendText = canSendText,
        dmCounterpartyId = dmCounterpartyId,
        dmCounterpartyAvatarUrl = dmCounterpartyAvatarUrl,
        avatarEmoji = avatarEmoji,
    )
}

/**
 * `isDeleted` is derived from whether `deletedAt` is present. An unparseable `deletedAt` still
 * gives `isDeleted` true, with `deletedAt` set to `DISTANT_PAST`. Reactions are mapped one by one,
 * so an empty list stays empty. A missing sender shows as "Unknown".
 */
fun MessageDto.toDomain(): Message {
    return Message(
        id = id,
        channelId = channelId,
        senderId = senderId,
        senderName = sender?.name ?: "Unknown",
        senderAvatarUrl = sender?.avatarUrl,
        content = content,
        type = MessageType.fromString(type),
        mediaUrl = mediaUrl,
        mediaMetadata = mediaMetadata?.toDomain(),
        replyTo = replyTo?.toDomain(),
        reactions = reactions.map { it.toDomain() },
        tags = tags,
        createdAt = parseInstant(createdAt),
        editedAt = editedAt?.let { parseInstant(it) },
        deletedAt = deletedAt?.let { parseInstant(it) },
        readByCount = readByCount,
        isDeleted = deletedAt != null,
        isFlagged = isFlagged,
        isPinned = isPinned,
        pinnedAt = pinnedAt?.let { parseInstant(it) },
        pinnedById = pinnedById,
        videoFormat = VideoFormat.fromString(videoFormat),
        mediaStatus = MediaStatus.fromString(mediaStatus),
        clientNonce = clientNonce,
    )
}

/**
 * The transcription object is reduced to its text alone, so a transcription with null text and an
 * absent transcription both end up null.
 */
fun MediaMetadataDto.toDomain(): MediaMetadata {
    return MediaMetadata(
        durationMs = durationMs,
        waveform = waveform,
        thumbnailUrl = thumbnailUrl,
        width = width,
        height = height,
        fileSize = fileSize,
        forwardedFrom = forwardedFrom,
        originalMessageId = originalMessageId,
        fileName = fileName,
        mimeType = mimeType,
        transcription = transcription?.text,
        linkPreview = linkPreview?.toDomain(),
    )
}

fun LinkPreviewDto.toDomain(): LinkPreview {
    val resolvedDomain =
        domain
            ?: url.substringAfter("://", url)
                .substringBefore("/")
    return LinkPreview(
        url = url,
        title = title,
        description = description,
        image = image,
        siteName = siteName,
        domain = resolvedDomain,
    )
}

fun ReplyInfoDto.toDomain(): ReplyInfo {
    // `type` is kept as the raw string, unlike the message mapper, which resolves it through
    // `MessageType.fromString`.
    return ReplyInfo(
        messageId = messageId,
        senderName = senderName,
        contentPreview = contentPreview,
        type = type,
        mediaUrl = mediaUrl,
    )
}

fun MessageReactionDto.toDomain(): MessageReaction {
    // Copies the reaction as is; `users` is passed through without mapping.
    return MessageReaction(
        emoji = emoji,
        count = count,
        isReacted = isReacted,
        users = users,
    )
}

fun NotificationSettingsDto.toDomain(): NotificationSettings {
    // Field-for-field copy that mirrors `toDto` below. A new setting has to be added to both
    // functions, or it is dropped in one direction.
    return NotificationSettings(
        pushEnabled = pushEnabled,
        notifyNewPosts = notifyNewPosts,
        notifyChatMessages = notifyChatMessages,
        notifyReactions = notifyReactions,
        notifyComments = notifyComments,
        notifyBreathingReminder = notifyBreathingReminder,
        notifyUnreadChat = notifyUnreadChat,
        notifyStaleExercise = notifyStaleExercise,
        notifyStreak = notifyStreak,
        notifyDailyDigest = notifyDailyDigest,
        notifyConsultationReminder = notifyConsultationReminder,
        notifyMentions = notifyMentions,
        mutedChannels = mutedChannels,
    )
}

fun NotificationSettings.toDto(): NotificationSettingsDto {
    // Reverse of the mapper above, producing the wire DTO from domain settings. `mutedChannels` is
    // passed through unchanged.
    return NotificationSettingsDto(
        pushEnabled = pushEnabled,
        notifyNewPosts = notifyNewPosts,
        notifyChatMessages = notifyChatMessages,
        notifyReactions = notifyReactions,
        notifyComments = notifyComments,
        notifyBreathingReminder = notifyBreathingReminder,
        notifyUnreadChat = notifyUnreadChat,
        notifyStaleExercise = notifyStaleExercise,
        notifyStreak = notifyStreak,
        notifyDailyDigest = notifyDailyDigest,
        notifyConsultationReminder = notifyConsultationReminder,
        notifyMentions = notifyMentions,
        mutedChannels = mutedChannels,
    )
}

fun MediaUploadResponseDto.toDomain(): MediaUploadResponse {
    // `mediaStatus` is passed through as given, without the `MediaStatus.fromString` conversion
    // that the message mapper applies.
    return MediaUploadResponse(
        url = url,
        thumbnailUrl = thumbnailUrl,
        transcodeId = transcodeId,
        mediaStatus = mediaStatus,
    )
}
