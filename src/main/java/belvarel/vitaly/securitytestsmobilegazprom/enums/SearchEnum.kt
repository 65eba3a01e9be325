package belvarel.vitaly.securitytestsmobilegazprom.enums

/**
 * Перечисляемый класс для типов поиска для разных ArrayList
 * [QUESTION] - Обычный вопрос
 * [ANSWER] - Ответ или часть вопроса
 * [NONE] - Просто, когда нет элементов
 */
enum class SearchEnum {
    /**
     * NONE is used when a list has no elements.
     */
    QUESTION, ANSWER, NONE
}
