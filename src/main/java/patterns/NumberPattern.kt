/*
 * Separates named senders from dialable ones: any letter, as in "Info24", wraps the raw text as
 * both fields, while "+15550100" gives null.
 */
package patterns

/** A sender that can't be dialed, shown by its own name. */
class NumberPattern(val number: String?, val formatted: String?) {
    companion object {
        /** A sender with letters (e.g. "BANK") is its own number and name; a dialable one gives null. */
        @JvmStatic
        fun match(number: String): NumberPattern? =
            if (number.any { it.isLetter() }) NumberPattern(number, number) else null
    }
}
