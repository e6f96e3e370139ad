/*
 * Gives every screen shortcuts to the App and its billing manager, a scale pulse animation, a
 * load-error snackbar and a back navigation that subclasses can block. The up arrow goes through
 * onBackPressed, so a screen whose allowsBackNavigation returns false blocks both the back key and
 * the up arrow.
 */
package base

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.snackbar.Snackbar
import com.soltetix.messaging.R
import com.soltetix.messenger.App
import com.soltetix.messenger.premium.BillingManager

/** The base of the app's screens. */
open class BaseActivity : AppCompatActivity() {

    fun app(): App = App.get(this)

    fun billing(): BillingManager = app().billing

    /** Pulses a view between its size and [scale]; the billing manager keeps the animator. */
    fun pulse(view: View, scale: Float, duration: Long, repeat: Int) {
        val animator = ObjectAnimator.ofPropertyValuesHolder(
            view,
            PropertyValuesHolder.ofFloat(View.SCALE_X, scale),
            PropertyValuesHolder.ofFloat(View.SCALE_Y, scale)
        )
        animator.duration = duration
        // REVERSE plays every other repeat backwards, so repeat 2 runs out, back and out again,
        // ending at the given scale.
        animator.repeatCount = repeat
        animator.repeatMode = ObjectAnimator.REVERSE
        animator.start()
        // The animator is kept on the application-wide billing manager, which outlives this
        // activity; each new pulse replaces the one stored before.
        billing().pulseAnimator = animator
    }

    fun showLoadError() {
        Snackbar.make(findViewById(android.R.id.content), R.string.error_load, Snackbar.LENGTH_LONG).show()
    }

    open fun allowsBackNavigation() = true

    override fun onBackPressed() {
        if (allowsBackNavigation()) super.onBackPressed()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /** Banner ads are a stand-in (stubs/ads): a placeholder view. */
    fun loadBanner(container: ViewGroup) {
        ads.AdPlaceholder.loadBanner(container)
    }

    /** Leaves the lock screen path: this screen closes. */
    fun exitLock() {
        finish()
    }
}
