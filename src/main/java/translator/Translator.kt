/*
 * Lists the translatable language codes, each paired with its name in the device's default locale
 * when the object first loads, such as "de" with "German" under an English locale;
 * LanguageClickListener indexes this order by row position.
 */
package translator

import java.util.Locale

object Translator {
    /** The languages ML Kit translates: (language code, display name). */
    @JvmField
    val LANGUAGES: List<Pair<String, String>> = listOf(
        "af", "ar", "be", "bg", "bn", "ca", "cs", "cy", "da", "de", "el", "en", "eo", "es", "et", "fa", "fi", "fr",
        "ga", "gl", "gu", "he", "hi", "hr", "ht", "hu", "id", "is", "it", "ja", "ka", "kn", "ko", "lt", "lv", "mk",
        "mr", "ms", "mt", "nl", "no", "pl", "pt", "ro", "ru", "sk", "sl", "sq", "sv", "sw", "ta", "te", "th", "tl",
        "tr", "uk", "ur", "vi", "zh"
    ).map { it to Locale(it).displayLanguage }
}
