/*
 * Pushes a message id into the view model's scroll-target flow.
 */
package com.midedor.app.viewmodel

private suspend fun ChatRoomViewModel.emitScrollTarget(messageId: String) {
    _scrollTarget.emit(messageId)
}
