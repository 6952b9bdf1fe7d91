/*
 * Declares the Retrofit contract for the QuadaNia backend, where each suspend method becomes one
 * HTTP request whose relative path is resolved against the base URL of the Retrofit instance that
 * creates it. Placeholders such as {id}, {tid}, {uid} and {key} are filled from @Path arguments,
 * @Query arguments are appended to the URL, and @Body objects are serialized by the configured
 * converter. Two result styles are mixed here: methods returning Response<T> complete on any HTTP
 * status and leave the caller to check isSuccessful before reading body() or errorBody(), while
 * methods returning a bare type throw HttpException on a non-2xx status. Network failures surface
 * as exceptions in both styles.
 */
package com.quadania.app.data.api

import com.quadania.app.data.model.AdminNotifyRequest
import com.quadania.app.data.model.AuthAccount
import com.quadania.app.data.model.AuthCodeResponse
import com.quadania.app.data.model.BookDachaRequest
import com.quadania.app.data.model.BookDachaResponse
import com.quadania.app.data.model.BookingPaymentRequest
import com.quadania.app.data.model.BookingPaymentResponse
import com.quadania.app.data.model.BookingStatusResponse
import com.quadania.app.data.model.ChatRequest
import com.quadania.app.data.model.ChatResponse
import com.quadania.app.data.model.ChatThread
import com.quadania.app.data.model.ChatThreadResponse
import com.quadania.app.data.model.ClientErrorRequest
import com.quadania.app.data.model.ClubStatus
import com.quadania.app.data.model.Dacha
import com.quadania.app.data.model.DayPricesResponse
import com.quadania.app.data.model.DmEditRequest
import com.quadania.app.data.model.DmProfile
import com.quadania.app.data.model.DmRateRequest
import com.quadania.app.data.model.DmRateResult
import com.quadania.app.data.model.DmReactRequest
import com.quadania.app.data.model.DmSendRequest
import com.quadania.app.data.model.DmTidRequest
import com.quadania.app.data.model.EditDachaRequest
import com.quadania.app.data.model.EditDachaResponse
import com.quadania.app.data.model.FavoriteToggleRequest
import com.quadania.app.data.model.FcmTokenRequest
import com.quadania.app.data.model.GenericResponse
import com.quadania.app.data.model.MessageOwnerRequest
import com.quadania.app.data.model.NickInfoResponse
import com.quadania.app.data.model.OwnerBooking
import com.quadania.app.data.model.OwnerEditRequest
import com.quadania.app.data.model.OwnerMember
import com.quadania.app.data.model.OwnerReactRequest
import com.quadania.app.data.model.OwnerReplyRequest
import com.quadania.app.data.model.OwnerRoom
import com.quadania.app.data.model.OwnerRoomMessages
import com.quadania.app.data.model.OwnerSendRequest
import com.quadania.app.data.model.PayoutCardResponse
import com.quadania.app.data.model.PhotoDeleteRequest
import com.quadania.app.data.model.PhotoReorderRequest
import com.quadania.app.data.model.PhotosResponse
import com.quadania.app.data.model.RateResponse
import com.quadania.app.data.model.RequestCodeRequest
import com.quadania.app.data.model.Review
import com.quadania.app.data.model.SendChatMessageRequest
import com.quadania.app.data.model.SetDayPricesRequest
import com.quadania.app.data.model.SetNicknameRequest
import com.quadania.app.data.model.SetNicknameResponse
import com.quadania.app.data.model.Stats
import com.quadania.app.data.model.SubmitListingRequest
import com.quadania.app.data.model.SubmitListingResponse
import com.quadania.app.data.model.SubmitReviewRequest
import com.quadania.app.data.model.SubmitReviewResponse
import com.quadania.app.data.model.SyncResponse
import com.quadania.app.data.model.TelegramLinkTokenResponse
import com.quadania.app.data.model.UserSearchResult
import com.quadania.app.data.model.VerifyCodeRequest
import com.quadania.app.data.model.VerifyOwnerRequest

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * API-контракт с сервером QuadaNia.
 */
interface ApiService {

    // ── MEDIA ──────────────────────────────────────────────────────────────

    @GET("api/media/slots")
    suspend fun mediaSlots(): Response<Map<String, String>>

    // ── AUTH ───────────────────────────────────────────────────────────────

    @POST("api/auth/request_code")
    suspend fun requestPhoneCode(@Body body: RequestCodeRequest): Response<AuthCodeResponse>

    /**
     * Wrapped in Response, so a rejected code arrives as a non-successful response with a null
     * body instead of an exception.
     */
    @POST("api/auth/verify_code")
    suspend fun verifyPhoneCode(@Body body: VerifyCodeRequest): Response<AuthAccount>

    /**
     * Same wrapped style as verifyPhoneCode, so callers must check the status before trusting the
     * GenericResponse body.
     */
    @POST("api/auth/verify_owner")
    suspend fun verifyOwner(@Body body: VerifyOwnerRequest): Response<GenericResponse>

    /**
     * Unlike requestPhoneCode, this sends no body and returns AuthCodeResponse unwrapped, so any
     * non-2xx status throws HttpException and callers must catch it.
     */
    @POST("api/auth/create_code")
    suspend fun createLoginCode(): AuthCodeResponse

    /**
     * No body or parameters are sent; the wrapped result lets the caller inspect the status before
     * using the payload.
     */
    @POST("api/telegram/link_token")
    suspend fun telegramLinkToken(): Response<TelegramLinkTokenResponse>

    // ── DACHA (по id) ──────────────────────────────────────────────────────

    @GET("api/dachalar")
    // список дач
    suspend fun getDachalar(): List<Dacha>

    /**
     * Returns a Response, so a server refusal is read from the status and errorBody rather than
     * caught.
     */
    @POST("api/dachalar/submit")
    suspend fun submitListing(
        @Body body: SubmitListingRequest,
    ): Response<SubmitListingResponse>

    /**
     * The Int id is written into the path as its decimal string, e.g. dachaId 42 gives
     * api/dachalar/42/view.
     */
    @POST("api/dachalar/{id}/view")
    suspend fun pingDachaView(
        @Path("id") dachaId: Int,
    ): Response<GenericResponse>

    /**
     * Same shape as pingDachaView: only the path id, no request body.
     */
    @POST("api/dachalar/{id}/tg_post")
    suspend fun dachaTgPost(
        @Path("id") dachaId: Int,
    ): Response<GenericResponse>

    /**
     * Returns PhotosResponse, the same type as deleteDachaPhoto, so both photo operations can be
     * handled through one result type.
     */
    @POST("api/dachalar/{id}/photos/reorder")
    // переставляет фотографии
    suspend fun reorderDachaPhotos(
        @Path("id") dachaId: Int,
        @Body body: PhotoReorderRequest,
    ): Response<PhotosResponse>

    @POST("api/dachalar/{id}/photos/delete")
    // удаляет одно фото
    suspend fun deleteDachaPhoto(
        @Path("id") dachaId: Int,
        @Body body: PhotoDeleteRequest,
    ): Response<PhotosResponse>

    /**
     * Path id selects the dacha and the body carries the changes; the result is wrapped, so
     * failures do not throw.
     */
    @POST("api/dachalar/{id}/edit")
    suspend fun editDacha(
        @Path("id") dachaId: Int,
        @Body body: EditDachaRequest,
    ): Response<EditDachaResponse>

    /**
     * Shares its path with setDayPrices; only the HTTP method separates reading from writing, and
     * both yield DayPricesResponse.
     */
    @GET("api/dachalar/{id}/day_prices")
    // цены по датам
    suspend fun getDayPrices(
        @Path("id") dachaId: Int,
    ): Response<DayPricesResponse>

    /**
     * POST to the same path as getDayPrices, with the new prices in the body.
     */
    @POST("api/dachalar/{id}/day_prices")
    suspend fun setDayPrices(
        @Path("id") dachaId: Int,
        @Body body: SetDayPricesRequest,
    ): Response<DayPricesResponse>

    // ── BOOK (создание/оплата/статус/владелец) ─────────────────────────────

    @GET("api/dachalar/{id}/bookings")
    suspend fun getDachaBookings(
        @Path("id") dachaId: Int,
    ): Response<List<OwnerBooking>>

    /**
     * Here {id} is a dacha id, whereas submitBookingPayment and getBookingStatus put a booking id
     * in the same {id} position under api/bookings.
     */
    @POST("api/dachalar/{id}/book")
    suspend fun bookDacha(
        @Path("id") dachaId: Int,
        @Body body: BookDachaRequest,
    ): Response<BookDachaResponse>

    /**
     * bookingId fills {id}, e.g. 7 gives api/bookings/7/pay, and the payment data travels in the
     * body.
     */
    @POST("api/bookings/{id}/pay")
    suspend fun submitBookingPayment(
        @Path("id") bookingId: Int,
        @Body body: BookingPaymentRequest,
    ): Response<BookingPaymentResponse>

    /**
     * GET on the bare booking path; the wrapped result means a missing booking shows up as a
     * non-successful status.
     */
    @GET("api/bookings/{id}")
    suspend fun getBookingStatus(
        @Path("id") bookingId: Int,
    ): Response<BookingStatusResponse>

    // ── CHAT (по tid, чтение/отправка) ─────────────────────────────────────

    @GET("api/messages/{tid}")
    suspend fun getChatThreads(
        @Path("tid") tid: Long,
    ): Response<List<ChatThread>>

    /**
     * All three values go in the query string, e.g. tid 5, dachaId 3, other 9 gives
     * api/messages/thread?tid=5&dacha_id=3&other=9.
     */
    @GET("api/messages/thread")
    suspend fun getChatThread(
        @Query("tid") tid: Long,
        @Query("dacha_id") dachaId: Int,
        @Query("other") other: Long,
    ): Response<ChatThreadResponse>

    /**
     * Posts to the same path as messageOwner with a different body type; this variant is wrapped,
     * so HTTP errors come back as a status instead of an exception.
     */
    @POST("api/message/owner")
    suspend fun sendChatMessage(
        @Body body: SendChatMessageRequest,
    ): Response<GenericResponse>

    /**
     * Returns GenericResponse directly, so a non-2xx status throws HttpException.
     */
    @POST("api/message/owner")
    suspend fun messageOwner(
        @Body body: MessageOwnerRequest,
    ): GenericResponse

    // ── USER/ACCOUNT (nick, nick_info, favorites, payout_card/sync/fcm/users) ──

    @GET("api/user/nick_info")
    suspend fun nickInfo(): Response<NickInfoResponse>

    /**
     * The Long user id is written into {uid}, e.g. 1001 gives api/user/payout_card/1001.
     */
    @GET("api/user/payout_card/{uid}")
    suspend fun payoutCard(
        @Path("uid") userId: Long,
    ): Response<PayoutCardResponse>

    /**
     * Same {uid} path style as payoutCard, with the result wrapped in Response.
     */
    @GET("api/user/sync/{uid}")
    suspend fun syncAccount(
        @Path("uid") userId: Long,
    ): Response<SyncResponse>

    /**
     * Wrapped list, so callers distinguish an empty successful list from a failed request by the
     * status.
     */
    @GET("api/user/dachalar/{uid}")
    suspend fun userDachalar(
        @Path("uid") userId: Long,
    ): Response<List<Dacha>>

    /**
     * Takes no parameters, so the request has no body and no path values.
     */
    @POST("api/me/delete")
    suspend fun deleteMyAccount(): Response<GenericResponse>

    /**
     * Body carries the requested nickname; the wrapped result lets a refusal be read from the
     * status.
     */
    @POST("api/user/nickname")
    suspend fun setNickname(
        @Body body: SetNicknameRequest,
    ): Response<SetNicknameResponse>

    /**
     * Sends the token in the body and only returns a GenericResponse wrapped in Response.
     */
    @POST("api/user/fcm_token")
    suspend fun registerFcmToken(
        @Body body: FcmTokenRequest,
    ): Response<GenericResponse>

    /**
     * One POST per toggle; the wrapped result lets the caller check the status of each call.
     */
    @POST("api/user/favorites")
    suspend fun toggleFavoriteRemote(
        @Body body: FavoriteToggleRequest,
    ): Response<GenericResponse>

    // ── REVIEWS ────────────────────────────────────────────────────────────

    @POST("api/reviews")
    suspend fun submitReview(
        @Body body: SubmitReviewRequest,
    ): Response<SubmitReviewResponse>

    /**
     * Returns a bare list, so a non-2xx status throws HttpException rather than yielding an empty
     * list.
     */
    @GET("api/reviews")
    suspend fun getReviews(): List<Review>

    /**
     * Bare Stats result, so errors throw as with getReviews.
     */
    @GET("api/stats")
    suspend fun getStats(): Stats

    // ── DM ─────────────────────────────────────────────────────────────────

    @GET("api/users/search")
    suspend fun searchUsers(@Query("q") query: String, @Query("tid") tid: Long): Response<List<UserSearchResult>>

    /**
     * Same three query parameters as getChatThread but under api/dm/thread, and it returns
     * OwnerRoomMessages, the type ownerRoomMessages also returns.
     */
    @GET("api/dm/thread")
    suspend fun dmThread(@Query("tid") tid: Long, @Query("dacha_id") dachaId: Int, @Query("other") other: Long): Response<OwnerRoomMessages>

    /**
     * Both ids go in the query string, e.g. tid 5 and other 9 give api/dm/profile?tid=5&other=9.
     */
    @GET("api/dm/profile")
    suspend fun dmProfile(@Query("tid") tid: Long, @Query("other") other: Long): Response<DmProfile>

    /**
     * Rating data travels in the body and the outcome comes back as DmRateResult.
     */
    @POST("api/dm/rate")
    suspend fun dmRate(@Body body: DmRateRequest): Response<DmRateResult>

    /**
     * Wrapped GenericResponse; send failures are read from the status.
     */
    @POST("api/dm/send")
    suspend fun dmSend(@Body body: DmSendRequest): Response<GenericResponse>

    /**
     * The path {id} here is a message id, and the new content goes in the body.
     */
    @POST("api/dm/messages/{id}/edit")
    suspend fun dmEdit(@Path("id") id: Int, @Body body: DmEditRequest): Response<GenericResponse>

    /**
     * Unlike ownerDelete, this sends a DmTidRequest body alongside the message id.
     */
    @POST("api/dm/messages/{id}/delete")
    suspend fun dmDelete(@Path("id") id: Int, @Body body: DmTidRequest): Response<GenericResponse>

    /**
     * Same message-id path pattern as dmEdit and dmDelete, with the reaction in the body.
     */
    @POST("api/dm/messages/{id}/react")
    suspend fun dmReact(@Path("id") id: Int, @Body body: DmReactRequest): Response<GenericResponse>

    // ── OWNER CRM (/api/owners/*) ──────────────────────────────────────────

    @GET("api/owners/club/status")
    suspend fun ownerClubStatus(): Response<ClubStatus>

    /**
     * POST with no body that returns the same ClubStatus type as ownerClubStatus.
     */
    @POST("api/owners/club/request")
    suspend fun ownerClubRequest(): Response<ClubStatus>

    // Диалоги владельца.
    @GET("api/owners/rooms")
    suspend fun ownerRooms(): Response<List<OwnerRoom>>

    // Сообщения диалога.
    @GET("api/owners/rooms/{key}/messages")
    suspend fun ownerRoomMessages(
        @Path("key") key: String,
        @Query("after") after: Int = 0,
    ): Response<OwnerRoomMessages>

    // Отправка сообщения в диалог.
    @POST("api/owners/rooms/{key}/send")
    suspend fun ownerRoomSend(
        @Path("key") key: String,
        @Body body: OwnerSendRequest,
    ): Response<GenericResponse>

    /**
     * The String key is URL-encoded as a path value, so characters such as '/' inside it are
     * escaped rather than splitting the path.
     */
    @GET("api/owners/rooms/{key}/members")
    // участники диалога
    suspend fun ownerRoomMembers(
        @Path("key") key: String,
    ): Response<List<OwnerMember>>

    /**
     * Path {id} identifies the referral, and the reply text travels in the body.
     */
    @POST("api/owners/referral/{id}/reply")
    // ответ владельца на реферальное уведомление
    suspend fun ownerReferralReply(
        @Path("id") id: Int,
        @Body body: OwnerReplyRequest,
    ): Response<GenericResponse>

    /**
     * Owner-side counterpart of dmEdit under api/owners/messages.
     */
    @POST("api/owners/messages/{id}/edit")
    suspend fun ownerEdit(@Path("id") id: Int, @Body body: OwnerEditRequest): Response<GenericResponse>

    /**
     * Sends only the path id, with no body, unlike dmDelete.
     */
    @POST("api/owners/messages/{id}/delete")
    suspend fun ownerDelete(@Path("id") id: Int): Response<GenericResponse>

    /**
     * Same message-id path pattern as ownerEdit, with the reaction in the body.
     */
    @POST("api/owners/messages/{id}/react")
    suspend fun ownerReact(@Path("id") id: Int, @Body body: OwnerReactRequest): Response<GenericResponse>

    /**
     * Path id only, no body, like ownerDelete.
     */
    @POST("api/owners/messages/{id}/report")
    suspend fun ownerReport(@Path("id") id: Int): Response<GenericResponse>

    // ── ADMIN ──────────────────────────────────────────────────────────────

    @POST("api/admin/notify")
    suspend fun notifyAdmin(
        @Body body: AdminNotifyRequest,
    ): GenericResponse

    /**
     * Bare GenericResponse, so a non-2xx status throws HttpException; a caller sending an error
     * report must catch it to avoid raising a new failure.
     */
    @POST("api/client_error")
    suspend fun clientError(
        @Body body: ClientErrorRequest,
    ): GenericResponse

    // ── RATE ───────────────────────────────────────────────────────────────

    @GET("api/rate")
    suspend fun rate(): Response<RateResponse>

    // ── AI ─────────────────────────────────────────────────────

    @POST("api/chat")
    suspend fun chat(@Body body: ChatRequest): ChatResponse

}
