/*
 * Wraps a view as a RecyclerView holder with no fields or binding.
 */
package belvarel.vitaly.securitytestsmobilegazprom.adapters

import android.view.View

import androidx.recyclerview.widget.RecyclerView

class EmptyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
}
