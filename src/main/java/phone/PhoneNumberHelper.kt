/*
 * Prepares phone numbers for storage and for display.
 */
package phone

import android.content.Context
import android.telephony.PhoneNumberUtils
import android.telephony.TelephonyManager
import java.util.Locale

object PhoneNumberHelper {
    /**
     * Network country first, then the device locale when the network reports none, uppercased for
     * formatNumber: "us" becomes "US".
     */
    private fun countryIso(context: Context) =
        (context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).networkCountryIso
            .ifEmpty { Locale.getDefault().country }.uppercase(Locale.ROOT)

    /** A number without formatting; a sender name with letters stays as it is. */
    @JvmStatic
    fun normalize(context: Context, number: String): String =
        if (number.any { it.isLetter() }) number.trim() else PhoneNumberUtils.normalizeNumber(number)

    /** A number formatted for display in the user's country. */
    @JvmStatic
    fun format(context: Context, number: String): String =
        PhoneNumberUtils.formatNumber(number, countryIso(context)) ?: number
}
