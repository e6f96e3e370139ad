/*
 * Declares a client API for authorization checks, requests, message sending and file uploads. It
 * also holds a Gson-serializable user record and an avatar file-name helper. Each open method's
 * base body throws NullPointerException, so only subclass overrides do real work.
 */
package com.soltetix.messenger.telegram

import android.net.Uri

import com.google.gson.annotations.SerializedName

import java.io.Closeable

abstract class Telegram : Closeable {
    /**
     * trim strips '+' only at both ends, so "+123" gives "telegramUser123.jpg".
     */
    object AvatarFileNames {
        @JvmStatic
        fun avatarFileName(phoneNumber: String) = "telegramUser" + phoneNumber.trim { it == '+' } + ".jpg"
    }

    open fun isAuthorized(userId: Long): Boolean {
        throw NullPointerException()
    }

    /**
     * The short SerializedName keys are the JSON names Gson uses. The defaults give an empty user.
     */
    data class User(
        @SerializedName("uid")
        var userId: Long = 0,
        @SerializedName("nm")
        var name: String = "",
        @SerializedName("pn")
        var phoneNumber: String = "",
        @SerializedName("tid")
        var threadId: Long = 0
    )

    open fun sendRequest(request: Any?, callback: (Any?) -> Unit) {
        throw NullPointerException()
    }

    open fun sendMessage(
        messageId: Long?,
        phoneNumber: String,
        threadId: Long,
        text: String,
        attachmentType: String?,
        attachment: ByteArray?,
        callback: (Any?, Uri?) -> Unit
    ) {
        throw NullPointerException()
    }

    open fun uploadFile(
        ptr: Long,
        onComplete: () -> Unit,
        offset: Long,
        limit: Int
    ) {
        throw NullPointerException()
    }

    /**
     * This uploads starting at offset 0 with limit 0 through the instance's uploadFile.
     */
    companion object {
        @JvmStatic
        fun callWithDefaults(
            telegram: Telegram,
            ptr: Long,
            onComplete: () -> Unit
        ) = telegram.uploadFile(ptr, onComplete, 0L, 0)
    }
}
