/*
 * Names each test mode and maps it to a display label, string resource ids for its current and
 * older stored-data keys, and a broadcast action name. Each property is an exhaustive when, so a
 * new constant does not compile until all four properties cover it.
 */
package belvarel.vitaly.securitytestsmobilegazprom.enums

import java.io.Serializable

import belvarel.vitaly.securitytestsmobilegazprom.R

/**
 * Перечисляемый класс для типов тестирования
 * [EXAM] - Экзамен
 * [THEME] - Тренировка по темам
 * [MARATHON] - Марафон
 * [EDUCATE] - Обучение
 * [ERROR] - Работа над ошибками
 * [TICKET] - Билет
 * [FAVORITE] - Отрепетировать экзамен
 * Добавлен Serializable для возможности перемещения между Fragment с помощью Bundle
 */
enum class TestType: Serializable {
    /**
     * NONE has no stored data or broadcast, so it gives -1 from both key properties and null from
     * enumBroadcast.
     */
    EXAM, EDUCATE, THEME, MARATHON, TICKET, FAVORITE, ERROR, NONE;

    val enumTag: String get() {
        return when (this) {
            EXAM -> "Экзамен"
            EDUCATE -> "Обучение"
            THEME -> "Темы"
            MARATHON -> "Марафон"
            TICKET -> "Билеты"
            FAVORITE -> "Избранное"
            ERROR -> "Работа над ошибками"
            NONE -> "Тест"
        }
    }

    /**
     * Returns -1 only for NONE, so a caller must check for -1 before resolving the id.
     */
    val enumJson: Int get() {
        return when (this) {
            EXAM -> R.string.JSON_EXAM_PREF
            EDUCATE -> R.string.JSON_EDUCATE_REMASTER_PREF
            THEME -> R.string.JSON_THEME_REMASTER_PREF
            MARATHON -> R.string.JSON_MARATHON_REMASTER_PREF
            TICKET -> R.string.JSON_TICKET_PREF
            ERROR -> R.string.JSON_ERROR_REMASTER_PREF
            FAVORITE -> R.string.JSON_FAVORITE_REMASTER_PREF
            NONE -> -1
        }
    }

    /**
     * Returns -1 for EXAM, ERROR, FAVORITE and NONE, and the same key for EDUCATE and TICKET.
     */
    val oldEnumJson: Int get() {
        return when (this) {
            EXAM -> -1
            EDUCATE -> R.string.JSON_EDUCATE_PREF
            THEME -> R.string.JSON_THEMES_PREF
            MARATHON -> R.string.JSON_MARATHON_PREF
            TICKET -> R.string.JSON_EDUCATE_PREF
            ERROR -> -1
            FAVORITE -> -1
            NONE -> -1
        }
    }

    /**
     * Only NONE gives null here.
     */
    val enumBroadcast: String? get() {
        return when (this) {
            EXAM -> "updateContentsList"
            EDUCATE -> "updateEducateList"
            THEME -> "updateThemeList"
            MARATHON -> "updateMarathonList"
            TICKET -> "updateTicketList"
            ERROR -> "updateErrorList"
            FAVORITE -> "updateFavoriteList"
            NONE -> null
        }
    }
}
