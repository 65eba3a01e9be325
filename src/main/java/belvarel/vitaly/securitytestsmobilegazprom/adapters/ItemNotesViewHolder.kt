/*
 * Caches a note row's date text, short text, delete image and divider text views, and bind makes a
 * tap on the whole row pass the bound note to the listener.
 */
package belvarel.vitaly.securitytestsmobilegazprom.adapters

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import belvarel.vitaly.securitytestsmobilegazprom.R
import belvarel.vitaly.securitytestsmobilegazprom.classes.NoteClass
import belvarel.vitaly.securitytestsmobilegazprom.listeners.OnNotesClickListeners

class ItemNotesViewHolder(view : View) : RecyclerView.ViewHolder(view){
    val noteData : TextView = view.findViewById(R.id.noteDataText)
    val noteSmallText : TextView = view.findViewById(R.id.smallUnderNoteText)
    val deleteImage : ImageView = view.findViewById(R.id.deleteView)
    val line : TextView = view.findViewById(R.id.lineContentView)

    fun bind(item: NoteClass, listener: OnNotesClickListeners?) {
        // A null listener skips setting a handler, so the row keeps whatever click handler it had
        // before.
        listener?.let {
            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    listener.onItemClick(item)
                }
            })
        }
    }
}
