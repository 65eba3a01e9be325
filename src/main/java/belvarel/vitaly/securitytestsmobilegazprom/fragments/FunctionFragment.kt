/*
 * Builds a settings screen from the fragment_function layout. Each switch and panel reads its
 * stored value through the shared-preference helpers when the view is created, and writes the new
 * value back when the user changes it. Boolean options toggle directly and confirm with a toast.
 * Numeric options open either a NumberChooseDialog or an AlertDialog list, store the choice and
 * mirror it in the matching label. Some numeric settings are linked: the question count can reset
 * the allowed error count, and a new ticket size clears ticket statistics and saved ticket test
 * state.
 */
package belvarel.vitaly.securitytestsmobilegazprom.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import belvarel.vitaly.securitytestsmobilegazprom.R
import belvarel.vitaly.securitytestsmobilegazprom.enums.NumberType
import belvarel.vitaly.securitytestsmobilegazprom.enums.TestType
import belvarel.vitaly.securitytestsmobilegazprom.listeners.OnIntListener
import belvarel.vitaly.securitytestsmobilegazprom.services.deleteAllTicketStatistic
import belvarel.vitaly.securitytestsmobilegazprom.services.getErrorTextByNumber
import belvarel.vitaly.securitytestsmobilegazprom.services.getQuestionTextByNumber
import belvarel.vitaly.securitytestsmobilegazprom.services.getSharedPrefBoolean
import belvarel.vitaly.securitytestsmobilegazprom.services.getSharedPrefBooleanInvertDefault
import belvarel.vitaly.securitytestsmobilegazprom.services.getSharedPrefInt
import belvarel.vitaly.securitytestsmobilegazprom.services.resaveErrorSet
import belvarel.vitaly.securitytestsmobilegazprom.services.saveTestStateNull
import belvarel.vitaly.securitytestsmobilegazprom.services.setSharedPrefBoolean
import belvarel.vitaly.securitytestsmobilegazprom.services.setSharedPrefInt
import belvarel.vitaly.securitytestsmobilegazprom.services.settingsActivityReference
import belvarel.vitaly.securitytestsmobilegazprom.widgets.NumberChooseDialog

/**
 * All wiring happens in onCreateView, so every listener closes over the local views and over the
 * shared pref and currentSharedInt variables declared there.
 */
class FunctionFragment : Fragment() {

    /**
     * Holds only the most recently created list AlertDialog (percent, error set size or ticket
     * size), and each new click replaces the reference; onDestroy dismisses whichever is held,
     * while NumberChooseDialog instances are never stored here.
     */
    internal var dialog: AlertDialog? = null

    /**
     * Set in onAttach and cleared in onDetach, so it is non-null only while the fragment is
     * attached.
     */
    private var privateContext: Context? = null

    /**
     * Resolves a Context in order: the attached context, then the host activity's application
     * context, then the application context of settingsActivityReference; if all of these are
     * unavailable, the !! throws a NullPointerException.
     */
    internal val fragmentContext: Context
        get() = privateContext ?: activity?.applicationContext
        ?: settingsActivityReference!!.applicationContext

    /**
     * Prefers the host activity and otherwise falls back to settingsActivityReference, throwing
     * through !! when that is null; its supportFragmentManager is used to show every
     * NumberChooseDialog.
     */
    internal val fragmentActivity: FragmentActivity
        get() = activity ?: settingsActivityReference!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        // Inflated with attachToRoot false, because the fragment framework adds the returned view
        // to the container itself.
        val view = inflater.inflate(R.layout.fragment_function, container, false)
        //Find views
        val oldCategorySwitch = view.findViewById<SwitchCompat>(R.id.oldCategorySwitch)
        val changeQuestionSwitch = view.findViewById<SwitchCompat>(R.id.changeQuestionSwitch)
        val shuffleSwitch = view.findViewById<SwitchCompat>(R.id.shuffleSwitch)
        val autoPathSwitch = view.findViewById<SwitchCompat>(R.id.autoPathSwitch)
        val trueViewSwitch = view.findViewById<SwitchCompat>(R.id.trueViewSwitch)
        val disableChangeSwitch = view.findViewById<SwitchCompat>(R.id.disableChangeSwitch)
        val timerPanelLayout = view.findViewById<LinearLayout>(R.id.timerPanelLayout)
        val timerSettingsView = view.findViewById<TextView>(R.id.timerSettingsView)
        val percentPanelLayout = view.findViewById<LinearLayout>(R.id.percentPanelLayout)
        val percentSettingsView = view.findViewById<TextView>(R.id.percentSettingsView)
        val errorCountView = view.findViewById<TextView>(R.id.errorCountView)
        val errorCountPanel = view.findViewById<LinearLayout>(R.id.errorCountPanel)
        val changeViewErrorSwitch = view.findViewById<SwitchCompat>(R.id.changeViewErrorSwitch)
        val showErrorSwitch = view.findViewById<SwitchCompat>(R.id.showErrorSwitch)
        val questionSettingsView = view.findViewById<TextView>(R.id.questionSettingsView)
        val questionPanelLayout = view.findViewById<LinearLayout>(R.id.questionPanelLayout)
        val errorSettingsView = view.findViewById<TextView>(R.id.errorSettingsView)
        val errorPanelLayout = view.findViewById<LinearLayout>(R.id.errorPanelLayout)
        val ticketSizeLayout = view.findViewById<LinearLayout>(R.id.ticketSizeLayout)
        val ticketSettingsView = view.findViewById<TextView>(R.id.ticketSettingsView)

        // Both variables are shared by the whole method and captured by every listener below, so a
        // listener that runs later sees whatever the last assignment left; that is why each
        // listener assigns pref again before using it instead of relying on the value set just
        // above it.
        var currentSharedInt: Int
        var pref: String
        //Set listeners and states of switchers
        pref = fragmentContext.getString(R.string.OLD_CATEGORY_PREF)
        // Unlike the other switches, this one is read with getSharedPrefBooleanInvertDefault,
        // while changes are still written with the plain setSharedPrefBoolean.
        oldCategorySwitch.isChecked = getSharedPrefBooleanInvertDefault(pref, fragmentContext)
        // Setting isChecked before attaching the listener means the initial load neither writes
        // the preference nor shows a toast.
        oldCategorySwitch.setOnCheckedChangeListener { _, isChecked ->
            pref = fragmentContext.getString(R.string.OLD_CATEGORY_PREF)
            setSharedPrefBoolean(pref, isChecked, fragmentContext)
            if (isChecked) this.showToast(
                "Отображение устаревших категорий включено") else this.showToast(
                "Отображение устаревших категорий отключено")
        }
        // The remaining boolean switches follow the same read-then-listen pattern, each with its
        // own key and its own pair of toast messages.
        pref = fragmentContext.getString(R.string.CHANGE_QUESTION_PREF)
        changeQuestionSwitch.isChecked = getSharedPrefBoolean(pref, fragmentContext)
        changeQuestionSwitch.setOnCheckedChangeListener { _, isChecked ->
            pref = fragmentContext.getString(R.string.CHANGE_QUESTION_PREF)
            setSharedPrefBoolean(pref, isChecked, fragmentContext)
            if (isChecked) this.showToast(
                "Включена возможность изменять вопросы") else this.showToast(
                "Возможность изменять вопросы отключена")
        }
        pref = fragmentContext.getString(R.string.SHUFFLE_PREF)
        shuffleSwitch.isChecked = getSharedPrefBoolean(pref, fragmentContext)
        shuffleSwitch.setOnCheckedChangeListener { _, isChecked ->
            pref = fragmentContext.getString(R.string.SHUFFLE_PREF)
            setSharedPrefBoolean(pref, isChecked, fragmentContext)
            if (isChecked) this.showToast(
                "Перемешивание ответов включено") else this.showToast(
                "Перемешивание ответов отключено")
        }
        pref = fragmentContext.getString(R.string.AUTOPATH_PREF)
        autoPathSwitch.isChecked = getSharedPrefBoolean(pref, fragmentContext)
        autoPathSwitch.setOnCheckedChangeListener { _, isChecked ->
            pref = fragmentContext.getString(R.string.AUTOPATH_PREF)
            setSharedPrefBoolean(pref, isChecked, fragmentContext)
            if (isChecked) this.showToast(
                "Автоматический переход включен") else this.showToast(
                "Автоматический переход выключен")
        }
        pref = fragmentContext.getString(R.string.RESULT_SHOW_PREF)
        trueViewSwitch.isChecked = getSharedPrefBoolean(pref, fragmentContext)
        trueViewSwitch.setOnCheckedChangeListener { _, isChecked ->
            pref = fragmentContext.getString(R.string.RESULT_SHOW_PREF)
            setSharedPrefBoolean(pref, isChecked, fragmentContext)
            if (isChecked) this.showToast(
                "Показ результата ответа включен") else this.showToast(
                "Показ результата ответа выключен")
        }
        pref = fragmentContext.getString(R.string.CHOOSE_BLOCK_PREF)
        disableChangeSwitch.isChecked = getSharedPrefBoolean(pref, fragmentContext)
        disableChangeSwitch.setOnCheckedChangeListener { _, isChecked ->
            pref = fragmentContext.getString(R.string.CHOOSE_BLOCK_PREF)
            setSharedPrefBoolean(pref, isChecked, fragmentContext)
            if (isChecked) this.showToast(
                "Изменять выбранный вариант запрещено") else this.showToast(
                "Изменять выбранный вариант разрешено")
        }
        pref = fragmentContext.getString(R.string.ERROR_SHOW_PREF)
        changeViewErrorSwitch.isChecked = getSharedPrefBoolean(pref, fragmentContext)
        changeViewErrorSwitch.setOnCheckedChangeListener { _, isChecked ->
            pref = fragmentContext.getString(R.string.ERROR_SHOW_PREF)
            setSharedPrefBoolean(pref, isChecked, fragmentContext)
            if (isChecked) this.showToast(
                "Включен показ только ошибок") else this.showToast(
                "Включен показ всех ответов")
        }
        pref = fragmentContext.getString(R.string.HIDE_ACCEPT_PREF)
        showErrorSwitch.isChecked = getSharedPrefBoolean(pref, fragmentContext)
        showErrorSwitch.setOnCheckedChangeListener { _, isChecked ->
            pref = fragmentContext.getString(R.string.HIDE_ACCEPT_PREF)
            setSharedPrefBoolean(pref, isChecked, fragmentContext)
            if (isChecked) this.showToast(
                "Правильный ответ будет скрыт") else this.showToast(
                "Правильный ответ будет выделен")
        }
        //Set timer and percent
        pref = fragmentContext.getString(R.string.TIMER_MINUTE_PREF)
        currentSharedInt = getSharedPrefInt(pref, fragmentContext)
        // A stored -1 means no time limit and shows a text label instead of minutes; any other
        // stored value, e.g. 15, shows as "15 мин.".
        timerSettingsView.text = if (currentSharedInt != -1) currentSharedInt.toString() + " мин." else "Нет"
        timerPanelLayout.setOnClickListener {
            // Reads the stored value again on each click so the dialog starts from the latest
            // saved value; a stored -1 or 0 opens it at 1 minute.
            pref = fragmentContext.getString(R.string.TIMER_MINUTE_PREF)
            currentSharedInt = getSharedPrefInt(pref, fragmentContext)
            val chooseTimerDialog = NumberChooseDialog.newDialog(NumberType.TIMER,
                if (currentSharedInt > 0) currentSharedInt else 1)
            chooseTimerDialog.show(fragmentActivity.supportFragmentManager, "NUMBER_DIALOG_TAG")
            // An output of -1 is stored as is and restores the no-limit label with a reset toast;
            // any other output is stored and shown in minutes.
            chooseTimerDialog.setOnIntegerValueListener(object : OnIntListener {
                override fun onIntEvent(output: Int) {
                    pref = fragmentContext.getString(R.string.TIMER_MINUTE_PREF)
                    setSharedPrefInt(pref, output, fragmentContext)
                    timerSettingsView.text = if (output != -1) {
                        showToast("Ограничение времени установлено")
                        output.toString() + " мин."
                    } else {
                        showToast("Ограничение времени сброшено")
                        "Нет"
                    }
                }
            })
        }
        pref = fragmentContext.getString(R.string.PERCENT_ACCEPT_PREF)
        currentSharedInt = getSharedPrefInt(pref, fragmentContext)
        // An unset value of -1 is displayed as 20%, although nothing is written until the user
        // picks an item.
        percentSettingsView.text = if (currentSharedInt != -1) currentSharedInt.toString() + "%" else "20%"
        percentPanelLayout.setOnClickListener {
            val titlePercents =
                arrayOf(fragmentContext.getString(R.string.percent_0), fragmentContext.getString(R.string.percent_10), fragmentContext.getString(R.string.percent_20), fragmentContext.getString(R.string.percent_30), fragmentContext.getString(R.string.percent_40))
            val builder = AlertDialog.Builder(fragmentContext, R.style.AppCompatAlertDialogStyle)
            builder.setTitle("Допустимое количество ошибок")
            // The list index maps to a percentage in steps of ten, from 0 for index 0 to 40 for
            // index 4. For example, picking index 2 stores 20 and shows the percent_20 string, the
            // same resource used for that list item.
            builder.setItems(titlePercents) { _, which ->
                when (which) {
                    0 -> {
                        pref = fragmentContext.getString(R.string.PERCENT_ACCEPT_PREF)
                        setSharedPrefInt(pref, 0, fragmentContext)
                        percentSettingsView.text = fragmentContext.getString(R.string.percent_0)
                    }
                    1 -> {
                        pref = fragmentContext.getString(R.string.PERCENT_ACCEPT_PREF)
                        setSharedPrefInt(pref, 10, fragmentContext)
                        percentSettingsView.text = fragmentContext.getString(R.string.percent_10)
                    }
                    2 -> {
                        pref = fragmentContext.getString(R.string.PERCENT_ACCEPT_PREF)
                        setSharedPrefInt(pref, 20, fragmentContext)
                        percentSettingsView.text = fragmentContext.getString(R.string.percent_20)
                    }
                    3 -> {
                        pref = fragmentContext.getString(R.string.PERCENT_ACCEPT_PREF)
                        setSharedPrefInt(pref, 30, fragmentContext)
                        percentSettingsView.text = fragmentContext.getString(R.string.percent_30)
                    }
                    4 -> {
                        pref = fragmentContext.getString(R.string.PERCENT_ACCEPT_PREF)
                        setSharedPrefInt(pref, 40, fragmentContext)
                        percentSettingsView.text = fragmentContext.getString(R.string.percent_40)
                    }
                }
            }
            // Kept in the dialog field so onDestroy can dismiss it; this replaces any earlier
            // reference.
            dialog = builder.create()
            dialog?.show()
        }
        //Set save count view
        pref = getString(R.string.ERROR_SET_COUNT_PREF)
        // The key above comes from the fragment's own getString, which requires an attached
        // fragment, as it is during onCreateView; a stored -1 is shown as 50 errors.
        currentSharedInt = getSharedPrefInt(pref, fragmentContext)
        errorCountView.text =
            if (currentSharedInt != -1) currentSharedInt.toString() + " ошибок" else "50 ошибок"
        errorCountPanel.setOnClickListener {
            val titleErrorCount = arrayOf("50 ошибок", "100 ошибок")
            val builder = AlertDialog.Builder(fragmentContext, R.style.AppCompatAlertDialogStyle)
            builder.setTitle("Хранить последние")
            // The 50 choice stores -1 rather than 50, so 50 is represented by the unset default,
            // while the 100 choice stores 100. In both branches resaveErrorSet runs after the new
            // size is written, so it sees the updated value.
            builder.setItems(titleErrorCount) { _, which ->
                when (which) {
                    0 -> {
                        val prefCase = fragmentContext.getString(R.string.ERROR_SET_COUNT_PREF)
                        setSharedPrefInt(prefCase, -1, fragmentContext)
                        errorCountView.text = "50 ошибок"
                        resaveErrorSet(fragmentContext)
                    }
                    1 -> {
                        val prefCase = fragmentContext.getString(R.string.ERROR_SET_COUNT_PREF)
                        setSharedPrefInt(prefCase, 100, fragmentContext)
                        errorCountView.text = "100 ошибок"
                        resaveErrorSet(fragmentContext)
                    }
                }
            }
            dialog = builder.create()
            dialog?.show()
        }
        //Set question count
        pref = getString(R.string.QUESTION_COUNT)
        currentSharedInt = getSharedPrefInt(pref, fragmentContext)
        // A stored value of 0 or less shows the default of 10 questions; otherwise the count is
        // joined with the word form returned by getQuestionTextByNumber.
        questionSettingsView.text =
            if (currentSharedInt <= 0) "10 вопросов" else currentSharedInt.toString() + " " + getQuestionTextByNumber(
                currentSharedInt)
        questionPanelLayout.setOnClickListener {
            pref = fragmentContext.getString(R.string.QUESTION_COUNT)
            currentSharedInt = getSharedPrefInt(pref, fragmentContext)
            // Opens at the stored count, or at 10 when unset, with 40 passed as the third
            // argument.
            val chooseQuestionDialog = NumberChooseDialog.newDialog(NumberType.QUESTION,
                if (currentSharedInt <= 0) 10 else currentSharedInt, 40)

            chooseQuestionDialog.show(fragmentActivity.supportFragmentManager, "NUMBER_DIALOG_TAG")
            chooseQuestionDialog.setOnIntegerValueListener(object : OnIntListener {
                override fun onIntEvent(output: Int) {
                    pref = fragmentContext.getString(R.string.QUESTION_COUNT)
                    setSharedPrefInt(pref, output, fragmentContext)
                    // Keeps the allowed error count below the question count: if the new count is
                    // not greater than the stored ERROR_COUNT, that count is reset to -1 and its
                    // label to the 3-error default. For example, ERROR_COUNT 5 with output 5
                    // triggers the reset, while output 6 keeps it; an unset ERROR_COUNT of -1
                    // never triggers it for a positive output.
                    questionSettingsView.text = if (output != -1) {
                        pref = getString(R.string.ERROR_COUNT)
                        if (output <= getSharedPrefInt(pref, fragmentContext)) {
                            pref = fragmentContext.getString(R.string.ERROR_COUNT)
                            setSharedPrefInt(pref, -1, fragmentContext)
                            errorSettingsView.text = "3 ошибки"
                        }
                        showToast("Количество вопросов установлено")
                        "$output ${getQuestionTextByNumber(output)}"
                    } else {
                        // Resetting the question count to -1 also resets the error count, pairing
                        // the 3-error default with the 10-question default.
                        pref = fragmentContext.getString(R.string.ERROR_COUNT)
                        setSharedPrefInt(pref, -1, fragmentContext)
                        errorSettingsView.text = "3 ошибки"
                        showToast("Количество вопросов сброшено")
                        "10 вопросов"
                    }
                }
            })
        }
        //Set error count
        pref = getString(R.string.ERROR_COUNT)
        currentSharedInt = getSharedPrefInt(pref, fragmentContext)
        // A negative value means unset and shows the 3-error default, while 0 is a distinct stored
        // choice meaning no errors are allowed.
        errorSettingsView.text = when {
            currentSharedInt < 0 -> "3 ошибки"
            currentSharedInt == 0 -> "Без ошибок"
            else -> "$currentSharedInt ${getErrorTextByNumber(currentSharedInt)}"
        }
        errorPanelLayout.setOnClickListener {
            pref = fragmentContext.getString(R.string.ERROR_COUNT)
            currentSharedInt = getSharedPrefInt(pref, fragmentContext)
            pref = fragmentContext.getString(R.string.QUESTION_COUNT)
            // For example, a stored question count of 15 gives the dialog an upper bound of 14,
            // and an unset -1 gives 9; the dialog opens at the stored error count, or at 3 when
            // that is 0 or less.
            val questionCount = getSharedPrefInt(pref, fragmentContext)
            // Errors must stay below the number of questions (10 by default)
            val chooseErrorDialog = NumberChooseDialog.newDialog(NumberType.ERROR,
                if (currentSharedInt <= 0) 3 else currentSharedInt,
                if (questionCount > 0) questionCount - 1 else 9)

            chooseErrorDialog.show(fragmentActivity.supportFragmentManager, "NUMBER_DIALOG_TAG")
            // Every output is stored, including 0, which shows the no-errors label; unlike the
            // question listener, this one has no -1 reset branch.
            chooseErrorDialog.setOnIntegerValueListener(object : OnIntListener {
                override fun onIntEvent(output: Int) {
                    pref = fragmentContext.getString(R.string.ERROR_COUNT)
                    setSharedPrefInt(pref, output, fragmentContext)
                    errorSettingsView.text = if (output == 0) "Без ошибок" else "$output ${getErrorTextByNumber(
                        output)}"
                    showToast("Количество ошибок установлено")
                }
            })
        }
        //Set ticket size stat
        pref = fragmentContext.getString(R.string.TICKET_SIZE_PREF)
        currentSharedInt = getSharedPrefInt(pref, fragmentContext)
        // A stored -1 shows the 20-question default; any other value, e.g. 15, gets its word form
        // from getQuestionTextByNumber.
        ticketSettingsView.text = if (currentSharedInt != -1) {
            "$currentSharedInt ${getQuestionTextByNumber(currentSharedInt)}"
        } else "20 вопросов"
        ticketSizeLayout.setOnClickListener {
            val ticketSizeItems = arrayOf("5", "10", "15", "20")
            val builder = AlertDialog.Builder(fragmentContext, R.style.AppCompatAlertDialogStyle)
            builder.setTitle("Количество вопросов (статистика очистится)")
            // Indices 0 to 3 map to 5, 10, 15 and 20 and store that size, while any other index
            // only sets the local ticketSize to 20 without storing it. Whatever the choice, all
            // ticket statistics and the saved TICKET test state are then cleared, as the dialog
            // title warns, and the label shows the new size.
            builder.setItems(ticketSizeItems) { _, which ->
                val ticketSize: Int
                when (which) {
                    0 -> {
                        ticketSize = 5
                        val prefCase = fragmentContext.getString(R.string.TICKET_SIZE_PREF)
                        setSharedPrefInt(prefCase, ticketSize, fragmentContext)
                    }
                    1 -> {
                        ticketSize = 10
                        val prefCase = fragmentContext.getString(R.string.TICKET_SIZE_PREF)
                        setSharedPrefInt(prefCase, ticketSize, fragmentContext)
                    }
                    2 -> {
                        ticketSize = 15
                        val prefCase = fragmentContext.getString(R.string.TICKET_SIZE_PREF)
                        setSharedPrefInt(prefCase, ticketSize, fragmentContext)
                    }
                    3 -> {
                        ticketSize = 20
                        val prefCase = fragmentContext.getString(R.string.TICKET_SIZE_PREF)
                        setSharedPrefInt(prefCase, ticketSize, fragmentContext)
                    }
                    else -> ticketSize = 20
                }
                // Runs after the new size is stored, so statistics are cleared even when the user
                // picks the size that is already set.
                deleteAllTicketStatistic(fragmentContext)
                saveTestStateNull(TestType.TICKET, fragmentContext)
                ticketSettingsView.text = "$ticketSize ${getQuestionTextByNumber(ticketSize)}"
            }
            // Stored in the dialog field like the other list dialogs so that onDestroy can dismiss
            // it.
            dialog = builder.create()
            dialog?.show()
        }

        return view
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Keeps the attach context so that fragmentContext prefers it over the fallbacks.
        privateContext = context
    }

    override fun onDetach() {
        super.onDetach()
        // Cleared so the fragment holds no context after detaching; fragmentContext then falls
        // back to the activity or to settingsActivityReference.
        privateContext = null
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismisses only the last AlertDialog held in dialog; NumberChooseDialog instances are not
        // handled here.
        if (dialog != null)
            dialog!!.dismiss()
    }

    /**
     * Uses fragmentContext, so toasts follow the same fallback chain and can be shown from
     * listeners that run long after onCreateView.
     */
    private fun showToast(text: String) = Toast.makeText(fragmentContext, text, Toast.LENGTH_SHORT).show()

    companion object {

        // Factory that returns a new instance without any arguments bundle.
        fun newFragment(): FunctionFragment {
            return FunctionFragment()
        }
    }
}
