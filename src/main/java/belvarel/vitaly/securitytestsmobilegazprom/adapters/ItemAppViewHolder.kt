/*
 * Caches a product row's name, short name and image views at construction, and bind makes a tap on
 * the row report the bound product to the listener.
 */
package belvarel.vitaly.securitytestsmobilegazprom.adapters

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import belvarel.vitaly.securitytestsmobilegazprom.R
import belvarel.vitaly.securitytestsmobilegazprom.classes.ProductClass
import belvarel.vitaly.securitytestsmobilegazprom.listeners.OnProductClickListeners

class ItemAppViewHolder(view : View): RecyclerView.ViewHolder(view) {
    val nameApp : TextView
    val smallNameApp : TextView
    val appImage : ImageView

    init {
        nameApp = view.findViewById(R.id.productText)
        smallNameApp = view.findViewById(R.id.smallProductText)
        appImage = view.findViewById(R.id.viewProductPic)
    }

    fun bind(item: ProductClass, listener: OnProductClickListeners) {
        // Each bind replaces the previous handler, so a recycled row reports only the product
        // bound last.
        itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                listener.onClick(item)
            }
        })
    }
}
