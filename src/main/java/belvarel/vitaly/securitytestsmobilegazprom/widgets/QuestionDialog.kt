/*
 * Shows one test question in an AlertDialog built by a dialog fragment: its text, its answers with
 * the correct ones highlighted, an optional theme line, an optional image, and a badge with the
 * number of stored notes. The same view switches between a question mode and a notes mode, where
 * the user can add, delete, restore, dictate and share notes. The question, a display mode and an
 * optional search text reach the fragment through the arguments that newDialog writes, and
 * onCreateDialog reads them, fills the views and wires every button. The mode flags, the undo list
 * and the note field are shared between the click handlers and onActivityResult, and outside code
 * can register listeners for added notes and for notes appearing or vanishing.
 */
package belvarel.vitaly.securitytestsmobilegazprom.widgets

import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.speech.RecognizerIntent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.widget.NestedScrollView

import java.util.Locale

import belvarel.vitaly.securitytestsmobilegazprom.R
import belvarel.vitaly.securitytestsmobilegazprom.classes.NoteClass
import belvarel.vitaly.securitytestsmobilegazprom.classes.QuestionClass
import belvarel.vitaly.securitytestsmobilegazprom.enums.QuestionDialogEnum
import belvarel.vitaly.securitytestsmobilegazprom.listeners.OnBooleanListeners
import belvarel.vitaly.securitytestsmobilegazprom.listeners.OnEmptyListener
import belvarel.vitaly.securitytestsmobilegazprom.services.deleteNotes
import belvarel.vitaly.securitytestsmobilegazprom.services.getNoteCount
import belvarel.vitaly.securitytestsmobilegazprom.services.getNotesByGuid
import belvarel.vitaly.securitytestsmobilegazprom.services.getNotesForUndo
import belvarel.vitaly.securitytestsmobilegazprom.services.getThemeById
import belvarel.vitaly.securitytestsmobilegazprom.services.getTextSizeSetting
import belvarel.vitaly.securitytestsmobilegazprom.services.replaceSearchHTML
import belvarel.vitaly.securitytestsmobilegazprom.services.saveNote
import belvarel.vitaly.securitytestsmobilegazprom.services.setFavoriteQuestion
import belvarel.vitaly.securitytestsmobilegazprom.services.setTextViewHTML

/**
 * Create instances through newDialog, because onCreateDialog force-unwraps the arguments and casts
 * them, so a fragment built without that bundle fails as soon as the dialog is created.
 */
class QuestionDialog : AppCompatDialogFragment() {

    companion object {
        /**
         * Bundle keys shared by newDialog, which writes the arguments, and onCreateDialog, which
         * reads them back.
         */
        private const val CONTENT_SEND = "CONTENT_SEND"
        private const val QUESTION_ENUM = "QUESTION_ENUM"
        private const val QUESTION_SEARCH = "QUESTION_SEARCH"
        /**
         * Request code passed to startActivityForResult for speech input, and checked in
         * onActivityResult so that other results are ignored.
         */
        private const val SPEECH_REQUEST_CODE = 101
        /**
         * The default NORMAL mode with an empty search text gives a dialog with a share star and
         * plain, unhighlighted texts.
         */
        fun newDialog(
            questionClass: QuestionClass,
            questionEnum: QuestionDialogEnum = QuestionDialogEnum.NORMAL,
            searchText: String = ""
        ): QuestionDialog {
            val bundle = Bundle()
            val dialog = QuestionDialog()
            // The dialog instance is kept across configuration changes, so the listeners set
            // through the setters survive rotation without being re-registered.
            dialog.retainInstance = true
            // putSerializable only accepts Serializable values, so QuestionClass and
            // QuestionDialogEnum must stay Serializable for this bundle to work.
            bundle.putSerializable(CONTENT_SEND, questionClass)
            bundle.putSerializable(QUESTION_ENUM, questionEnum)
            bundle.putString(QUESTION_SEARCH, searchText)
            dialog.arguments = bundle
            return dialog
        }
    }

    /**
     * Holds the notes captured just before a delete-all so that the delete button can put them
     * back; it is replaced on each delete and cleared after a restore.
     */
    private var noteClasses = mutableListOf<NoteClass>()
    /**
     * True while the notes panel is shown; the share actions then send the note text instead of
     * the question.
     */
    internal var isEditMode = false
    /**
     * True after a successful delete-all until a restore or a new note; it decides whether the
     * delete button deletes or restores.
     */
    internal var isDeleted = false
    /**
     * Assigned in onCreateDialog and written by onActivityResult when speech recognition returns
     * text.
     */
    internal var editNoteText: EditText? = null
    private var starListener: OnEmptyListener? = null
    /**
     * Fired after each press of the add button that has non-blank input, whether or not the save
     * succeeded.
     */
    internal var addListeners: OnEmptyListener? = null
    fun setOnAddNoteListeners(value: OnEmptyListener) {
        addListeners = value
    }
    /**
     * Receives true when notes come back through a restore or the first note is added, and false
     * after all notes are deleted.
     */
    private var noteListener: OnBooleanListeners? = null
    fun setOnNoteListeners(value: OnBooleanListeners) {
        noteListener = value
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = requireActivity()
        val builder = AlertDialog.Builder(activity)
        val inflater = activity.layoutInflater
        val view = inflater.inflate(R.layout.question_dialog, null)

        // All three values are read from the bundle written by newDialog; the casts fail if a
        // different type was stored under a key.
        val qc = arguments!!.getSerializable(CONTENT_SEND) as QuestionClass
        val dialogMode = arguments!!.getSerializable(QUESTION_ENUM) as QuestionDialogEnum
        // getString may return null, which the isNullOrBlank checks below treat the same as an
        // empty search.
        val searchText = arguments!!.getString(QUESTION_SEARCH)

        // ini var
        // The views are built in question mode, also after a rotation, so the mode flags start
        // there.
        isEditMode = false
        isDeleted = false
        // Local copy captured by the star click handler, which flips it only after the store
        // accepts the change.
        var isFavorite = qc.isFavorite
        val questionNameText = view.findViewById<TextView>(R.id.questionDialogName) //название вопроса
        val questionText = view.findViewById<TextView>(R.id.nameQuestionTextDialog)
        val questionSmallName = view.findViewById<TextView>(R.id.questionSmallDialogName)
        val answerLayout = view.findViewById<LinearLayout>(R.id.answerQuestionLayoutDialog)
        val topPanel = view.findViewById<RelativeLayout>(R.id.topQuestionPanelDialog)
        val topQuestionText = view.findViewById<TextView>(R.id.topQuestionTextDialog)
        val starOrShareButton = view.findViewById<ImageView>(R.id.starOrShareButton)
        val deleteButton = view.findViewById<ImageView>(R.id.deleteImageButton)
        val backButton = view.findViewById<ImageView>(R.id.backImageButton)
        val noteText = view.findViewById<TextView>(R.id.noteTextView)
        val noteImagePanel = view.findViewById<RelativeLayout>(R.id.noteImagePanel)
        val noteTextPanel = view.findViewById<ScrollView>(R.id.noteTextPanel)
        val noteButton = view.findViewById<ImageView>(R.id.noteImageButton)
        val noteCountText = view.findViewById<TextView>(R.id.numberTextView)
        val noteAddPanel = view.findViewById<RelativeLayout>(R.id.noteAddPanel)
        val addButton = view.findViewById<ImageButton>(R.id.addViewBtn)
        val speechButton = view.findViewById<ImageButton>(R.id.btn_speak)
        val questionImage = view.findViewById<ImageView>(R.id.picQuestion)
        editNoteText = view.findViewById<EditText>(R.id.addTextView)
        val nestedPanel = view.findViewById<NestedScrollView>(R.id.nestedPanel)
        val nothingPanel = view.findViewById<ScrollView>(R.id.nothingPanelQuestion)

        // One size setting is applied to the question text and to every answer view, so they scale
        // together.
        val textSizeSetting = getTextSizeSetting(requireContext())
        // /ini var

        // enable/disable/show/hide views
        // name question
        val numText =
            if (qc.num == 0 || dialogMode == QuestionDialogEnum.ERROR) "" else String.format(
                " № %s",
                qc.num
            )
        // With num 7 in a non-ERROR mode numText is " № 7" and the header reads "Вопрос № 7"; with
        // num 0 or in ERROR mode it is just "Вопрос".
        val headText = "Вопрос$numText"
        questionNameText.text = headText
        // change name
        if (qc.isChange) {
            // Questions flagged isChange get a subtitle saying they were changed, and the notes
            // mode reuses the same subtitle view for the header.
            questionSmallName.visibility = View.VISIBLE
            questionSmallName.text = "Вопрос изменён"
        } else {
            questionSmallName.visibility = View.GONE
        }
        questionText.textSize = textSizeSetting
        // With a search text, the name is passed through replaceSearchHTML and set with
        // setTextViewHTML instead of as plain text.
        if (searchText.isNullOrBlank()) questionText.text = qc.name
        else questionText.setTextViewHTML(searchText.replaceSearchHTML(qc.name))

        //add answers and colors
        answerLayout.removeAllViews()
        // Answer views are created in code, one per answer, after the layout is emptied so that
        // only this question's answers remain.
        for (ac in qc.answers) {
            val answerView = TextView(requireContext())
            // The answer colour is copied from the question text so that the answers follow the
            // same theme colour.
            answerView.setTextColor(questionText.currentTextColor)
            answerView.typeface = ResourcesCompat.getFont(requireContext(), R.font.roboto)
            answerView.textSize = textSizeSetting
            // Only correct answers get the trueColor background, which is how the dialog reveals
            // the right answer.
            answerView.background = if (ac.isTrue) {
                ContextCompat.getDrawable(requireContext(), R.color.trueColor)
            } else {
                ContextCompat.getDrawable(requireContext(), R.color.transparentColor)
            }
            val scale = requireContext().resources.displayMetrics.density
            // Converts 16 dp to pixels, and adding 0.5 rounds to the nearest value: density 2.0
            // gives 32.5, stored as 32, and density 1.5 gives 24.5, stored as 24.
            val dpAsPixels = (16 * scale + 0.5f).toInt()
            answerView.setPadding(dpAsPixels, dpAsPixels, dpAsPixels, dpAsPixels)
            // Each answer reads like "2. text", and with a search text only the answer name goes
            // through the highlighting, not the number.
            if (searchText.isNullOrBlank()) answerView.text = "${ac.num}. ${ac.name}"
            else answerView.setTextViewHTML("${ac.num}. ${searchText.replaceSearchHTML(ac.name)}")
            answerLayout.addView(answerView)
        }
        // theme
        if (qc.themeId != 0) {
            // A themeId of 0 means there is no theme, and the top panel stays hidden.
            topQuestionText.text = getThemeById(requireContext(), qc.themeId).name
            topPanel.visibility = View.VISIBLE
        } else topPanel.visibility = View.GONE
        // favorites / share
        if (dialogMode == QuestionDialogEnum.NOTE) {
            // In NOTE mode the top button toggles the favorite state and shows the matching star;
            // in every other mode it is a share button.
            if (isFavorite) {
                starOrShareButton.setImageDrawable(
                    ResourcesCompat.getDrawable(
                        requireContext().resources,
                        R.drawable.svg_favorite,
                        null
                    )
                )
            } else {
                starOrShareButton.setImageDrawable(
                    ResourcesCompat.getDrawable(
                        requireContext().resources,
                        R.drawable.svg_unfavorite,
                        null
                    )
                )
            }
        } else {
            starOrShareButton.setImageDrawable(
                ResourcesCompat.getDrawable(
                    requireContext().resources,
                    R.drawable.svg_share,
                    null
                )
            )
        }
        //add image
        if (qc.data != null) {
            // The image is loaded from the bundled assets as "img/<data>.png"; use closes the
            // stream after decoding, and AssetManager.open throws an IOException if the file is
            // not there.
            val assetManager = requireContext().assets
            val imageStream = assetManager.open("img/" + qc.data + ".png")
            val bitmap = imageStream.use { BitmapFactory.decodeStream(it) }
            questionImage.setImageBitmap(bitmap)
            questionImage.visibility = View.VISIBLE
        } else questionImage.visibility = View.GONE

        // make/set text number of labels
        setNoteCount(qc, noteCountText)
        // /enable/disable/show/hide views

        starOrShareButton.setOnClickListener {
            // The inverted state is written to storage first; the icon, the toast, the local flag
            // and qc change only if setFavoriteQuestion reports success.
            if (dialogMode == QuestionDialogEnum.NOTE) {// generate event of add or remove from favorite
                if (setFavoriteQuestion(
                        !isFavorite,
                        requireContext(),
                        qc.guid
                    )
                ) // add\remove favorite
                {
                    if (isFavorite) {//remove from favorites, set icon and text
                        starOrShareButton.setImageDrawable(
                            ResourcesCompat.getDrawable(
                                requireContext().resources,
                                R.drawable.svg_unfavorite,
                                null
                            )
                        )
                        Toast.makeText(
                            requireActivity(),
                            "Вопрос убран из избранного",
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {//add to favorites, set icon and text
                        starOrShareButton.setImageDrawable(
                            ResourcesCompat.getDrawable(requireContext().resources,
                                R.drawable.svg_favorite,
                                null
                            )
                        )
                        Toast.makeText(requireActivity(), "Вопрос добавлен в избранное", Toast.LENGTH_SHORT)
                            .show()
                    }
                    // The local flag and the question object are flipped together, so the next
                    // click requests the opposite state again.
                    isFavorite = !isFavorite
                    qc.isFavorite = isFavorite
                    //event
                    if (starListener != null)
                        starListener!!.onEmptyEvent()
                } else Toast.makeText(
                    requireActivity(),
                    "Возникла ошибка при сохранении",
                    Toast.LENGTH_SHORT
                ).show()
            } else {// share or report of any error
                // In notes mode with the empty panel showing there is nothing to share, so the
                // click stops here.
                if (isEditMode && nothingPanel.visibility == View.VISIBLE) {
                    Toast.makeText(requireActivity(), "Заметок нет", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                // Builds text such as "Вопрос  № 3", the question name, "[+] 1. a" and " 2. b" on
                // separate lines; correct answers get "[+]" and the others keep a leading space.
                val text = StringBuilder()
                text.append("Вопрос $numText")
                text.appendLine()
                text.append(qc.name)
                text.appendLine()
                qc.answers.forEach { ac ->
                    text.append("${if (ac.isTrue) "[+]" else ""} ${ac.num}. ${ac.name}")
                    text.appendLine()
                }

                val sharingIntent = Intent(Intent.ACTION_SEND)
                sharingIntent.type = "text/plain"
                // In notes mode the shared body is the displayed note list instead of the question
                // text.
                val shareBody = if (isEditMode) noteText.text.toString() else text.toString()
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody)
                startActivity(Intent.createChooser(sharingIntent, getString(R.string.app_name)))
            }
        }

        // Enters notes mode: question panels and the badge are hidden, the header moves into the
        // subtitle, and the add panel appears with an emptied input.
        noteButton.setOnClickListener {
            isEditMode = true
            backButton.visibility = View.VISIBLE
            noteButton.visibility = View.GONE
            starOrShareButton.visibility = View.GONE
            questionSmallName.visibility = View.VISIBLE
            noteCountText.visibility = View.GONE
            deleteButton.visibility = View.VISIBLE
            topPanel.visibility = View.GONE
            nestedPanel.visibility = View.GONE
            noteImagePanel.visibility = View.GONE
            questionSmallName.text = headText
            questionNameText.text = "Мои заметки"
            noteAddPanel.visibility = View.VISIBLE
            editNoteText?.text?.clear()
            // Passes false so that opening the notes never fires noteListener, even if exactly one
            // note exists.
            setNoteData(qc.guid, noteText, noteTextPanel, nothingPanel, false)
        } // /open notes

        // Returns to question mode and undoes each visibility change made by the note button.
        backButton.setOnClickListener {
            isEditMode = false
            backButton.visibility = View.GONE
            noteButton.visibility = View.VISIBLE
            starOrShareButton.visibility = View.VISIBLE
            if (qc.isChange) {
                questionSmallName.visibility = View.VISIBLE
                questionSmallName.text = "Вопрос изменён"
            } else questionSmallName.visibility = View.GONE
            deleteButton.visibility = View.GONE
            // The theme panel comes back only if the question has a theme, matching the first
            // setup.
            if (qc.themeId != 0) topPanel.visibility = View.VISIBLE
            nestedPanel.visibility = View.VISIBLE
            noteImagePanel.visibility = View.VISIBLE
            noteTextPanel.visibility = View.GONE
            // The badge is recounted because notes may have been added or deleted while the notes
            // panel was open.
            setNoteCount(qc, noteCountText)
            questionNameText.text = headText
            noteAddPanel.visibility = View.GONE
            editNoteText?.text?.clear()
            nothingPanel.visibility = View.GONE
            // The keyboard may still be open from typing a note, so it is hidden on the way back.
            val inputManager =
                requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputManager.hideSoftInputFromWindow(editNoteText?.windowToken, 0)
        }

        addButton.setOnClickListener {
            // Empty or whitespace-only input is ignored, and nothing is saved or fired.
            if (editNoteText == null || editNoteText!!.text.toString().isBlank()) return@setOnClickListener
            if (saveNote(
                    requireContext(),
                    editNoteText!!.text.toString().trim(),
                    qc.guid
                )
            ) {
                Toast.makeText(requireActivity(), "Новая заметка добавлена", Toast.LENGTH_SHORT)
                    .show()
            } else
                Toast.makeText(requireActivity(), "Ошибка сохранения данных", Toast.LENGTH_SHORT)
                    .show()
            // Passes true, so if the list now holds exactly one note, which is the case after
            // adding the first note, noteListener receives true.
            setNoteData(qc.guid, noteText, noteTextPanel, nothingPanel, true)
            editNoteText?.text?.clear()
            val inputManager =
                requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputManager.hideSoftInputFromWindow(editNoteText?.windowToken, 0)
            // Adding a note ends the undo option: the flag and the icon go back to delete.
            isDeleted = false
            deleteButton.setImageDrawable(
                ResourcesCompat.getDrawable(
                    requireContext().resources,
                    R.drawable.svg_delete,
                    null
                )
            )
            //event
            if (addListeners != null)
                addListeners!!.onEmptyEvent()
        }

        // Starts free-form speech recognition; any exception, for example when no activity can
        // handle the intent, ends in a toast instead of a crash.
        speechButton.setOnClickListener {
            try {
                val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                intent.putExtra(
                    RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    RecognizerIntent.LANGUAGE_MODEL_FREE_FORM
                )
                // The result comes back in onActivityResult, matched by SPEECH_REQUEST_CODE.
                startActivityForResult(intent, SPEECH_REQUEST_CODE)
            } catch (e: Exception) {
                Toast.makeText(requireActivity(), getString(R.string.speech_text), Toast.LENGTH_SHORT)
                    .show()
            }
        }

        // The same button deletes all notes or, right after a delete, restores them, depending on
        // isDeleted.
        deleteButton.setOnClickListener {
            if (isDeleted) {
                // Restoring saves each captured note again through the four-argument saveNote,
                // passing its own guid and dateAdd so that each note keeps its stored date.
                if (noteClasses.isNotEmpty()) {
                    noteClasses.forEach { nc ->
                        saveNote(
                            requireActivity().applicationContext,
                            nc.data,
                            nc.guid,
                            nc.dateAdd
                        )
                    }
                    Toast.makeText(
                        requireActivity(),
                        "Заметки восстановлены",
                        Toast.LENGTH_SHORT
                    ).show()
                    // Passes false because the listener is called just below with true.
                    setNoteData(qc.guid, noteText, noteTextPanel, nothingPanel, false)
                    isDeleted = false
                    deleteButton.setImageDrawable(
                        ResourcesCompat.getDrawable(
                            requireContext().resources,
                            R.drawable.svg_delete,
                            null
                        )
                    )
                    //event
                    if (noteClasses.isNotEmpty())
                        if (noteListener != null)
                            noteListener!!.onBooleanEvent(true)
                    // Clearing the undo list prevents a second restore from adding the same notes
                    // twice.
                    noteClasses.clear()
                }
            } else {//delete all note
                // When the empty panel is visible there are no notes to delete.
                if (nothingPanel.visibility == View.VISIBLE) {
                    Toast.makeText(requireActivity(), "Заметок нет", Toast.LENGTH_SHORT).show()
                } else {
                    noteClasses.clear()
                    // The notes are captured before deleteNotes runs, otherwise nothing would
                    // remain to restore; if the delete fails, isDeleted stays false and the button
                    // keeps its delete role.
                    noteClasses =
                        getNotesForUndo(requireContext(), qc.guid)
                    if (deleteNotes(requireActivity().applicationContext, qc.guid)) {
                        Toast.makeText(requireActivity(), "Заметки удалены", Toast.LENGTH_SHORT)
                            .show()
                        // After a successful delete the empty panel is shown at once, and the icon
                        // switches to undo so the next press restores the notes.
                        isDeleted = true
                        noteTextPanel.visibility = View.GONE
                        nothingPanel.visibility = View.VISIBLE
                        deleteButton.setImageDrawable(
                            ResourcesCompat.getDrawable(
                                requireContext().resources,
                                R.drawable.svg_undo,
                                null
                            )
                        )
                        //event
                        if (noteListener != null)
                            noteListener!!.onBooleanEvent(false)
                    } else Toast.makeText(
                        requireActivity(),
                        "Ошибка удаления данных",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
        // /buttons

        builder.setView(view)
        // Compared with widthPixels, so this limit is in raw pixels: a screen under 500 pixels
        // wide gets the shorter "Ок" label instead of "Закрыть".
        val minWidth = 500
        //set window button
        //hide/show button
        val displayMetrics = requireContext().resources.displayMetrics
        if (displayMetrics.widthPixels < minWidth)
            builder.setPositiveButton(
                "Ок",
                null
            )
        else
            builder.setPositiveButton(
                "Закрыть",
                null
            )
        // The neutral button shares in NOTE mode and sends an error report in the other modes, the
        // reverse of the top button's share role.
        if (dialogMode == QuestionDialogEnum.NOTE)
            builder.setNeutralButton(
                "Поделиться",
                null
            )
        else
            builder.setNeutralButton(
                "Сообщить об ошибке",
                null
            )
        //set/show window
        val dialog = builder.create()
        // The buttons exist only once the dialog is shown; giving the neutral button its own click
        // listener here replaces the AlertDialog handler, which would otherwise close the dialog
        // after the action.
        dialog.setOnShowListener {
            val neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL)
            neutralButton.setOnClickListener {
                // неутральная кнопка
                if (dialogMode == QuestionDialogEnum.NOTE) {
                    // Same guard as on the top button: sharing from an empty notes panel is
                    // refused.
                    if (isEditMode && nothingPanel.visibility == View.VISIBLE) {
                        Toast.makeText(requireActivity(), "Заметок нет", Toast.LENGTH_SHORT).show()
                        return@setOnClickListener
                    }
                    //share
                    val text = StringBuilder()
                    text.append("Вопрос $numText")
                    text.appendLine()
                    text.append(qc.name)
                    text.appendLine()
                    qc.answers.forEach { ac ->
                        text.append("${if (ac.isTrue) "[+]" else ""} ${ac.num}. ${ac.name}")
                        text.appendLine()
                    }

                    val sharingIntent = Intent(Intent.ACTION_SEND)
                    sharingIntent.type = "text/plain"
                    val shareBody = if (isEditMode) noteText.text.toString() else text.toString()
                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody)
                    startActivity(
                        Intent.createChooser(
                            sharingIntent,
                            getString(R.string.app_name)
                        )
                    )
                } else {
                    // Questions changed by the user are not reported, because the report would not
                    // match the stored question.
                    if (qc.isChange) {
                        Toast.makeText(
                            requireActivity(),
                            "Вопрос изменён пользователем",
                            Toast.LENGTH_SHORT
                        ).show()
                        return@setOnClickListener
                    }
                    // The message/rfc822 type offers email apps; the address comes from resources,
                    // and the subject carries the app name and the question guid so that the
                    // report names the exact question.
                    val intent = Intent(Intent.ACTION_SEND)
                    intent.type = "message/rfc822"
                    intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(getString(R.string.email_text)))
                    val subject = String.format(
                        Locale.getDefault(),
                        "Ошибка, " + getString(R.string.app_name) + " 2.2, вопрос " + qc.guid
                    )
                    intent.putExtra(Intent.EXTRA_SUBJECT, subject)
                    intent.putExtra(Intent.EXTRA_TEXT, "")
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    try {
                        startActivity(Intent.createChooser(intent, "Отправить email..."))
                    } catch (ex: ActivityNotFoundException) {
                        Toast.makeText(
                            requireActivity(),
                            "Не удалось отправить email",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
        }

        return dialog
    }

    /**
     * Reloads the notes for guid and shows them as lines like "• text", each followed by a blank
     * line, or shows the empty panel when none exist; generateEvent lets the add path report the
     * first note.
     */
    internal fun setNoteData(
        guid: String,
        noteData: TextView,
        notePanel: ScrollView,
        nothingScroll: ScrollView,
        generateEvent: Boolean
    ) {
        val text = StringBuilder()
        val notes = getNotesByGuid(requireContext(), guid)
        if (notes.isNotEmpty()) {
            notes.forEach { n ->
                text.append("• $n")
                text.appendLine()
                text.appendLine()
            }
            noteData.text = text.toString()
            noteData.textSize = getTextSizeSetting(requireContext())
            notePanel.visibility = View.VISIBLE
            nothingScroll.visibility = View.GONE
        } else {
            notePanel.visibility = View.GONE
            nothingScroll.visibility = View.VISIBLE
        }
        //event
        if (notes.size == 1 && generateEvent){
            // Fires only when exactly one note exists, meaning the list just went from none to one
            // after an add; with two or more notes nothing is sent.
            if (noteListener != null)
                noteListener!!.onBooleanEvent(true)
        }
    }

    /**
     * Shows the stored note count on the badge: 0 hides it, 1 to 9 are shown as is, and 12 shows
     * "9+".
     */
    private fun setNoteCount(questionClass: QuestionClass, noteCountText: TextView) {
        val noteCount = getNoteCount(requireContext(), questionClass.guid)
        if (noteCount > 0) {
            noteCountText.visibility = View.VISIBLE
            if (noteCount > 9) noteCountText.text = "9+"
            else noteCountText.text = noteCount.toString()

        } else noteCountText.visibility = View.GONE
    }

    /**
     * A null data makes the force-unwrap throw, and an empty result list fails at index 0; both
     * end in the speech error toast, while a null list clears the field.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Put the recognized speech into the note field
        if (requestCode == SPEECH_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            try {
                val result =
                    data!!.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
                val speak: String? = if (result == null) "" else result[0]
                // The first recognition result replaces whatever was already typed in the note
                // field.
                if (speak != null) editNoteText?.setText(speak)
            } catch (e: Exception) {
                Toast.makeText(requireActivity(), getString(R.string.speech_error), Toast.LENGTH_SHORT).show()
            }
        }
        // The call is passed on so that the base class can still handle results for other request
        // codes.
        super.onActivityResult(requestCode, resultCode, data)
    }
}
