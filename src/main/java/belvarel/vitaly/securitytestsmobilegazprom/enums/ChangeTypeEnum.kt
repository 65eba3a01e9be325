package belvarel.vitaly.securitytestsmobilegazprom.enums

import java.io.Serializable

/**
 * Класс для обозначения типа текущего изменяемого объекта
 * [HEAD] - Заголовок
 * [QUESTION] - Вопрос
 * [ANSWER] - Ответ
 * Добавлен Serializable для возможности перемещения между Fragment с помощью Bundle
 */
enum class ChangeTypeEnum: Serializable {
    /**
     * Passed in a Bundle, so renaming a constant breaks values that were stored under the old
     * name.
     */
    HEAD, QUESTION, ANSWER
}
