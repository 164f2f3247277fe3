/*
 * Builds all nine repositories from one Context and exposes each as a global field. The rest of
 * the app reaches its data through this single holder, so init must run before any field is read.
 * Calling init again replaces every instance.
 */
package de.miradex.app.data.repository

import android.content.Context

/**
 * Holds one instance of each repository; reading a field before init throws
 * UninitializedPropertyAccessException, because the fields are lateinit.
 */
object Repositories {
    lateinit var session: SessionRepository
    lateinit var company: CompanyRepository
    lateinit var phonebook: PhonebookRepository
    lateinit var rl100: Rl100Repository
    lateinit var strecken: StreckenkenntnisRepository
    lateinit var pzb: PZBRepository
    lateinit var stationPlans: StationPlansRepository
    lateinit var wegstrecke: WegstreckeRepository
    lateinit var update: UpdateRepository

    /**
     * Constructs the repositories one after another with the same Context. If a constructor throws
     * on the first call, every field after it stays uninitialized.
     */
    fun init(context: Context) {
        session = SessionRepository(context)
        company  = CompanyRepository(context)
        phonebook = PhonebookRepository(context)
        rl100     = Rl100Repository(context)
        strecken  = StreckenkenntnisRepository(context)
        pzb       = PZBRepository(context)
        stationPlans = StationPlansRepository(context)
        wegstrecke = WegstreckeRepository(context)
        update    = UpdateRepository(context)
    }
}
