/*
 * Shows a list of tickets in a RecyclerView. Each row is inflated from the ticket layout into a
 * TicketViewHolder, then filled with the ticket number, a question-count caption, a saved marker
 * and a pie of the ticket's percent. The list passed in is kept as is and emptied in place by
 * clear. Nothing here notifies the view of that change, so the caller must do it.
 */
package belvarel.vitaly.securitytestsmobilegazprom.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import java.util.Random

import belvarel.vitaly.securitytestsmobilegazprom.R
import belvarel.vitaly.securitytestsmobilegazprom.classes.TicketClass
import belvarel.vitaly.securitytestsmobilegazprom.listeners.OnTicketClickListeners
import belvarel.vitaly.securitytestsmobilegazprom.services.getQuestionTextByNumber
import belvarel.vitaly.securitytestsmobilegazprom.services.setStatisticPie

class TicketAdapter(
    private val ticketClasses: MutableList<TicketClass> = ArrayList(),
    private val context: Context,
    private val clickListener: OnTicketClickListeners,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.ticket_item, parent, false)
        return TicketViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast below holds because onCreateViewHolder only ever creates TicketViewHolder rows.
        val tc = ticketClasses[position]
        (holder as TicketViewHolder).bind(tc, clickListener)

        holder.ticketText.text = "Билет ${tc.num}"
        holder.ticketSmallText.text = tc.questionCount.toString() + " " + getQuestionTextByNumber(tc.questionCount) + " в билете"

        // Visibility is set in both branches because a recycled holder keeps whatever state its
        // previous ticket left.
        if(tc.isSaveExist)
            holder.savePic.apply {
                visibility = ImageView.VISIBLE
            }
        else
            holder.savePic.apply {
                visibility = ImageView.GONE
            }

        val percent = tc.percent
        val maxPercent = 100

        // Negative percents are clamped to 0 before drawing against a maximum of 100. For example,
        // -5 is drawn as 0 and 75 stays 75.
        setStatisticPie(maxPercent, if(percent < 0) 0 else percent, holder.ticketPie, context)
    }

    fun clear() {
        ticketClasses.clear()
    }

    /**
     * Needs at least one ticket. With an empty list, nextInt(0) throws IllegalArgumentException.
     */
    fun getRandom() : TicketClass {
        return ticketClasses[Random().nextInt(ticketClasses.size)]
    }

    override fun getItemCount(): Int {
        return ticketClasses.size
    }
}
