package belvarel.vitaly.securitytestsmobilegazprom.enums

/**
 * Класс для обозначения типа заголовка
 * [FIX_HEAD] - Заголовок "Избранное"
 * [REGULAR_HEAD] - Заголовок "Все вопросы"
 * [OLD_HEAD] - Заголовок "Старые вопросы"
 * [ITEM] - Обозначение для вопроса
 */
enum class ContentEnum {
    /**
     * ContentComparator orders rows by these types, not by the order they are declared here.
     */
    REGULAR_HEAD, FIX_HEAD, OLD_HEAD, ITEM
}
