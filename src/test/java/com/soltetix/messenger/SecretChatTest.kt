/*
 * Checks that an SMS sent in a chat marked secret schedules an alarm about thirty seconds later,
 * and that firing the alarm deletes the stored row. The mark is a boolean in the "secretChat"
 * shared preferences, stored under "chatSecret" followed by the chat id. Pending deletes are also
 * kept in memory in `app.secretChat.scheduledDeletes`, keyed by row id. Each test sends through
 * `SendMessageTask.sendSmsOrQueue`, then fires the alarm's PendingIntent by hand and idles the
 * main looper so the deletion has run before rows are read.
 */
package com.soltetix.messenger

import android.app.AlarmManager
import com.soltetix.messenger.TestHost.allowSms
import com.soltetix.messenger.TestHost.app
import com.soltetix.messenger.TestHost.idle
import com.soltetix.messenger.TestHost.rows
import com.soltetix.messenger.chat.SendMessageTask
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SecretChatTest {
    /**
     * A getter, so it reads the AlarmManager shadow of whichever application the current test
     * runs.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))

    private fun secret(chatId: Long, on: Boolean) =
        app.getSharedPreferences("secretChat", 0).edit().putBoolean("chatSecret$chatId", on).apply()

    private fun sendSms(chatId: Long) {
        allowSms()
        SendMessageTask(app, chatId, "+15551230000", "Psst", -1).sendSmsOrQueue(null)
    }

    @Test
    fun sentMessageOfSecretChatIsDeletedWhenAlarmFires() {
        secret(7, true)
        val start = System.currentTimeMillis()
        sendSms(7)
        val id = rows().single().id
        val alarm = alarms.nextScheduledAlarm!!
        // The trigger time must be 30 000 ms after some moment between `start` and the end of the
        // send. For example, a start of 1 000 000 gives a lower bound of 1 030 000.
        assertTrue(alarm.triggerAtTime in start + 30_000..System.currentTimeMillis() + 30_000)
        assertEquals(7L, app.secretChat.scheduledDeletes[id]!!.chatId)
        alarm.operation!!.send()
        idle()
        assertTrue(rows().isEmpty())
        assertTrue(app.secretChat.scheduledDeletes.isEmpty())
    }

    @Test
    fun alarmInANewProcessStillDeletes() {
        secret(7, true)
        sendSms(7)
        // With the in-memory map emptied, the delete can rely only on what the alarm's intent
        // carries, as it would after a process restart.
        app.secretChat.scheduledDeletes.clear()
        alarms.nextScheduledAlarm!!.operation!!.send()
        idle()
        assertTrue(rows().isEmpty())
    }

    @Test
    fun chatThatIsNotSecretSchedulesNothing() {
        sendSms(8)
        assertNull(alarms.nextScheduledAlarm)
        assertTrue(app.secretChat.scheduledDeletes.isEmpty())
    }

    @Test
    fun messageStaysWhenSecrecyIsTurnedOffBeforeTheAlarm() {
        secret(7, true)
        sendSms(7)
        // Turning the mark off leaves the alarm in place. The row count asserted below shows the
        // mark is read again when the alarm fires.
        secret(7, false)
        alarms.nextScheduledAlarm!!.operation!!.send()
        idle()
        assertEquals(1, rows().size)
    }
}
