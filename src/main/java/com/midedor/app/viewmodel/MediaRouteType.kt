/*
 * Categories of media route, including an explicit UNSUPPORTED case.
 */
package com.midedor.app.viewmodel

enum class MediaRouteType {
    IMAGE,
    VIDEO,
    DOCUMENT,
    UNSUPPORTED,
}
