/*
 * Shows a list of dialog entries in a RecyclerView, using one row layout for all of them and
 * stable ids taken from each entry's ids field. Binding sets the name, attaches the click handler
 * through the holder and hides the separator line on the last row.
 */
package belvarel.vitaly.securitytestsmobilegazprom.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import belvarel.vitaly.securitytestsmobilegazprom.R
import belvarel.vitaly.securitytestsmobilegazprom.classes.DialogClass
import belvarel.vitaly.securitytestsmobilegazprom.listeners.OnDialogItemClickListeners

class DialogAdapter(private val dialogClasses: List<DialogClass>, private val clickListener: OnDialogItemClickListeners) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    init {
        setHasStableIds(true)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.dialog_item, parent, false)
        return DialogItemHolder(view)
    }

    override fun getItemCount() = dialogClasses.size

    override fun getItemId(position: Int): Long {
        return dialogClasses[position].ids.toLong()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val dc: DialogClass = dialogClasses[position]
        (holder as DialogItemHolder).bind(dc, clickListener)

        holder.name.text = dc.name

        // The last row is found by comparing ids with the list's final entry, so ids must be
        // unique. Any other row that shares the last id would also lose its line.
        if (dialogClasses.last().ids == dc.ids) {
            holder.line.visibility = View.GONE
        } else {
            holder.line.visibility = View.VISIBLE
        }
    }
}
