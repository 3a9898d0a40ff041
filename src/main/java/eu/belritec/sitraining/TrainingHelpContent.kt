/*
 * Holds a fixed, in-memory catalogue of help topics for the training app and offers two read-only
 * lookups over it. Each topic has an id, a label, a short description and an ordered list of
 * steps, and each step exposes a title and details that the search reads. topic resolves an id to
 * one topic and falls back to the first entry when the id is unknown. search splits a free-text
 * query into terms and returns every topic–step pair whose combined text contains all of them, in
 * catalogue order. Nothing is changed after the list is built, so the two functions can be called
 * in any order and repeated calls give the same answers.
 */
package eu.belritec.sitraining

/**
 * As a Kotlin object, this has a single instance that is initialised on first access, so the whole
 * topic list is built once and then shared by every caller of topic and search.
 */
object TrainingHelpContent {
    /**
     * The order of this list matters in two ways. The first entry, the one with id "start", is
     * what topic returns for any unknown id. Search results also follow this order, then the step
     * order inside each topic. Ids should stay unique, because topic stops at the first match and
     * a later duplicate could never be reached. The list must never be empty: topic calls first(),
     * which throws NoSuchElementException on an empty list. Every label, description and step
     * string below is also search input, matched literally. Rewording or translating a string
     * therefore changes which queries find it. The texts are Cyrillic, so a Latin-script query
     * only hits the Latin fragments they contain, such as Reader BT, BSM8-USB, IOF XML, QR or
     * Live.
     */
    val topics: List<TrainingHelpTopic> = listOf(
        TrainingHelpTopic(
            id = "start",
            label = "Начало",
            description = "Избери правилния режим на работа",
            steps = listOf(
                TrainingHelpStep(
                    "Работа само на телефона",
                    "От началния екран избери „Работи на телефона · без интернет и акаунт“. Можеш да подготвиш тренировката и да записваш резултати локално. Интернет не е задължителен за тази работа."
                ),
                TrainingHelpStep(
                    "Свързване с ResultsHub",
                    "Ако разполагаш с одобрен акаунт, използвай входа към event.resultshub.example. В локален режим можеш по-късно да свържеш акаунт от ⚙ Настройки. Синхронизацията към сайта е РЪЧНА, не автоматична."
                ),
                TrainingHelpStep(
                    "Печат без тренировка",
                    "За разпечатка на една SI карта, без класиране, избери „Свободен прочит и печат · без вход“. Това е отделен режим и не създава резултат в тренировка."
                ),
                TrainingHelpStep(
                    "Основните раздели",
                    "„Подготовка“ — тренировки, маршрути и участници. „Отчитане“ — прочити, четец и принтер. „Резултати“ — класиране и всички опити. Горе са бутоните ? Помощ, 📊 Live и ⚙ Настройки."
                )
            )
        ),
        TrainingHelpTopic(
            id = "training",
            label = "Тренировки",
            description = "Създаване, избор, приключване и възобновяване",
            steps = listOf(
                TrainingHelpStep(
                    "Създай и отвори",
                    "Подготовка → Тренировки → „+ Тренировка“. Въведи име, дата и място, натисни „Запази“, после „Отвори“ на съответната тренировка."
                ),
                TrainingHelpStep(
                    "Провери коя е активна",
                    "В „Отчитане“ и „Резултати“ името на избраната тренировка е показано горе. Използвай „Смени“, ако това не е правилната тренировка."
                ),
                TrainingHelpStep(
                    "Приключи тренировката",
                    "Подготовка → Тренировки → „Приключи“ и потвърди. Тренировката се скрива от списъка на активните и от основния Live, но резултатите остават запазени. Това е локален статус, който не се изпраща автоматично към сайта."
                ),
                TrainingHelpStep(
                    "Възобнови приключена",
                    "Подготовка → Тренировки → „Покажи приключените“ → „Възобнови“. След това натисни „Отвори“, за да работиш отново с нея."
                ),
                TrainingHelpStep(
                    "Не бъркай двата стари списъка",
                    "Основният екран и 📊 Live използват една база за избраната тренировка. Старият „Локален режим“ в ⚙ Настройки използва отделна историческа база; нейни стари тренировки не се изтриват от основния списък."
                )
            )
        ),
        TrainingHelpTopic(
            id = "courses",
            label = "Маршрути и участници",
            description = "КТ, IOF XML, SI номера и регистрация",
            steps = listOf(
                TrainingHelpStep(
                    "Добави маршрут",
                    "Отвори тренировка → Подготовка → Маршрути. Въведи име и КТ в правилния ред, например „31 42 53 51“, избери „Нормален“ и натисни „Запази“."
                ),
                TrainingHelpStep(
                    "Импорт на IOF XML",
                    "В „Маршрути“ натисни „Импорт на маршрути от IOF XML“, избери файл от OCAD, Condes или Purple Pen, прегледай маршрутите и потвърди. Импортът ги записва в избраната тренировка НА ТЕЛЕФОНА; не ги изпраща автоматично към сайта."
                ),
                TrainingHelpStep(
                    "Добави участник",
                    "Подготовка → Участници. Добави име, клуб (по желание), SI номер и маршрут. Преди първи прочит провери за дублирани SI номера и грешно зададени маршрути."
                ),
                TrainingHelpStep(
                    "Неизвестен SI номер",
                    "Ако карта не е регистрирана, не предполагай автоматично име или маршрут. От „Прочити за проверка“ прегледай данните, добави/избери участник и потвърди еднозначния маршрут."
                )
            )
        ),
        TrainingHelpTopic(
            id = "readout",
            label = "SI отчитане",
            description = "Reader BT, BSM8-USB и безопасно записване",
            steps = listOf(
                TrainingHelpStep(
                    "Свържи четеца",
                    "Отчитане → Четци и принтер. За Reader BT натисни „Търси“ и „Свържи“; за BSM8-USB използвай „Свържи“ след USB-C OTG връзка. Разреши Bluetooth/USB достъп, ако Android попита."
                ),
                TrainingHelpStep(
                    "Провери оборудването",
                    "Подготовка → Тренировки → „🧰 Проверка преди тренировка“, или ⚙ Настройки → „Проверка на оборудването“. Показва готовност на Reader BT/USB, принтер, опашка и Wi-Fi. Това НЕ замества истински тест с карта."
                ),
                TrainingHelpStep(
                    "Прочети картата",
                    "Отчитане → „Тренировка“ → „Прочит“. Провери коя тренировка е избрана и дали е включен желаният режим на запис. Прочитай SI картите една по една след FINISH; при непълен или спорен прочит използвай ръчната проверка."
                ),
                TrainingHelpStep(
                    "Провери проблемния прочит",
                    "В „Прочит“ натисни „Прочити за проверка“, ако има такива. Прегледай SI номера, START, FINISH, КТ и предложението за маршрут, преди да записваш резултат."
                ),
                TrainingHelpStep(
                    "При ново бягане",
                    "Ако участникът прави нов опит, изчисти SI картата със станция CLEAR и преминай отново START, контролите и FINISH. Самото повторно прочитане на старите данни не създава ново бягане."
                )
            )
        ),
        TrainingHelpTopic(
            id = "print",
            label = "Печат и QR",
            description = "SPORTident принтер, свободен печат и QR на бележка",
            steps = listOf(
                TrainingHelpStep(
                    "Свържи SPORTident принтера",
                    "Отчитане → Четци и принтер → „Избери принтер“. Избери сдвоеното Bluetooth устройство и изпълни „Тест на бележка“ върху реална хартия."
                ),
                TrainingHelpStep(
                    "Автоматичен и ръчен печат",
                    "В „Отчитане → Прочит“ включи „Автоматичен печат“ само ако искаш бележка след успешно отчитане. При нужда използвай „Разпечатай резултата“ ръчно; не повтаряй печата преди проверка на хартията."
                ),
                TrainingHelpStep(
                    "QR към онлайн резултатите",
                    "Отчитане → Прочит → „QR на бележката · публични резултати“. Въведи точния публичен HTTPS адрес за ТАЗИ тренировка от event.resultshub.example или resultshub.example и запази. Без въведен валиден адрес няма QR. Използвай „Тестова бележка с QR“."
                ),
                TrainingHelpStep(
                    "Ако принтерът прекъсне",
                    "Отчитане → Четци и принтер показва бележки за проверка/повторение. Първо виж дали бележката е излязла, после избери „Повтори най-старата непотвърдена бележка“, за да не печаташ дубликати."
                ),
                TrainingHelpStep(
                    "Свободен печат без тренировка",
                    "Преди вход избери „Свободен прочит и печат · без вход“. След вход — Отчитане → „Свободен печат“. Този режим не създава класиране и не изпраща резултати в ResultsHub; суровите прочити могат да се запазят в защитния журнал."
                )
            )
        ),
        TrainingHelpTopic(
            id = "live",
            label = "Live и резултати",
            description = "Избраната тренировка, класиране и всички опити",
            steps = listOf(
                TrainingHelpStep(
                    "Отвори Live",
                    "Натисни „📊 Live“ в горната лента. Този основен Live показва избраната АКТИВНА тренировка от основния екран. Данните се обновяват на всеки 3 секунди, докато екранът е отворен."
                ),
                TrainingHelpStep(
                    "Филтрирай по маршрут",
                    "В Live избери конкретен маршрут, за да видиш класирането му. За пълния списък и редакция използвай „Резултати → Класиране“ или „Всички опити“."
                ),
                TrainingHelpStep(
                    "Няма активна тренировка?",
                    "Отвори Подготовка → Тренировки, избери „Отвори“ върху активна тренировка. Приключените не се показват в основния Live; за повторно използване първо натисни „Възобнови“."
                ),
                TrainingHelpStep(
                    "Live не е сайтът",
                    "Основният Live използва локалните резултати от телефона. Сам по себе си НЕ публикува в event.resultshub.example. За прехвърляне към сайта използвай ръчна синхронизация от ⚙ Настройки."
                )
            )
        ),
        TrainingHelpTopic(
            id = "team",
            label = "Няколко телефона",
            description = "QR сесия, Wi-Fi и проверки на получените прочити",
            steps = listOf(
                TrainingHelpStep(
                    "Водещ телефон",
                    "На водещия отвори ⚙ Настройки → „Отвори екипен режим · QR и Wi-Fi“. Създай сесия, покажи QR кода и включи приемането по Wi-Fi. Всички телефони трябва да са в обща доверена локална мрежа."
                ),
                TrainingHelpStep(
                    "Втори/трети телефон",
                    "От „Екипна тренировка“ избери „Сканирай QR за присъединяване“, сканирай кода и провери резултата от Wi-Fi теста. Самото наличие на Wi-Fi не доказва, че телефоните са свързани помежду си."
                ),
                TrainingHelpStep(
                    "Споделяне и прочити",
                    "Провери коя тренировка е избрана за приемане, прехвърли маршрутите и участниците и следи чакащите SI прочити. При прекъсване данните остават на изпращащия телефон и се предават повторно след възстановяване на връзката."
                ),
                TrainingHelpStep(
                    "Внимавай с отделната база",
                    "Екипният режим използва отделна локална база. Получен по Wi-Fi прочит НЕ означава автоматично публикуван облачен резултат. Ползвай контролираното съпоставяне и ръчния преглед; не изпращай непроверени данни към сайта."
                )
            )
        ),
        TrainingHelpTopic(
            id = "backup",
            label = "Архив и сайт",
            description = "Защитен журнал, пълно копие и ръчна синхронизация",
            steps = listOf(
                TrainingHelpStep(
                    "Направи пълен архив",
                    "⚙ Настройки → „Пълен архив на телефона (.json)“. Запази файла извън телефона, особено преди обновяване или изтриване. Не деинсталирай приложението, ако има незапазени данни."
                ),
                TrainingHelpStep(
                    "Архив на суровите SI прочити",
                    "⚙ Настройки → „Изнеси всички прочити и Bluetooth журнал (.json)“. Това е отделен защитен журнал и не е равнозначен на пълно възстановяване на класирането."
                ),
                TrainingHelpStep(
                    "Възстановяване от архив",
                    "⚙ Настройки предлага възстановяване на защитни прочити и на пълен архив. Прочети предупреждението и запази нов архив предварително. При несъвпадащи локални тренировки или облачен кеш импортът може да бъде отказан, за да не се презапишат данни."
                ),
                TrainingHelpStep(
                    "Ръчна синхронизация със сайта",
                    "В ⚙ Настройки, след свързване с акаунта, провери чакащите промени и натисни „Синхронизирай към сайта“. Това е изрично действие; няма автоматично изпращане. Изчакай потвърждение и провери резултатите в ResultsHub."
                ),
                TrainingHelpStep(
                    "Стари локални тренировки",
                    "Ако виждаш стара тренировка само в екипния/наследения режим, тя може да е в отделната TrainingDb. В ⚙ Настройки → „Разширено · стари локални данни“ има достъп до този модул. Изтривай окончателно само след външен JSON архив и потвърждение."
                )
            )
        ),
        TrainingHelpTopic(
            id = "score",
            label = "Scorelauf",
            description = "Свободен ред на контролите и точки",
            steps = listOf(
                TrainingHelpStep(
                    "Избери Scorelauf",
                    "Подготовка → Маршрути → „Scorelauf“. Въведи всички допустими КТ; редът на преминаване няма значение."
                ),
                TrainingHelpStep(
                    "Задай точки и лимит",
                    "По подразбиране всяка допустима КТ носи 1 точка. Можеш да въведеш например „31:10 42:20“, лимит в минути и наказание за започнатата минута закъснение."
                ),
                TrainingHelpStep(
                    "Прочети картите",
                    "След START и FINISH резултатът се проверява. Една и съща КТ носи точки само веднъж. Провери непознатите SI номера и спорните прочити преди класиране."
                ),
                TrainingHelpStep(
                    "Виж класирането",
                    "Резултати → Класиране. Класира се по точки след приложимите наказания, а времето се използва при равенство."
                )
            )
        ),
        TrainingHelpTopic(
            id = "issues",
            label = "При проблем",
            description = "Проверки без загуба на резултати",
            steps = listOf(
                TrainingHelpStep(
                    "Reader BT не се свързва",
                    "Провери Bluetooth разрешенията и режима на четеца. Отчитане → Четци и принтер → „Търси“ / „Свържи“. Ако връзката е прекъсната, разкачи и свържи отново; направи тест с SI карта."
                ),
                TrainingHelpStep(
                    "BSM8-USB не чете",
                    "Провери USB-C OTG кабела, USB разрешението и режима на станцията. Отчитане → Четци и принтер → BSM8-USB → „Свържи“. Не бъркай проблем с връзката с грешка в КТ."
                ),
                TrainingHelpStep(
                    "Има прочит, но няма резултат",
                    "Провери активната тренировка, присвоения SI номер и маршрут, START/FINISH и „Прочити за проверка“. Суровите прочити могат да останат в защитния журнал, дори когато резултатът не е одобрен."
                ),
                TrainingHelpStep(
                    "Принтерът не печата",
                    "Провери Bluetooth връзката, хартията и „Автоматичен печат“. Направи „Тест на бележка“; преди повторен печат провери дали бележката вече не е излязла."
                ),
                TrainingHelpStep(
                    "Live показва друга тренировка",
                    "📊 Live използва избраната активна тренировка в основния екран. Провери „Подготовка → Тренировки“. Ако виждаш старо име в настройките на екипния режим, това е отделната наследена база."
                ),
                TrainingHelpStep(
                    "Няма интернет или Wi-Fi",
                    "Единичното локално отчитане не изисква интернет. За сайта изчакай връзка и синхронизирай ръчно. За няколко телефона провери локалната Wi-Fi връзка и опашката с непредадени прочити. Не изтривай данните на приложението."
                )
            )
        )
    )
    /**
     * The lookup is a linear scan that compares ids exactly and case-sensitively, so "Training"
     * does not find "training". A miss never produces null. For example, topic("foo") returns the
     * "start" topic, so a caller that needs to detect a miss must compare the returned id with the
     * one it asked for.
     */
    fun topic(id: String): TrainingHelpTopic =
        topics.firstOrNull { it.id == id } ?: topics.first()

    /**
     * Each result is paired with its topic so a caller can show which topic a matching step came
     * from. Matching happens per step, not per topic. The topic label and description are part of
     * every step's text, so a query that matches only a topic's label returns all of that topic's
     * steps. For example, "scorelauf" matches the label of the "score" topic and yields its four
     * steps. A topic with no matching steps contributes nothing.
     */
    fun search(query: String): List<Pair<TrainingHelpTopic, TrainingHelpStep>> {
        // Trimming first and then splitting on runs of whitespace turns "  reader   bt " into
        // ["reader", "bt"]. Without the trim, leading or trailing spaces would add empty strings.
        // The filter removes the single empty string that split returns when the trimmed query is
        // empty, so a blank query ends up with no terms at all.
        val terms = query.trim().split(Regex("\\s+")).filter { it.isNotBlank() }
        // This early return matters because all() over an empty term list is true for every step.
        // Without it, a blank or whitespace-only query would return the whole catalogue instead of
        // nothing.
        if (terms.isEmpty()) return emptyList()
        // flatMap keeps the order of the topics and then of the steps within each topic. The
        // results therefore come out in the same order as the catalogue, not ranked by how well
        // each step matches.
        return topics.flatMap { topic ->
            topic.steps
                .filter { step ->
                    val text = buildString {
                        // A new text string is built for every step on every search call. The
                        // single spaces between the parts stop a term from matching across a
                        // boundary, for example the end of the label running into the start of the
                        // description. A term can never span a space, because terms never contain
                        // whitespace.
                        append(topic.label).append(' ')
                        // The description comes between the label and the step text, so a term
                        // found only in a topic's description, such as "IOF" in the courses topic,
                        // selects every step of that topic.
                        append(topic.description).append(' ')
                        // The step title is searched together with its topic's fields. Different
                        // terms may therefore be found in different parts: one term can match the
                        // label and another the title, and the step still qualifies.
                        append(step.title).append(' ')
                        // The details are appended last with no trailing separator. They are
                        // usually the longest part, so most matches on specific wording come from
                        // here.
                        append(step.details)
                    }
                    // Terms combine with AND semantics: a step is kept only if every term appears
                    // somewhere in its combined text. The order of the terms does not matter, and
                    // repeating a term has no effect. Matching is by substring, so a prefix such
                    // as "печ" matches both "печат" and "Печат". The ignoreCase comparison handles
                    // Cyrillic and Latin letters alike. Example: the query "печат QR" matches the
                    // label "Печат и QR", so every step in the print topic is returned.
                    terms.all { text.contains(it, ignoreCase = true) }
                }.map { topic to it }
        }
    }
}
