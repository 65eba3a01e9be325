package belvarel.vitaly.securitytestsmobilegazprom.enums

/**
 * Класс для типов документа
 * [DATA] - Документ
 * [LINK] - Ссылка
 * [PLAY] - Видео
 */
enum class DocEnum {
    /**
     * Declaration order gives ordinal 0, 1 and 2.
     */
    DATA, LINK, PLAY
}
