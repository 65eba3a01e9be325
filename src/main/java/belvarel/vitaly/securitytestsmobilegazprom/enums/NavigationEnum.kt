package belvarel.vitaly.securitytestsmobilegazprom.enums

/**
 * Класс для обозначения типа элемента навигации
 * [HEAD] - Если вопрос имеет заголовок
 * [REGULAR] - Если вопрос не имеет заголовок
 * [LINE] - Проведена черта
 */
enum class NavigationEnum {
    /**
     * Types of rows in the navigation list.
     */
    HEAD, REGULAR, LINE
}
