/*
 * Lists the reasons a report can give, each constant carrying a fixed Russian label string.
 */
package com.midedor.app.ui.moderation

enum class ReportReason(val label: String) {
    SPAM("Спам или реклама"),
    HARASSMENT("Оскорбления, травля"),
    NSFW("Откровенный контент"),
    VIOLENCE("Насилие или угрозы"),
    MISINFORMATION("Дезинформация"),
    IMPERSONATION("Выдача за другое лицо"),
    OTHER("Другое"),
}
