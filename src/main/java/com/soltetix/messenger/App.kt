/*
 * Holds the app-wide services, each built lazily on first use and shared by every screen through
 * App.get. On start it registers itself for activity lifecycle callbacks to track whether a screen
 * is showing, and creates the reminder and persistent notification channels. It also answers
 * permission, connectivity and SIM subscription questions, sets exact alarms, tells observers of
 * the conversations URI that messages changed, and writes log and analytics lines.
 */
package com.soltetix.messenger

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.telephony.SubscriptionInfo
import android.telephony.SubscriptionManager
import android.util.Log
import com.soltetix.messaging.R
import com.soltetix.messenger.db.Database
import com.soltetix.messenger.db.Provider
import com.soltetix.messenger.premium.BillingManager
import com.soltetix.messenger.secretchat.SecretChat
import com.soltetix.messenger.stickers.StickerSettings
import com.soltetix.messenger.telegram.TelegramClient
import com.soltetix.messenger.utils.ConversationContactCache
import playstore.PlayBillingStandIn
import settings.AppPreferences

class App : Application(), Application.ActivityLifecycleCallbacks {

    /**
     * Event names passed to logEvent; each is written to the log by its enum name.
     */
    enum class MessageEvent {
        PremiumPurchased, PremiumPurchase, MessageSent, SearchContacts, TabContacts, SmsSent, MmsSent
    }

    val preferences by lazy { AppPreferences(getSharedPreferences("settings", MODE_PRIVATE)) }
    val secretChat by lazy { SecretChat(this) }
    val database by lazy { Database(this) }
    /**
     * The manager gets a factory instead of a client because the client needs the manager itself
     * as its purchase listener.
     */
    val billing by lazy { BillingManager(this) { listener -> PlayBillingStandIn(this, listener) } }
    val stickerSettings by lazy { StickerSettings(this) }
    val contactCache by lazy { ConversationContactCache(this, preferences) }
    private val telegram by lazy { TelegramClient(this) }

    /** True while one of the app's activities is resumed. */
    var appVisible = false

    override fun onCreate() {
        super.onCreate()
        registerActivityLifecycleCallbacks(this)
        // Notification channels exist only from API 26; creating an existing id again keeps that
        // channel, so this can run on every start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = getSystemService(NotificationManager::class.java)
            manager.createNotificationChannel(
                NotificationChannel("reminder", getString(R.string.channel_reminder), NotificationManager.IMPORTANCE_DEFAULT)
            )
            manager.createNotificationChannel(
                NotificationChannel("persistent", getString(R.string.channel_persistent), NotificationManager.IMPORTANCE_LOW)
            )
        }
    }

    fun telegram() = telegram

    /** Telegram needs a connection; without one messages go out as SMS. */
    fun isTelegramReady(): Boolean =
        (getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.isConnected == true

    fun granted(permission: String) =
        checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    fun hasContactsAccess() = granted(Manifest.permission.READ_CONTACTS)

    /** Reading conversations and their contacts needs both the SMS and the contacts permission. */
    fun hasPermissions() = granted(Manifest.permission.READ_SMS) && hasContactsAccess()

    fun canSendSms() = granted(Manifest.permission.SEND_SMS)

    /**
     * Empty below API 22, without READ_PHONE_STATE, or when the system returns no list, so callers
     * can iterate without checks.
     */
    fun subscriptions(): List<SubscriptionInfo> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 && granted(Manifest.permission.READ_PHONE_STATE))
            getSystemService(SubscriptionManager::class.java).activeSubscriptionInfoList ?: emptyList()
        else emptyList()

    /**
     * RTC_WAKEUP takes wall-clock milliseconds and wakes the device; setExact asks for delivery at
     * that time rather than a batched one.
     */
    fun setAlarm(millis: Long, pendingIntent: PendingIntent) {
        (getSystemService(ALARM_SERVICE) as AlarmManager).setExact(AlarmManager.RTC_WAKEUP, millis, pendingIntent)
    }

    fun onMessagesChanged() {
        contentResolver.notifyChange(Provider.CONVERSATIONS_URI, null)
    }

    override fun onActivityResumed(activity: Activity) {
        appVisible = true
    }

    /**
     * When one screen opens another, the old one pauses before the new one resumes, so the flag
     * ends true; it stays false only after the last resumed activity pauses.
     */
    override fun onActivityPaused(activity: Activity) {
        appVisible = false
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}

    companion object {
        /**
         * FLAG_IMMUTABLE exists from API 23; on older versions the value is 0, so OR-ing it into
         * other flags changes nothing.
         */
        @JvmField
        val PENDINGINTENT_FLAG_IMMUTABLE = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0

        /**
         * Goes through applicationContext, so an activity, service or receiver context all yield
         * the same App.
         */
        @JvmStatic
        fun get(context: Context) = context.applicationContext as App

        @JvmStatic
        fun log(tag: String, message: String) {
            Log.i(tag, message)
        }

        @JvmStatic
        fun logError(tag: String, throwable: Throwable) {
            Log.e(tag, throwable.message, throwable)
        }

        /** Analytics: events go to the log as name and key/value pairs. */
        @JvmStatic
        fun logEvent(context: Context, event: MessageEvent, vararg params: String) {
            // Params are read as key/value pairs: logEvent(ctx, MessageSent, "type", "sms", "n")
            // logs "MessageSent type=sms n=null", since a lone last key gets getOrNull(1); the
            // context is not used.
            Log.i("App.logEvent", event.name + params.toList().chunked(2).joinToString("") { " ${it[0]}=${it.getOrNull(1)}" })
        }
    }
}
