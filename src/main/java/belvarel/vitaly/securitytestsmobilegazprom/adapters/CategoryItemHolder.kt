/*
 * Holds the views of one category row, looked up once when the holder is created. It routes a tap
 * on the row to the listener along with that row's category.
 */
package belvarel.vitaly.securitytestsmobilegazprom.adapters

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import belvarel.vitaly.securitytestsmobilegazprom.R
import belvarel.vitaly.securitytestsmobilegazprom.classes.CategoryClass
import belvarel.vitaly.securitytestsmobilegazprom.listeners.OnCategoryClickListeners

class CategoryItemHolder(view: View) : RecyclerView.ViewHolder(view) {

    val categoryName: TextView = view.findViewById(R.id.categoryDialogText)
    val line: TextView = view.findViewById(R.id.lineExamText)
    val actualImage: ImageView = view.findViewById(R.id.attentionDialogImage)
    val fixImage: ImageView = view.findViewById(R.id.fixDialogImage)

    /**
     * This is called on every bind, so a reused row always reports the category it was last bound
     * to.
     */
    fun bind(item: CategoryClass, listener: OnCategoryClickListeners) {
        itemView.setOnClickListener {
            listener.onClick(item)
        }
    }

}
