package de.miradex.app.data.repository

import android.content.Context

/**
 * Holds one instance of each repository; every getter requires init to have run first.
 */
object Repositories {
    private lateinit var session: SessionRepository
    private lateinit var company: CompanyRepository
    private lateinit var phonebook: PhonebookRepository
    private lateinit var rl100: Rl100Repository
    private lateinit var strecken: StreckenkenntnisRepository
    private lateinit var pzb: PZBRepository
    private lateinit var stationPlans: StationPlansRepository
    private lateinit var wegstrecke: WegstreckeRepository
    private lateinit var update: UpdateRepository

    /**
     * Calling a getter before init throws UninitializedPropertyAccessException, because the fields
     * are lateinit.
     */
    fun getSession(): SessionRepository = session
    fun getCompany(): CompanyRepository = company
    fun getPhonebook(): PhonebookRepository = phonebook
    fun getRl100(): Rl100Repository = rl100
    fun getStrecken(): StreckenkenntnisRepository = strecken
    fun getPzb(): PZBRepository = pzb
    fun getStationPlans(): StationPlansRepository = stationPlans
    fun getWegstrecke(): WegstreckeRepository = wegstrecke
    fun getUpdate(): UpdateRepository = update

    /**
     * Calling init again replaces every repository with a new instance built from the given
     * context.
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
