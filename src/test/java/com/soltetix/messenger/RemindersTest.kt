/*
 * Tests the local reminder notifications scheduled through AlarmManager and opened through
 * SplashActivity. Alarms are found by the "id" extra of their PendingIntent: 11, 12 and 13 are the
 * reminders exercised here. A reminder id passed to SplashActivity selects the screen it opens.
 * Scheduling depends on the default time zone, the sticker settings and the free-messages
 * preference, while posting depends on premium expiry and whether the app is visible.
 */
package com.soltetix.messenger

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import com.soltetix.messenger.LocalNotificationReceiver.LocalNotificationHelper
import com.soltetix.messaging.R
import com.soltetix.messenger.TestHost.app
import com.soltetix.messenger.TestHost.idle
import com.soltetix.messenger.premium.PremiumActivity
import com.soltetix.messenger.telegram.RegisterActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.Calendar
import java.util.SimpleTimeZone
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class RemindersTest {
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
    /**
     * Trigger time of the scheduled alarm whose intent has the given id, or null if no such alarm
     * exists.
     */
    private fun alarmAt(id: Int) = alarms.firstOrNull { shadowOf(it.operation).savedIntent.getIntExtra("id", 0) == id }?.triggerAtTime
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    /**
     * Starts the splash screen; reminder 0 means it was not opened from a reminder.
     */
    private fun start(reminder: Int = 0) = Robolectric.buildActivity(SplashActivity::class.java,
        Intent().putExtra("com.soltetix.messenger.EXTRA_LOCAL_NOTIFICATION_ID", reminder)).setup().get()

    @Test
    fun startConnectsBillingAndSchedulesReminders() {
        val now = System.currentTimeMillis()
        start()
        idle()
        assertTrue(app.billing.isReady)
        // Alarm 11 is set about one hour ahead and alarm 13 about three hours ahead, each given a
        // one-minute margin for test running time.
        assertTrue(alarmAt(11)!! - now in 3_600_000..3_660_000)
        assertTrue(alarmAt(12)!! > now)
        // The trigger time of alarm 13 is also stored under freeMessagesNotificationScheduledFor.
        assertEquals(alarmAt(13), app.preferences.prefs.getLong("freeMessagesNotificationScheduledFor", 0))
        assertTrue(alarmAt(13)!! - now in 10_800_000..10_860_000)
    }

    @Test
    fun loggedInStartSchedulesNoFreeMessagesReminder() {
        // After this request through app.telegram(), starting schedules no alarm 13.
        app.telegram().sendRequest(null) {}
        start()
        assertNull(alarmAt(13))
    }

    @Test
    fun reminderTapsOpenTheirScreens() {
        for ((id, screen) in listOf(11 to PremiumActivity::class.java, 13 to RegisterActivity::class.java)) {
            // Opening the splash with a reminder id finishes it and starts that reminder's screen:
            // 11 opens PremiumActivity and 13 opens RegisterActivity.
            assertTrue(start(id).isFinishing)
            assertEquals(screen.name, shadowOf(app).nextStartedActivity.component!!.className)
        }
    }

    /** The time zone in which it is now hour:minute (and 30 s); the next 9:00 there. */
    private fun nineOClockAfter(hour: Int, minute: Int): Long {
        val day = 86_400_000L
        // Chooses the zone offset, within ±12 hours, that makes the local time hour:minute:30
        // right now. Example: at 06:00:00 UTC with 8:59, 8h59m30s − 6h + 12h = 14h59m30s, which
        // floorMod leaves as it is, minus 12h gives +2h59m30s.
        val offset = Math.floorMod((hour * 60 + minute) * 60_000L + 30_000 - System.currentTimeMillis() % day + day / 2, day) - day / 2
        TimeZone.setDefault(SimpleTimeZone(offset.toInt(), "Test"))
        val c = Calendar.getInstance()
        // At 9:00:30 today's 9:00 has passed, so the expected alarm is tomorrow's; at 8:59:30 it
        // is today's.
        if (hour >= 9) c.add(Calendar.DAY_OF_MONTH, 1)
        c[Calendar.HOUR_OF_DAY] = 9; c[Calendar.MINUTE] = 0; c[Calendar.SECOND] = 0; c[Calendar.MILLISECOND] = 0
        return c.timeInMillis
    }

    @Test
    fun stickerReminderAtTheNextNineOClock() {
        val zone = TimeZone.getDefault()
        try {
            for ((hour, minute) in listOf(8 to 59, 9 to 0)) {
                val expected = nineOClockAfter(hour, minute)
                LocalNotificationHelper.scheduleDailyReminders(app)
                // The daily sticker alarm 12 must fire at the next local 9:00 in both cases.
                assertEquals(expected, alarmAt(12))
            }
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun noStickerLeftNoStickerReminder() {
        // With lastStickerIndex at 7, no sticker reminder is scheduled and showing one posts
        // nothing.
        app.stickerSettings.prefs.edit().putInt("lastStickerIndex", 7).apply()
        LocalNotificationHelper.scheduleDailyReminders(app)
        assertNull(alarmAt(12))
        LocalNotificationHelper.showNotification(12, R.drawable.notification_bg2, app, "t", "x")
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test
    fun firedReminderPostsNotification() {
        LocalNotificationHelper.scheduleNotification(app, 1000, 11, "Title", "Text", R.drawable.notification_bg1)
        val alarm = alarms.single()
        alarm.operation!!.send()
        idle()
        // The fired reminder is posted under notification id 13 on the "reminder" channel, and its
        // tap intent opens SplashActivity with reminder id 11.
        val notification = notifications.getNotification(null, 13)!!
        assertEquals("reminder", notification.channelId)
        assertEquals(11, shadowOf(notification.contentIntent).savedIntent.getIntExtra("com.soltetix.messenger.EXTRA_LOCAL_NOTIFICATION_ID", 0))
        assertEquals(SplashActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
    }

    @Test
    fun reminderRules() {
        // Id 0 posts nothing, and neither does reminder 13 while a subscription expiry lies in the
        // future.
        LocalNotificationHelper.showNotification(0, R.drawable.notification_bg1, app, "t", "x")
        app.billing.setExpiry("subs", System.currentTimeMillis() + 86_400_000)
        LocalNotificationHelper.showNotification(13, R.drawable.notification_bg3, app, "t", "x")
        assertTrue(notifications.allNotifications.isEmpty())

        app.appVisible = true
        LocalNotificationHelper.showNotification(12, R.drawable.notification_bg2, app, "t", "x")
        // While appVisible is true the notification is held back; once it is false, another 300 ms
        // of main-looper time posts it.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertTrue(notifications.allNotifications.isEmpty())
        app.appVisible = false
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertEquals(1, notifications.allNotifications.size)
    }
}
