package com.midedor.app.viewmodel.chat

/**
 * User-facing text for a cloud-backed video not fully on the device, or damaged.
 */
private val VIDEO_NOT_DOWNLOADED_ERROR =
    "Видео ещё не скачано из облака или повреждено. " +
        "Откройте его в Галерее (Фото), дождитесь полной загрузки и попробуйте снова."
