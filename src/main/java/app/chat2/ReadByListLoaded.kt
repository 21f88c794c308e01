/*
 * Holds a star-projected list, so consumers read each reader element only as Any?.
 */
package app.chat2

data class ReadByListLoaded(val readers: List<*>) : ChatEvent
