/*
 * Holds one ticket row's views, found once at creation. TicketAdapter can then fill the caption,
 * count line, saved marker and pie chart without searching the layout on every bind.
 */
package belvarel.vitaly.securitytestsmobilegazprom.adapters

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.github.mikephil.charting.charts.PieChart

import belvarel.vitaly.securitytestsmobilegazprom.R
import belvarel.vitaly.securitytestsmobilegazprom.classes.TicketClass
import belvarel.vitaly.securitytestsmobilegazprom.listeners.OnTicketClickListeners

class TicketViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val savePic: ImageView = view.findViewById(R.id.saveTicketImage)
    val ticketText: TextView = view.findViewById(R.id.ticketTextView)
    val ticketSmallText: TextView = view.findViewById(R.id.ticketSmallTextView)
    val ticketPie: PieChart = view.findViewById(R.id.ticketPieChart)

    /**
     * Only wires the row click. The listener is replaced on each bind, so a recycled row reports
     * the ticket it now shows.
     */
    fun bind(item: TicketClass, listener: OnTicketClickListeners) {
        itemView.setOnClickListener { listener.onClick(item) }
    }
}
