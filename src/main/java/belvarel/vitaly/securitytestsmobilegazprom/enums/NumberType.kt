package belvarel.vitaly.securitytestsmobilegazprom.enums

/**
 * Класс для обозначения в настройках в каком типе что-то изменяется
 * [TIMER] - Сколько минут таймер осталось или прошло
 * [MARATHON]- Какой вопрос стоит по счету в Марафоне
 * [QUESTION] - Номер вопроса в тестировании
 * [ERROR] - Обязательно должен присутствовать
 */
enum class NumberType {
    /**
     * Kinds of number that a setting changes.
     */
    TIMER,
    MARATHON,
    QUESTION,
    /**
     * ERROR is kept in the enum even though its comment gives no use for it.
     */
    ERROR
}
