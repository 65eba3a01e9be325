package belvarel.vitaly.securitytestsmobilegazprom.enums

import java.io.Serializable

/**
 * Перечисляемый класс для файлов помощи
 * [EXAM] - Помощь начала экзамена [exam_help.html]
 * [TEST] - Помощь начала тестирования [test_help.html]
 * [QUESTION] - Помощь при первом входе в вопросы [question_help.html]
 * [FAVORITE] - Помощь при первом входе в избранное [favorite_help.html]
 * [CHANGE] - Помощь при первом входе в изменение вопросов [change_help.html]
 * [NOTE] - Помощь при первом входе в заметки [note_help.html]
 * [SEARCH] - Помощь при первом входе в поиск вопросов [search_help.html]
 * [FINISH] - Помощь при первом входе в результат теста или экзамена [finish_help.html]
 * [EDUCATE]- Помощь при первом входе в обучение [educate_help.html]
 * [MARATHON]- Помощь при первом входе в марафон [marathon_help.html]
 * [THEME]- Помощь при первом входе в темы [theme_help.html]
 * [TICKET]- Помощь при первом входе в билеты [ticket_help.html]
 * [ERROR]- Помощь при первом входе в работу над ошибками [error_help.html]
 * [enumTag] - Свойство возвращает тип выбранного файла в виде строки
 * [enumPath] - Свойство возвращает имя файла помощи с расширением
 * Добавлен Serializable для возможности перемещения между Fragment
 */
enum class HelpEnum: Serializable {
    /**
     * Every constant must be matched in both enumTag and enumPath. Because the when is
     * exhaustive, adding a constant does not compile until both are updated.
     */
    EXAM, TEST, QUESTION, FAVORITE, CHANGE, NOTE, SEARCH,
    FINISH, EDUCATE, MARATHON, THEME, TICKET, ERROR;

    val enumTag: String get() {
        return when (this) {
            EXAM -> "ЭКЗАМЕН"
            TEST -> "ТЕСТИРОВАНИЕ"
            QUESTION -> "ВОПРОСЫ"
            FAVORITE -> "ИЗБРАННОЕ"
            CHANGE -> "ИЗМЕНЕНИЕ ВОПРОСА"
            NOTE -> "МОИ ЗАМЕТКИ"
            SEARCH -> "ПОИСК"
            FINISH -> "РЕЗУЛЬТАТ"
            EDUCATE -> "ОБУЧЕНИЕ"
            MARATHON -> "МАРАФОН"
            THEME -> "ТЕМЫ"
            TICKET -> "БИЛЕТЫ"
            ERROR -> "МОИ ОШИБКИ"
        }
    }

    /**
     * Returns a file name with the .html extension and no folder, such as "exam_help.html" for
     * EXAM.
     */
    val enumPath: String get() {
        return when (this) {
            EXAM -> "exam_help.html"
            TEST -> "test_help.html"
            QUESTION -> "question_help.html"
            FAVORITE -> "favorite_help.html"
            CHANGE -> "change_help.html"
            NOTE -> "note_help.html"
            SEARCH -> "search_help.html"
            FINISH -> "finish_help.html"
            EDUCATE -> "educate_help.html"
            MARATHON -> "marathon_help.html"
            THEME -> "theme_help.html"
            TICKET -> "ticket_help.html"
            ERROR -> "error_help.html"
        }
    }
}
