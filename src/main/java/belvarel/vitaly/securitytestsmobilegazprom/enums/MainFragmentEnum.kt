package belvarel.vitaly.securitytestsmobilegazprom.enums

/**
 * Перечисляемый класс для обозначения типов фрагмента в главном окошке
 * [HOME] - Главный экран и все его вспомогательные фрагменты
 * [DOCS] - Доступ к файлу
 * [STATISTIC] - Посмотреть статистику
 * [LIKE] - Режим изменения вопросов
 * [enumTag] - Свойство возвращает для каждого типа тег фрагмента
 */
enum class MainFragmentEnum {
    /**
     * Each tag must stay unique, because the tag tells one screen's fragment apart from another's.
     */
    HOME, DOCS, STATISTIC, LIKE;

    /**
     * The when is exhaustive, so a new constant needs its own tag here.
     */
    val enumTag: String get() {
        return when (this) {
            DOCS -> "DOCS_TAG"
            HOME -> "HOME_TAG"
            LIKE -> "LIKE_TAG"
            STATISTIC -> "STATISTIC_TAG"
        }
    }
}
