package de.miradex.app.data.model

/**
 * Art der Führerstandbenennung: Buchstaben (A/B) oder Zahlen (1/2).
 */
enum class PZBFuehrerstandStyle(val slug: String) {
    LETTERS("letters"),
    NUMBERS("numbers");

    /** Die zwei Beschriftungen der Führerstände. */
    fun labels(): Pair<String, String> = when (this) {
        LETTERS -> "A" to "B"
        NUMBERS -> "1" to "2"
    }

    companion object {
        /**
         * A null or unknown slug yields LETTERS, the same as the field default.
         */
        fun from(raw: String?): PZBFuehrerstandStyle =
            entries.firstOrNull { it.slug == raw } ?: LETTERS
    }
}
