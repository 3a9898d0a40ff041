/*
 * Decides which screen features are active from the current section, the page index within that
 * section and overlay flags. The section constants index sections and titles. Page arguments are
 * positions in the matching page lists.
 */
package eu.belritec.sitraining

object TrainingNavigation {
    const val PREPARATION = 0
    const val READOUT = 1
    const val RESULTS = 2

    val sections = listOf("Подготовка", "Отчитане", "Резултати")
    val titles = listOf("Предварителна подготовка", "Тренировка и отчитане", "Резултати")
    val preparationPages = listOf("Тренировки", "Маршрути", "Участници")
    val readoutPages = listOf("Прочит", "Четци и принтер")
    val resultPages = listOf("Класиране", "Всички опити")

    /**
     * Readout runs only on the first readout page and only while settings are closed.
     */
    fun readoutActive(section: Int, readoutPage: Int, settings: Boolean): Boolean =
        !settings && section == READOUT && readoutPage == 0

    /**
     * Registration corresponds to the third entry of preparationPages.
     */
    fun registrationActive(section: Int, preparationPage: Int, settings: Boolean): Boolean =
        !settings && section == PREPARATION && preparationPage == 2

    fun menuBlocksReadout(settings: Boolean, help: Boolean, live: Boolean): Boolean =
        settings || help || live

    fun freePrintActive(
        section: Int,
        readoutPage: Int,
        settings: Boolean,
        freeMode: Boolean
    ): Boolean = freeMode && readoutActive(section, readoutPage, settings)

    /**
     * This can never be true together with freePrintActive, because one needs freeMode and the
     * other needs it off.
     */
    fun resultReadoutActive(
        section: Int,
        readoutPage: Int,
        settings: Boolean,
        freeMode: Boolean,
        signedIn: Boolean
    ): Boolean = signedIn && !freeMode && readoutActive(section, readoutPage, settings)
}
