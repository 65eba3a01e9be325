/*
 * Holds the views of a notes-list header row and, through bind, makes a tap anywhere on the row
 * pass the bound note to the notes listener.
 */
package belvarel.vitaly.securitytestsmobilegazprom.adapters

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import belvarel.vitaly.securitytestsmobilegazprom.R
import belvarel.vitaly.securitytestsmobilegazprom.classes.NoteClass
import belvarel.vitaly.securitytestsmobilegazprom.listeners.OnNotesClickListeners

class HeaderNotesViewHolder(view : View): RecyclerView.ViewHolder(view) {
    val headerText: TextView = view.findViewById(R.id.headerNotesText)
    val descPic: ImageView = view.findViewById(R.id.descQuestionButton)

    fun bind(item: NoteClass, listener: OnNotesClickListeners?) {
        // With a null listener no click handler is set, so a recycled row keeps any earlier one.
        listener?.let {
            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    listener.onItemClick(item)
                }
            })
        }
    }
}
