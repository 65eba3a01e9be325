/*
 * Edits the text of either a question or an answer option, using the ChangeClass stored in the
 * fragment arguments by newDialog. The header and the prefilled text come from that object. On
 * Save the input is checked: blank or unchanged text shows a toast and keeps the dialog open.
 * Otherwise the question is saved by guid or the answer by id. On success the matching listener is
 * told the id and the new text. The dialog then closes whether the save worked or failed.
 */
package belvarel.vitaly.securitytestsmobilegazprom.widgets

import android.app.Dialog
import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import belvarel.vitaly.securitytestsmobilegazprom.R
import belvarel.vitaly.securitytestsmobilegazprom.classes.ChangeClass
import belvarel.vitaly.securitytestsmobilegazprom.enums.ChangeTypeEnum
import belvarel.vitaly.securitytestsmobilegazprom.listeners.OnIdTextListener
import belvarel.vitaly.securitytestsmobilegazprom.services.updateAnswerText
import belvarel.vitaly.securitytestsmobilegazprom.services.updateQuestionText

class ChangeQuestionDialog :
    AppCompatDialogFragment() {
    /**
     * Only the listener for the current changeType is called; if it is null, the text is still
     * saved but nobody is notified.
     */
    private var questionChangeListener: OnIdTextListener? = null
    private var answerChangeListener: OnIdTextListener? = null

    fun setOnQuestionChangeListeners(value: OnIdTextListener) {
        questionChangeListener = value
    }

    fun setOnAnswerChangeListeners(value: OnIdTextListener) {
        answerChangeListener = value
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireActivity())
        val inflater = requireActivity().layoutInflater
        val view = inflater.inflate(R.layout.change_dialog, null)
        // Arguments are set only by newDialog, so a dialog built with the plain constructor throws
        // here.
        val cc: ChangeClass = arguments!!.getSerializable(CONTENT_SEND) as ChangeClass

        val headText = view.findViewById<TextView>(R.id.updateHeadText)
        val inputText = view.findViewById<EditText>(R.id.changeEditText)

        // Any type other than QUESTION gets the answer header; for example, num 2 gives "Вариант
        // ответа 2".
        when (cc.changeType) {
            ChangeTypeEnum.QUESTION -> {
                headText.text = "Текст вопроса"
            }
            else -> {
                headText.text = "Вариант ответа ${cc.num}"
            }
        }
        // The original text is prefilled here and is compared with the input later on Save.
        inputText.setText(cc.name)

        builder.setView(view)

        builder.setPositiveButton("Закрыть", null)
        builder.setNeutralButton("Сохранить", null)
        val dialog = builder.create()

        // The neutral button gets its own handler so failed validation keeps the dialog open
        dialog.setOnShowListener {
            // getButton only returns the button once the dialog is shown, which is why it is
            // looked up inside the show listener.
            val button = dialog.getButton(AlertDialog.BUTTON_NEUTRAL)
            button.setOnClickListener {
                when {
                    // Checks the raw text, so input such as "   " is rejected before any trimming.
                    inputText.text.toString().isBlank() -> {
                        Toast.makeText(requireActivity(), "Текст пуст", Toast.LENGTH_SHORT).show()
                    }
                    // Only the input is trimmed; with the name "abc", the input " abc " counts as
                    // unchanged.
                    cc.name == inputText.text.toString().trim() -> {
                        Toast.makeText(
                            requireActivity(),
                            "Измените исходный текст",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    else -> {
                        // QUESTION saves by guid and ANSWER saves by id; any other type saves
                        // nothing but still reaches the dismiss below.
                        when (cc.changeType) {
                            ChangeTypeEnum.QUESTION -> {
                                val isQuestionUpdated = updateQuestionText(
                                    requireContext(),
                                    cc.guid,
                                    inputText.text.toString().trim(),
                                    cc.isChange
                                )
                                if (isQuestionUpdated) {
                                    // The listener gets cc.id even in the question branch, where
                                    // the save used guid, together with the same trimmed text that
                                    // was saved.
                                    this.questionChangeListener?.onClick(cc.id, inputText.text.toString().trim())
                                    Toast.makeText(requireActivity(), "Текст вопроса изменён", Toast.LENGTH_SHORT).show()
                                } else {
                                    Toast.makeText(requireActivity(), "Ошибка изменения данных", Toast.LENGTH_SHORT).show()
                                }
                            }
                            ChangeTypeEnum.ANSWER -> {
                                val isAnswerUpdated = updateAnswerText(
                                    requireContext(),
                                    cc.id,
                                    inputText.text.toString().trim(),
                                    cc.isChange
                                )
                                if (isAnswerUpdated) {
                                    this.answerChangeListener?.onClick(cc.id, inputText.text.toString().trim())
                                    Toast.makeText(requireActivity(), "Текст ответа изменён", Toast.LENGTH_SHORT).show()
                                } else {
                                    Toast.makeText(requireActivity(), "Ошибка изменения данных", Toast.LENGTH_SHORT).show()
                                }
                            }
                        }
                        // Runs after either outcome, so a failed save shows its error toast and
                        // the dialog still closes.
                        this.dismiss()
                    }
                }
            }
        }
        return dialog
    }

    companion object {
        private const val CONTENT_SEND = "CONTENT_SEND"

        fun newDialog(changeClass: ChangeClass): ChangeQuestionDialog {
            val args = Bundle()
            val fragment = ChangeQuestionDialog()
            // Keeps the same fragment instance across configuration changes, so listeners given
            // through the setters stay attached.
            fragment.retainInstance = true
            // The ChangeClass must be Serializable to go into the Bundle; the dialog reads it back
            // in onCreateDialog.
            args.putSerializable(CONTENT_SEND, changeClass)
            fragment.arguments = args
            return fragment
        }
    }
}
