/*
 * Checks the password rules one at a time, so each rule can be reported separately.
 */
package de.miradex.app.util

/** Passwort-Regeln: mind. 8 Zeichen, eine Ziffer, ein Sonderzeichen. */
object PasswordValidator {
    const val MIN_LENGTH = 8

    fun hasMinLength(pw: String) = pw.length >= MIN_LENGTH
    fun hasDigit(pw: String) = pw.any { it.isDigit() }
    /**
     * Any character that is neither a letter nor a digit counts as special, including a space, so
     * "abcdefg1 " passes.
     */
    fun hasSpecial(pw: String) = pw.any { !it.isLetterOrDigit() }

    fun isValid(pw: String) = hasMinLength(pw) && hasDigit(pw) && hasSpecial(pw)
}
