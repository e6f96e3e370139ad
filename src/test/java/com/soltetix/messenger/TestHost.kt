/*
 * Shared helpers for the Robolectric tests. They register the system message store and a fake isms
 * service, grant what SMS sending needs, drive the main looper, and read back sent SMS, MMS and
 * stored rows. `app` always returns the current test's application, so these helpers work across
 * tests. `allowSms` clears the shadows' last-sent records, so `lastSms` and `lastMms` stay null
 * until something is sent after it.
 */
package com.soltetix.messenger

import android.Manifest
import android.content.pm.ProviderInfo
import android.telephony.SmsManager
import androidx.core.content.FileProvider
import android.telephony.SubscriptionManager
import com.soltetix.messenger.db.Provider
import model.MessageRow
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder
import android.os.Binder
import android.os.Looper
import com.android.internal.telephony.ISms
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager
import systemstore.SystemMessageStore
import java.lang.reflect.Proxy

/** The host's parts a run needs: the system message store and the SMS service. */
object TestHost {
    fun registerSystemStore(): SystemMessageStore {
        // FileProvider caches its roots statically, still pointing at an earlier test's data dir
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        // The combined authority lists three names separated by semicolons, so one provider
        // instance serves all three.
        return Robolectric.buildContentProvider(SystemMessageStore::class.java)
            .create(ProviderInfo().apply { authority = "mms;sms;mms-sms" }).get()
    }

    /** SmsManager.divideMessage asks the "isms" service; it answers 1 to every int question. */
    fun registerSms() {
        val binder = Binder()
        // Each ISms call answers according to its return type: 1 for int, true for boolean and one
        // shared Binder for IBinder. Everything else, including void, gets null.
        val sms = Proxy.newProxyInstance(ISms::class.java.classLoader, arrayOf(ISms::class.java)) { _, method, _ ->
            when (method.returnType) {
                Int::class.javaPrimitiveType -> 1
                Boolean::class.javaPrimitiveType -> true
                android.os.IBinder::class.java -> binder
                else -> null
            }
        } as ISms
        ShadowServiceManager.addBinderService("isms", ISms::class.java, sms)
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [done], for work handed to background threads. */
    fun await(done: () -> Boolean) {
        // Runs at most 500 rounds of idle followed by a 20 ms sleep, about ten seconds in all.
        // When the time runs out it returns without error, and the caller's own assertion reports
        // the failure.
        repeat(500) {
            idle()
            if (done()) return
            Thread.sleep(20)
        }
    }

    val app: App get() = RuntimeEnvironment.getApplication() as App

    /** SMS may be sent: the permissions, subscription 1 and the SMS service. */
    fun allowSms() {
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_SMS)
        shadowOf(app.getSystemService(SubscriptionManager::class.java))
            .setActiveSubscriptionInfos(SubscriptionInfoBuilder.newBuilder().setId(1).buildSubscriptionInfo())
        registerSms()
        // Both managers are cleared because `lastSms` reads subscription 1 first and falls back to
        // the default manager.
        for (manager in listOf(SmsManager.getDefault(), SmsManager.getSmsManagerForSubscriptionId(1))) {
            shadowOf(manager).clearLastSentMultipartTextMessageParams()
            shadowOf(manager).clearLastSentMultimediaMessageParams()
        }
    }

    /** The last SMS sent on subscription 1, else on the default manager (a row with no subscription). */
    val lastSms get() = shadowOf(SmsManager.getSmsManagerForSubscriptionId(1)).lastSentMultipartTextMessageParams
        ?: shadowOf(SmsManager.getDefault()).lastSentMultipartTextMessageParams

    val lastMms get() = shadowOf(SmsManager.getDefault()).lastSentMultimediaMessageParams

    /**
     * Rows come back ordered by _id, oldest insert first. A null selection returns every row.
     */
    fun rows(selection: String? = null): List<MessageRow> =
        app.contentResolver.query(Provider.MESSAGES_URI, null, selection, null, "_id")!!.use { c ->
            generateSequence { if (c.moveToNext()) MessageRow(c) else null }.toList()
        }
}
