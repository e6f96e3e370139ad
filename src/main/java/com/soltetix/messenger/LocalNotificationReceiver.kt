/*
 * Schedules and shows local reminder notifications through alarms that fire back into this
 * receiver. The scheduling methods pick a time and an id: 11 for premium, 12 for stickers and 13
 * for free messages. They call scheduleNotification, which packs the id, title, text and
 * background into broadcast extras. onReceive unpacks these extras for showNotification, which
 * filters by id and app state and then builds a notification with a custom RemoteViews layout. The
 * id links every step: it is the alarm's request code, the switch for filtering and styling, and
 * the base of the posted notification id.
 */
package com.soltetix.messenger

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.widget.RemoteViews
import com.soltetix.messaging.R
import common.ReminderNotifyRunnable
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import java.util.Calendar
import java.util.Date

class LocalNotificationReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing id falls back to DEFAULT_ID 0, which showNotification ignores. A missing title
        // or text becomes an empty string, and a missing background uses notification_bg1.
        val id = intent.getIntExtra("id", DEFAULT_ID)
        val title = intent.getStringExtra("title") ?: ""
        val text = intent.getStringExtra("text") ?: ""
        val backgroundResource = intent.getIntExtra("background", R.drawable.notification_bg1)
        LocalNotificationHelper.showNotification(id, backgroundResource, context, title, text)
    }

    object LocalNotificationHelper {
        fun scheduleDailyReminders(context: Context) {

            val c = Calendar.getInstance()

            // premium reminder, 1 hour from now
            c.add(Calendar.HOUR, 1)

            scheduleNotification(
                context, c.timeInMillis, 11, context.getString(R.string.app_name),
                "\uD83D\uDC8E " + context.getString(R.string.premium_reminder_text) + " \uD83C\uDF81",
                R.drawable.notification_bg1
            )

            val app = App.get(context)
            if (app.stickerSettings.shouldSchedule()) {
                val stickerSettings = app.stickerSettings
                // For the check below, 5 stickers means lastStickerIndex must be under 4: the
                // default -1 passes and index 4 stops the reminder.
                val stickerSet = stickerSettings.stickerSet
                // only while stickers after the last shown one are left
                if (stickerSet != null &&
                    stickerSettings.prefs.getInt("lastStickerIndex", -1) < stickerSet.stickers.size - 1
                ) {

                    // move to the next day if 9 AM has already passed today
                    c.timeInMillis = System.currentTimeMillis()
                    // c still holds the premium time, so it is reset to now first. At 8:59 the
                    // minute count is 539, under 540, so 9:00 today is kept; at 9:00 it is 540, so
                    // tomorrow is used.
                    if (c[Calendar.HOUR_OF_DAY] * 60 + c[Calendar.MINUTE] >= 9 * 60)
                        c.add(Calendar.DAY_OF_MONTH, 1)

                    // schedule sticker reminder for 9 AM
                    c[Calendar.HOUR_OF_DAY] = 9
                    c[Calendar.MINUTE] = 0
                    c[Calendar.SECOND] = 0
                    c[Calendar.MILLISECOND] = 0

                    scheduleNotification(
                        context, c.timeInMillis, 12, context.getString(R.string.app_name),
                        "\uD83C\uDF81 " + context.getString(R.string.sticker_dialogTitle) + " \uD83D\uDE01",
                        R.drawable.notification_bg2
                    )
                }
            }
        }

        /**
         * The alarm time, three hours ahead, is also saved under
         * freeMessagesNotificationScheduledFor, and apply writes it asynchronously.
         */
        fun scheduleFreeMessagesReminder(context: Context) {
            val c = Calendar.getInstance()

            // free messages (Telegram) reminder, 3 hours from now
            c.add(Calendar.HOUR, 3)

            scheduleNotification(
                context, c.timeInMillis, 13,
                context.getString(R.string.settings_telegram),
                context.getString(R.string.settings_telegram_text),
                R.drawable.notification_bg3
            )

            // remember scheduled time
            App.get(context).preferences.prefs.edit()
                .putLong("freeMessagesNotificationScheduledFor", c.timeInMillis).apply()
        }

        /**
         * The id is the PendingIntent request code, so ids 11, 12 and 13 keep separate intents.
         * Scheduling the same id again reuses its PendingIntent, and FLAG_UPDATE_CURRENT replaces
         * its extras.
         */
        fun scheduleNotification(
            context: Context, millis: Long, id: Int, title: String?, text: String?,
            backgroundResource: Int
        ) {
            App.log(
                "LocalNotificationReceiver.scheduleNotification",
                "Scheduling alarm local notification for ${Date(millis)}: $title"
            )
            val intent = Intent(context, LocalNotificationReceiver::class.java)
                .putExtra("id", id)
                .putExtra("title", title)
                .putExtra("text", text)
                .putExtra("background", backgroundResource)
            val pendingIntent = PendingIntent.getBroadcast(
                context, id, intent,
                App.PENDINGINTENT_FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            App.get(context).setAlarm(millis, pendingIntent)
        }

        fun showNotification(
            id: Int, backgroundResource: Int, context: Context, title: String,
            text: String
        ) {
            // Zero or negative ids show nothing, and that includes the default id from onReceive.
            if (id <= 0)
                return

            if (id == 12) {
                val app = App.get(context)
                // The visible case returns before the sticker check, and the arguments go
                // unchanged to ReminderNotifyRunnable.
                if (app.appVisible) {
                    // while the app is visible, hand the reminder to the main thread shortly after
                    Handler(Looper.getMainLooper())
                        .postDelayed(
                            ReminderNotifyRunnable(id, backgroundResource, context, title, text),
                            250
                        )
                    return
                }

                // show sticker reminder only if a sticker is left
                if (!app.stickerSettings.anyStickerLeft())
                    return
            }

            if (id == 13) {
                // The free-messages reminder is dropped while premium is active.
                if (App.get(context).billing.isPremiumActive())
                    return
            }

            val notificationHelper = NotificationManagerCompat.from(context)
            val builder = NotificationCompat.Builder(context, "reminder")
            builder.setSmallIcon(R.drawable.ic_notification)
            builder.color = ContextCompat.getColor(context, R.color.primary)
            builder.setContentTitle(title)
            builder.setContentText(text)
            builder.priority = NotificationCompat.PRIORITY_DEFAULT
            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            builder.setCategory(NotificationCompat.CATEGORY_RECOMMENDATION)
            builder.setDefaults(NotificationCompat.DEFAULT_ALL)
            // A tap opens SplashActivity with the reminder id as an extra. Using the id as the
            // request code keeps each reminder's activity intent separate.
            builder.setContentIntent(PendingIntent.getActivity(
                context, id,
                Intent(context, SplashActivity::class.java)
                    .putExtra("com.soltetix.messenger.EXTRA_LOCAL_NOTIFICATION_ID", id),
                PendingIntent.FLAG_UPDATE_CURRENT or App.PENDINGINTENT_FLAG_IMMUTABLE
            ))
            builder.setAutoCancel(true)

            // custom content view
            val layout = RemoteViews(context.packageName, R.layout.notification)
            // setInt calls setBackgroundResource by name on the root view, using the background
            // chosen at scheduling time.
            layout.setInt(R.id.layout_root, "setBackgroundResource", backgroundResource)

            // Only id 13 swaps the icon and uses the telegram title colour and textLight text
            // colour; every other id keeps the layout's icon and purple for both texts.
            if (id == 13)
                layout.setImageViewResource(R.id.imageView_icon, R.drawable.notification_telegram)
            layout.setTextViewText(R.id.textView_title, title)
            val titleColor =
                when (id) {
                    13 -> ContextCompat.getColor(
                        context,
                        R.color.telegram
                    )
                    else -> ContextCompat.getColor(context, R.color.purple)
                }
            layout.setTextColor(
                R.id.textView_title,
                titleColor
            )
            layout.setTextViewText(R.id.textView_text, text)
            val textColor =
                when (id) {
                    13 -> ContextCompat.getColor(context, R.color.textLight)
                    else -> ContextCompat.getColor(context, R.color.purple)
                }
            layout.setTextColor(
                R.id.textView_text,
                textColor
            )
            builder.setContent(layout)

            // The posted id is the reminder id plus 2, so 11, 12 and 13 appear as notifications
            // 13, 14 and 15. A later reminder with the same id replaces the earlier one.
            notificationHelper.notify(null, id + 2, builder.build())
        }
    }

    companion object {
        const val DEFAULT_ID = 0
    }
}
