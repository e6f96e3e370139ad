/*
 * On every launch it connects billing and schedules the daily reminders. While the user is not
 * logged in and no free-messages reminder time is stored, it schedules that reminder too. A
 * notification id extra of 11 or 13 opens the premium or registration screen and finishes this
 * one; otherwise the contacts list fragment fills the content. Permission results with request
 * code 1 go to the shown tab so it can load contacts.
 */
package com.soltetix.messenger

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import base.BaseActivity
import com.soltetix.messenger.main.ContactListFragment
import com.soltetix.messenger.premium.PremiumActivity
import com.soltetix.messenger.telegram.RegisterActivity
import ui.BaseTabFragment

/** The launcher: sets billing and reminders going, then opens what a reminder asked for or the contacts. */
class SplashActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        PremiumActivity.connectBilling(app())
        LocalNotificationReceiver.LocalNotificationHelper.scheduleDailyReminders(this)
        if (!app().telegram().isLoggedIn() &&
            app().preferences.prefs.getLong("freeMessagesNotificationScheduledFor", 0L) == 0L
        ) {
            LocalNotificationReceiver.LocalNotificationHelper.scheduleFreeMessagesReminder(this)
        }
        when (intent.getIntExtra("com.soltetix.messenger.EXTRA_LOCAL_NOTIFICATION_ID", 0)) {
            11 -> open(PremiumActivity::class.java)
            13 -> open(RegisterActivity::class.java)
            else -> if (savedInstanceState == null) {
                // Only on a fresh start: after recreation the fragment manager restores the
                // fragment already there, and replacing it would put a new instance in its place.
                supportFragmentManager.beginTransaction().replace(android.R.id.content, ContactListFragment()).commit()
            }
        }
    }

    /** The contacts placeholder asks with code 1; once granted, the tab loads the real contacts. */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // firstOrNull keeps an empty result, as when the request is cancelled, from counting as
        // granted.
        if (requestCode == 1 && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            (supportFragmentManager.findFragmentById(android.R.id.content) as? BaseTabFragment)?.loadContacts()
        }
    }

    private fun open(screen: Class<*>) {
        startActivity(Intent(this, screen))
        finish()
    }
}
