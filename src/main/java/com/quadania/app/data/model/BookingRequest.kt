package com.quadania.app.data.model

/**
 * Times are in milliseconds. respondByAt defaults to createdAt + 900_000, so createdAt 1_000_000
 * gives 1_900_000. status is a plain String, so any text compiles; store only BookingStatus
 * values.
 */
data class BookingRequest(
    val id: String,
    val dachaId: Int,
    val dachaName: String,
    val checkIn: String,
    val checkOut: String,
    val nights: Int,
    val totalPrice: Long,
    val guests: Int,
    val ownerPhone: String?,
    val createdAt: Long,
    /** Статус записи — см. [com.quadania.app.data.model.BookingStatus]. */
    val status: String = BookingStatus.PENDING,
    /** Когда заявка ушла владельцу. */
    val sentToOwnerAt: Long? = null,
    /** До какого момента ждать ответа владельца (по умолчанию 15 минут). */
    val respondByAt: Long = createdAt + 900_000L,
    /** Номер карты владельца. */
    val ownerCardNumber: String? = null,
    val paidAt: Long? = null,

    /** Данные по чеку */
    val guestFullName: String? = null,
    val paidAmount: Long? = null,
    /** Локальный URI фото чека */
    val receiptImageUri: String? = null,
    val submittedForReviewAt: Long? = null,
    val reviewedAt: Long? = null,
    val reviewNote: String? = null,

    /** Поездка: «в пути» и «прибыл». */
    val tripActive: Boolean = false,
    val tripArrived: Boolean = false,
    /** ID брони на бэке; null, если его нет. */
    val remoteBookingId: Int? = null,
)
