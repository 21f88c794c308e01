package com.midedor.shared.wire.dto

import kotlinx.serialization.Serializable

/** Kinds of content that can be reported. */
@Serializable
enum class ReportTargetType { post, message, comment }
