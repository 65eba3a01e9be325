/*
 * Holds a dialog row's two text views and, through bind, makes a tap anywhere on the row pass its
 * DialogClass item to the given listener.
 */
package belvarel.vitaly.securitytestsmobilegazprom.adapters

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import belvarel.vitaly.securitytestsmobilegazprom.R
import belvarel.vitaly.securitytestsmobilegazprom.classes.DialogClass
import belvarel.vitaly.securitytestsmobilegazprom.listeners.OnDialogItemClickListeners

class DialogItemHolder(view: View): RecyclerView.ViewHolder(view) {
    val name: TextView = view.findViewById(R.id.dialogText)
    val line: TextView = view.findViewById(R.id.lineText)

    fun bind(item: DialogClass, listener: OnDialogItemClickListeners) {
        // Each bind replaces the earlier click listener, so a recycled row reports only the item
        // it currently shows.
        itemView.setOnClickListener{ listener.onClick(item) }
    }
}
