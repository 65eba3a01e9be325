/*
 * Holds the views of one change item row, which ChangeAdapter fills with text, font and images.
 * bind sends a tap anywhere on the row to the listener along with that row's entry.
 */
package belvarel.vitaly.securitytestsmobilegazprom.adapters

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import belvarel.vitaly.securitytestsmobilegazprom.R
import belvarel.vitaly.securitytestsmobilegazprom.classes.ChangeClass
import belvarel.vitaly.securitytestsmobilegazprom.listeners.OnChangeClickListeners

class ChangeItemHolder(view: View) : RecyclerView.ViewHolder(view) {

    val changeName: TextView = view.findViewById(R.id.changeTextView)
    val trueImage: ImageView = view.findViewById(R.id.trueChangeImage)
    val isChangeImage: ImageView = view.findViewById(R.id.changeItemImage)

    /**
     * The click listener is replaced on every bind, so a reused row reports only its latest item.
     */
    fun bind(item: ChangeClass, listener: OnChangeClickListeners) {
        itemView.setOnClickListener {
            listener.onClick(item)
        }
    }

}
