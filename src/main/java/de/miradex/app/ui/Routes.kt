/*
 * Holds the navigation route strings used as destinations. verify and pzbDetail build
 * parameterised routes by appending a value to a prefix that ends in a slash.
 */
package de.miradex.app.ui

/** Navigationsziele. */
object Routes {
    const val AUTH_CHOICE = "auth"
    const val LOGIN = "auth/login"
    const val REGISTER = "auth/register"
    const val VERIFY_PREFIX = "auth/verify/"
    const val FORGOT = "auth/forgot"

    const val MAIN = "main"
    const val HOLDING = "holding"

    const val RL100 = "rl100"
    const val PZB = "pzb"
    const val PZB_TEMPLATE = "pzb/template"
    const val PZB_DETAIL_PREFIX = "pzb/detail/"
    const val WEGSTRECKE = "wegstrecke"
    const val WHEELCHOCKS = "wheelchocks"
    const val STATION_PLANS = "station_plans"
    const val PHONEBOOK = "phonebook"
    const val STRECKEN = "strecken"
    const val COMPANY = "company"
    const val ACCOUNT = "account"
    const val FAHRGAST = "fahrgast"
    const val WEISUNGEN = "weisungen"

    fun verify(email: String) = "$VERIFY_PREFIX$email"
    fun pzbDetail(id: String) = "$PZB_DETAIL_PREFIX$id"
}
