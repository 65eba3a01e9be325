package belvarel.vitaly.securitytestsmobilegazprom.enums

/**
 * Перечисляемый класс для типа фильтрации в разных фрагмента в зависимости от контекста
 * [FilterEnum.TEXT] - Текстовый фильтр (Избранные, Вопросы экзамена, Файл доступа)
 * [FilterEnum.THEME] - Фильтр тем (Бланки, Презентации)
 * [FilterEnum.CHANGE] - Фильтр по состоянию (Изменение вопросов)
 */
enum class FilterEnum {
    /**
     * Each value chooses how the current screen filters its list.
     */
    TEXT, THEME, CHANGE
}
