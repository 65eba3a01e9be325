/*
 * Holds the views of one search-result row, each looked up once per holder, and SearchAdapter
 * fills them on each bind. bind only sets a row-wide click handler that hands the bound result to
 * the listener.
 */
package belvarel.vitaly.securitytestsmobilegazprom.adapters

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import belvarel.vitaly.securitytestsmobilegazprom.R
import belvarel.vitaly.securitytestsmobilegazprom.classes.SearchClass
import belvarel.vitaly.securitytestsmobilegazprom.listeners.OnSearchClickListeners

class SearchItemHolder(view: View) : RecyclerView.ViewHolder(view) {
    val typeText: TextView = view.findViewById(R.id.typeSearchText)
    val dataText: TextView = view.findViewById(R.id.searchDataText)
    val countText: TextView = view.findViewById(R.id.countSearchText)
    val typePanel: FrameLayout = view.findViewById(R.id.leftSearchPanel)
    val changeImage: ImageView = view.findViewById(R.id.changeSearchImage)
    val infoImage: ImageView = view.findViewById(R.id.infoView)

    /**
     * Reset on every bind, so a recycled row reports its current item.
     */
    fun bind(item: SearchClass, listener: OnSearchClickListeners) {
        itemView.setOnClickListener {
            listener.onClick(item)
        }
    }
}
