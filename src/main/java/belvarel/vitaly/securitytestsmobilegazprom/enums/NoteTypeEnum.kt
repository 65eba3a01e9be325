package belvarel.vitaly.securitytestsmobilegazprom.enums

import java.io.Serializable

/**
 * Класс для обозначения типа в заметках
 * [HEAD] - Заголовок
 * [QUESTION] - Вопрос
 * [EMPTY] - Нет заголовка
 * Добавлен Serializable для возможности перемещения между Fragment с помощью Bundle
 */
enum class NoteTypeEnum: Serializable {
    /**
     * EMPTY marks a note that has no header.
     */
    HEAD, QUESTION, EMPTY
}
