package com.quadania.app.data.model

/**
 * These are plain string constants, not an enum, so compare stored statuses against these exact
 * values.
 */
object BookingStatus {
    const val PENDING = "pending"               // ждём ответ владельца
    const val AWAITING_REVIEW = "awaiting_review" // чек отправлен на проверку
    const val PAID = "paid"              // оплата подтверждена
    const val REJECTED = "rejected"      // заявка отклонена
    const val EXPIRED = "expired"        // истёк срок ответа
    const val CANCELLED = "cancelled"    // заявка отменена
}
