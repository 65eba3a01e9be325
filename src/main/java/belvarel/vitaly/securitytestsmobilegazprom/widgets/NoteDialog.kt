/*
 * Lets the user write a new note or edit an existing one in an alert dialog, with optional
 * dictation through the system speech recognizer. newDialog stores either a note or null in the
 * arguments, and that choice drives every branch. Null means a new global note saved with
 * saveGlobalNote; a NoteClass means an edit written back by id with updateNote. After a successful
 * write, the matching listener fires, the dialog closes and a toast confirms. Blank text or a
 * failed write leaves the dialog open. Speech results arrive in onActivityResult and replace the
 * text in the field kept in noteDataField.
 */
package belvarel.vitaly.securitytestsmobilegazprom.widgets

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.speech.RecognizerIntent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import java.text.DateFormat
import java.util.Calendar
import belvarel.vitaly.securitytestsmobilegazprom.R
import belvarel.vitaly.securitytestsmobilegazprom.classes.NoteClass
import belvarel.vitaly.securitytestsmobilegazprom.listeners.OnEmptyListener
import belvarel.vitaly.securitytestsmobilegazprom.services.saveGlobalNote
import belvarel.vitaly.securitytestsmobilegazprom.services.updateNote

class NoteDialog : AppCompatDialogFragment() {
    /**
     * There are separate callbacks for adding and for updating; whichever one is null is skipped
     * after a successful write.
     */
    private var noteAddListeners: OnEmptyListener? = null
    private var noteUpdateListeners: OnEmptyListener? = null

    fun setOnNoteUpdateListeners(onNoteUpdateListener: OnEmptyListener) {
        this.noteUpdateListeners = onNoteUpdateListener
    }

    fun setOnNoteAddListeners(onNoteAddListener: OnEmptyListener) {
        this.noteAddListeners = onNoteAddListener
    }

    /**
     * Keeps the EditText from onCreateDialog so that onActivityResult, which runs outside that
     * scope, can put recognized speech into it.
     */
    private var noteDataField: EditText? = null

    companion object {
        private const val CONTENT_SEND = "CONTENT_SEND"
        /**
         * Request code that onActivityResult matches to pick out the recognizer's reply.
         */
        private const val SPEECH_REQUEST_CODE = 101
        fun newDialog(
            contentSend: NoteClass?
        ): NoteDialog {
            val args = Bundle()
            val fd = NoteDialog()
            fd.retainInstance = true
            args.putSerializable(CONTENT_SEND, contentSend)
            fd.arguments = args
            return fd
        }

    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog: AlertDialog
        val inflater = requireActivity().layoutInflater
        val dialogView = inflater.inflate(R.layout.note_dialog, null)
        // Null here selects add mode; any other value is cast to NoteClass below, and newDialog's
        // parameter type is what keeps those casts from failing.
        val contentSend = arguments!!.getSerializable(CONTENT_SEND)
        val head = dialogView.findViewById<TextView>(R.id.noteAddHead)
        val name = dialogView.findViewById<TextView>(R.id.noteAddName)
        val data = dialogView.findViewById<EditText>(R.id.noteAddData)
        noteDataField = data
        val voiceButton = dialogView.findViewById<ImageView>(R.id.voiceAddButton)
        if (contentSend == null) {
            head.text = "Общая заметка"
        } else {
            val timeStamp = (contentSend as NoteClass).dateAdd
            head.text = DateFormat.getDateTimeInstance().format(timeStamp)
        }
        if (contentSend == null) {
            name.visibility = View.GONE
        } else {
            val content = contentSend as NoteClass?
            name.visibility = View.VISIBLE
            // A num of 0 labels the note as general; otherwise, for example, num 7 shows "Вопрос
            // 7".
            name.text =
                if (content!!.num == 0) "Общая заметка" else "Вопрос " + content.num
            data.setText(content.originalData)
        }

        voiceButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                try {
                    val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                    intent.putExtra(
                        RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                        RecognizerIntent.LANGUAGE_MODEL_FREE_FORM
                    )
                    // Launched from the fragment so the result comes back to this fragment's
                    // onActivityResult; if no activity can handle the intent, the exception is
                    // caught and a toast is shown instead.
                    startActivityForResult(intent, SPEECH_REQUEST_CODE)
                } catch (e: Exception) {
                    Toast.makeText(requireActivity(), getString(R.string.speech_text), Toast.LENGTH_SHORT).show()
                }
            }
        })

        val builder = AlertDialog.Builder(requireActivity())
        builder.setView(dialogView)
        builder.setPositiveButton("Закрыть", null)
        if (contentSend == null)
            // The label follows the mode, adding for a new note and saving for an edit; the null
            // listener is replaced in onShow below.
            builder.setNeutralButton("Добавить", null)
        else builder.setNeutralButton("Сохранить", null)
        dialog = builder.create()
        // The neutral button handler is replaced after showing so that an empty note keeps the dialog open
        dialog.setOnShowListener(object : DialogInterface.OnShowListener {
            override fun onShow(dialogInterface: DialogInterface?) {
                val dialogButton = dialog.getButton(
                    AlertDialog.BUTTON_NEUTRAL
                )
                dialogButton.setOnClickListener(object :
                    View.OnClickListener {
                    override fun onClick(view: View?) {
                        // isBlank rejects whitespace-only input such as three spaces, while the
                        // saved text is trimmed, so "  hi " is stored as "hi".
                        if (data.text.toString().isBlank()) {
                            Toast.makeText(
                                requireActivity(),
                                "Текст заметки пуст", Toast.LENGTH_SHORT
                            ).show()
                        } else {
                            // The current time is sent as the date in both modes, so an edit also
                            // passes a new time rather than the note's original dateAdd.
                            val dateAdd = Calendar.getInstance().time
                            val dataText = data.text.toString().trim()
                            if (contentSend == null) {

                                val isSaved = saveGlobalNote(
                                    requireActivity().applicationContext,
                                    dataText,
                                    dateAdd
                                )
                                if (isSaved) {
                                    // On success the add listener fires and then the dialog
                                    // closes; on failure the dialog stays open with the typed text
                                    // intact.
                                    noteAddListeners?.onEmptyEvent()
                                    dismiss()
                                    Toast.makeText(
                                        requireActivity(),
                                        "Заметка добавлена",
                                        Toast.LENGTH_SHORT
                                    ).show()
                                } else {
                                    Toast.makeText(
                                        requireActivity(),
                                        "Ошибка сохранения заметки!",
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }
                            } else {
                                val isUpdated = updateNote(
                                    requireActivity().applicationContext,
                                    (contentSend as NoteClass).id,
                                    dataText, dateAdd
                                )
                                if (isUpdated) {
                                    noteUpdateListeners?.onEmptyEvent()
                                    dismiss()
                                    Toast.makeText(
                                        requireActivity(),
                                        "Заметка обновлена",
                                        Toast.LENGTH_SHORT
                                    ).show()
                                } else {
                                    Toast.makeText(
                                        requireActivity(),
                                        "Ошибка сохранения заметки!",
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }
                            }
                        }
                    }
                })
            }
        })
        return dialog
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only a recognizer reply with RESULT_OK is handled here; every result still reaches super
        // afterwards.
        if (requestCode == SPEECH_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            try {
                val dataContent = data!!.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
                // The first entry is the recognizer's top match. A missing list yields an empty
                // string, which clears the field. An empty list or a null Intent throws, and the
                // catch below reports it as a speech error.
                val spokenText =
                    if (dataContent == null) "" else dataContent[0]
                spokenText?.run {
                    noteDataField?.setText(spokenText)
                }
            } catch (e: Exception) {
                Toast.makeText(requireActivity(), getString(R.string.speech_error), Toast.LENGTH_SHORT).show()
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

}
