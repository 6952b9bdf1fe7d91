package com.quadania.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * Одно сообщение диалога владельца — входящее или исходящее ([mine]).
 */
data class OwnerMessage(
    val id: Int = 0,
    val uid: Long = 0,
    val nick: String = "",
    val name: String? = null,
    val mine: Boolean = false,
    val kind: String = "text",
    val text: String = "",
    @SerializedName("created_at") val createdAt: String? = null,
    val meta: ReferralMeta? = null,
    /** Ответы на это сообщение. */
    val replies: List<OwnerReply> = emptyList(),
    /** ID дачи, к которой привязано сообщение. */
    @SerializedName("dacha_id") val dachaId: Int? = null,
    @SerializedName("dacha_name") val dachaName: String? = null,
    @SerializedName("ref_id") val refId: Int? = null,
    val edited: Boolean = false,
    /** Названия дач владельца, от которого это сообщение. */
    @SerializedName("owner_dachas") val ownerDachas: List<String> = emptyList(),
    /** Прикреплённое фото, необязательно. */
    val img: String? = null,
    /** Реакции (эмодзи + сколько нажало + нажал ли текущий юзер). */
    val reactions: List<OwnerReaction> = emptyList(),
    /** Локация дачи. */
    @SerializedName("dacha_loc") val dachaLoc: String? = null,
    /** Цена дачи. */
    @SerializedName("dacha_price") val dachaPrice: Long? = null,
    /** Фото дачи. */
    @SerializedName("dacha_photo") val dachaPhoto: String? = null,
    /** Reply-цитата. null — без цитаты. */
    @SerializedName("reply_nick") val replyNick: String? = null,
    @SerializedName("reply_text") val replyText: String? = null,
    /** Голосовое — путь к файлу, или null. */
    val voice: String? = null,
    @SerializedName("voice_dur") val voiceDur: Int = 0,
    /** Видеосообщение — путь к файлу, или null. */
    val video: String? = null,
    @SerializedName("video_dur") val videoDur: Int = 0,
    /** Признаки бесплатной и новой дачи. */
    @SerializedName("dacha_free") val dachaFree: Boolean? = null,
    @SerializedName("dacha_new") val dachaNew: Boolean = false,
)
