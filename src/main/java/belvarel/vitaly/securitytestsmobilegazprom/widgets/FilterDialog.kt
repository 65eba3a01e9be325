/*
 * Shows a titled, scrolling list of choices in an alert dialog and reports the tapped item to a
 * listener the caller supplies. Callers build it with newDialog, which packs the title and the
 * serializable list into the fragment arguments. onCreateDialog reads them back, fills a
 * RecyclerView through DialogAdapter, and closes the dialog after forwarding a click.
 */
package belvarel.vitaly.securitytestsmobilegazprom.widgets

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import belvarel.vitaly.securitytestsmobilegazprom.R
import belvarel.vitaly.securitytestsmobilegazprom.adapters.DialogAdapter
import belvarel.vitaly.securitytestsmobilegazprom.classes.DialogClass
import belvarel.vitaly.securitytestsmobilegazprom.classes.DialogSerializableClass
import belvarel.vitaly.securitytestsmobilegazprom.listeners.OnDialogItemClickListeners

class FilterDialog : AppCompatDialogFragment() {
    /**
     * Held only as a field, not in the arguments, so it must be set on the instance that is shown;
     * when it is null, a tap still dismisses the dialog.
     */
    private var chooseListener: OnDialogItemClickListeners? = null

    fun setOnDialogClickListeners(onDialogItemClickListeners: OnDialogItemClickListeners) {
        this.chooseListener = onDialogItemClickListeners
    }

    companion object {
        private const val TITLE_SEND = "TITLE_SEND"
        private const val LIST_SEND = "LIST_SEND"

        fun newDialog(
            title: String,
            list: DialogSerializableClass
        ): FilterDialog {
            val args = Bundle()
            val fd = FilterDialog()
            fd.retainInstance = true
            args.putString(TITLE_SEND, title)
            args.putSerializable(LIST_SEND, list)
            fd.arguments = args
            return fd
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inflater = requireActivity().layoutInflater
        val dialogView = inflater.inflate(R.layout.filter_dialog, null)
        val dialogList = dialogView.findViewById<RecyclerView>(R.id.dialogList)
        // Both reads assume the arguments bundle written by newDialog; an instance created any
        // other way throws here.
        val title = arguments!!.getString(TITLE_SEND)
        val dialogSerializableClass =
            arguments!!.getSerializable(LIST_SEND) as DialogSerializableClass
        dialogList.setHasFixedSize(true)
        dialogList.layoutManager = LinearLayoutManager(context)
        dialogList.adapter =
            DialogAdapter(dialogSerializableClass.array, object : OnDialogItemClickListeners {
                override fun onClick(dialogClass: DialogClass) {
                    chooseListener?.onClick(dialogClass)
                    dismiss()
                }
            })
        val builder = AlertDialog.Builder(requireActivity())
        builder.setView(dialogView)
        builder.setTitle(title)
        // A null listener still lets this button close the dialog, because AlertDialog dismisses
        // on a button press by default.
        builder.setPositiveButton("Закрыть", null)
        return builder.create()
    }

    /**
     * Closing on pause means the dialog never stays open once the host goes to the background.
     */
    override fun onPause() {
        super.onPause()
        dismiss()
    }
}
