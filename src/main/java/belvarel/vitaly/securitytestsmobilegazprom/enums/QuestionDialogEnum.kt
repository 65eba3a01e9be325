package belvarel.vitaly.securitytestsmobilegazprom.enums

import java.io.Serializable

/**
 * Класс для обозначения BottomSheetDialog с обозначением
 * [QuestionNoteDialog] - для заметок
 * [QuestionErrorDialog] - для ошибок
 * [QuestionNormalDialog] - для обычного типа
 * Добавлен Serializable для возможности перемещения между Fragment
 */
enum class QuestionDialogEnum: Serializable {
    /**
     * Chooses which bottom sheet dialog to show. The enum is Serializable so it can be passed
     * between fragments in a Bundle.
     */
    NORMAL, ERROR, NOTE
}
