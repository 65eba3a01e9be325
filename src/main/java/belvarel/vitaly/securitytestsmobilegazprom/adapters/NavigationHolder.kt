/*
 * Caches the text, divider, icon and ads views of a navigation row so NavigationAdapter can toggle
 * and fill them, and bind turns a tap on the row into a call to the navigation listener with that
 * entry.
 */
package belvarel.vitaly.securitytestsmobilegazprom.adapters

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import belvarel.vitaly.securitytestsmobilegazprom.R
import belvarel.vitaly.securitytestsmobilegazprom.classes.NavigationClass
import belvarel.vitaly.securitytestsmobilegazprom.listeners.OnNavigationClickListeners

class NavigationHolder(view: View) : RecyclerView.ViewHolder(view) {
    val itemText : TextView = view.findViewById(R.id.navigationItemText)
    val line: TextView = view.findViewById(R.id.lineItem)
    val itemImage : ImageView = view.findViewById(R.id.navigationItemImage)
    val adsItem : TextView = view.findViewById(R.id.adsItemText)

    /**
     * Replaces any earlier handler, so the tap always reports the entry bound last.
     */
    fun bind(item: NavigationClass, listener: OnNavigationClickListeners) {
        itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                listener.onClick(item)
            }
        })
    }
}
