/*
 * Feed sort options, each paired with a Russian label string.
 */
package com.midedor.app.viewmodel

enum class FeedSortOrder(val label: String) {
    NEWEST("Сначала новые"),
    OLDEST("Сначала старые"),
    POPULAR("Популярные"),
}
