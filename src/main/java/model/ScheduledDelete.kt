/*
 * Two mutable fields, exposed to Java: a chat id and its deleteAt value.
 */
package model

/** A sent message of a secret chat waiting for its delete alarm. */
class ScheduledDelete {
    @JvmField
    var chatId: Long = 0

    @JvmField
    var deleteAt: Long = 0
}
