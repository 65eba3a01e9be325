/*
 * Shows a number picker in an alert dialog and reports the picked integer to a caller-supplied
 * OnIntListener. newDialog stores the NumberType, default and maximum in the fragment arguments,
 * and onCreateDialog reads them back to set the picker's range, start value, title and buttons.
 * The positive button sends the picker's current value. The neutral button sends a fixed code that
 * depends on the type. The listener lives only in a field, so it must be set after newDialog and
 * before a button is clicked.
 */
package belvarel.vitaly.securitytestsmobilegazprom.widgets

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.widget.NumberPicker

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment

import belvarel.vitaly.securitytestsmobilegazprom.R
import belvarel.vitaly.securitytestsmobilegazprom.enums.NumberType
import belvarel.vitaly.securitytestsmobilegazprom.listeners.OnIntListener

class NumberChooseDialog : AppCompatDialogFragment() {

    companion object {
        private const val NUMBER_TYPE = "NUMBER_TYPE"
        private const val DEFAULT_TYPE = "DEFAULT_TYPE"
        private const val MAX_TYPE = "MAX_TYPE"

        /**
         * defaultValue and maxValue both default to 1. maxValue is ignored for TIMER, which always
         * uses 60. retainInstance keeps this instance, and with it chooseListener, across
         * configuration changes.
         */
        fun newDialog(type: NumberType, defaultValue: Int = 1, maxValue: Int = 1): NumberChooseDialog {
            val args = Bundle()
            val fragment = NumberChooseDialog()
            fragment.retainInstance = true
            args.putSerializable(NUMBER_TYPE, type)
            args.putInt(DEFAULT_TYPE, defaultValue)
            args.putInt(MAX_TYPE, maxValue)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Not stored in the arguments bundle. While it is null, every button just closes the dialog
     * without a callback.
     */
    private var chooseListener: OnIntListener? = null

    fun setOnIntegerValueListener(value: OnIntListener) {
        chooseListener = value
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder: AlertDialog.Builder
        val title: String
        val activity = requireActivity()
        val inflater = activity.getLayoutInflater()
        val dialogView = inflater.inflate(R.layout.number_dialog, null)
        val type = arguments!!.getSerializable(NUMBER_TYPE) as NumberType
        val maxValue = arguments!!.getInt(MAX_TYPE)
        val defaultValue = arguments!!.getInt(DEFAULT_TYPE)
        val numberView = dialogView.findViewById<NumberPicker>(R.id.numberPickerView)
        // QUESTION starts its range at 5, and every other type starts at 1.
        if (type == NumberType.QUESTION) {
            numberView.minValue = 5
        } else {
            numberView.minValue = 1
        }
        numberView.wrapSelectorWheel = true
        // For example, MARATHON with maxValue 30 and defaultValue 10 gives a picker from 1 to 30
        // that starts at 10 and is titled "Выберите количество".
        when (type) {
            NumberType.TIMER -> {
                numberView.maxValue = 60
                title = "Выберите время (мин.)"
            }
            else -> {
                numberView.maxValue = maxValue
                title = "Выберите количество"
            }
        }
        numberView.value = defaultValue
        builder = AlertDialog.Builder(requireActivity())
        builder.setView(dialogView)
        builder.setTitle(title)
        builder.setPositiveButton("Установить", object : DialogInterface.OnClickListener {
            override fun onClick(di: DialogInterface, which: Int) {
                if (chooseListener != null) {
                    chooseListener!!.onIntEvent(numberView.value)
                }
            }
        })
        // The neutral button sends -1 for TIMER, MARATHON and QUESTION, and 0 for ERROR. Any other
        // type gets no neutral button. The listener therefore has to tell these codes apart from
        // real picks by type: the picker's minimum is 1 or 5, so -1 never comes from a pick.
        when (type) {
            NumberType.TIMER -> builder.setNeutralButton("Без ограничения", object : DialogInterface.OnClickListener {
                override fun onClick(di: DialogInterface, which: Int) {
                    if (chooseListener != null) {
                        chooseListener!!.onIntEvent(-1)
                    }
                }
            })
            NumberType.MARATHON -> builder.setNeutralButton("Максимально", object : DialogInterface.OnClickListener {
                override fun onClick(di: DialogInterface, which: Int) {
                    if (chooseListener != null) {
                        chooseListener!!.onIntEvent(-1)
                    }
                }
            })
            NumberType.QUESTION -> builder.setNeutralButton("По умолчанию", object : DialogInterface.OnClickListener {
                override fun onClick(di: DialogInterface, which: Int) {
                    if (chooseListener != null) {
                        chooseListener!!.onIntEvent(-1)
                    }
                }
            })
            NumberType.ERROR -> builder.setNeutralButton("Без ошибок", object : DialogInterface.OnClickListener {
                override fun onClick(di: DialogInterface, which: Int) {
                    if (chooseListener != null) {
                        chooseListener!!.onIntEvent(0)
                    }
                }
            })
            else -> {
            }
        }
        return builder.create()
    }

    /**
     * The dialog is closed whenever the host pauses, so it never reappears after the app returns
     * to the foreground. The caller must show a new one.
     */
    override fun onPause() {
        super.onPause()
        dismiss()
    }
}
