/*
 * Shows search results as a RecyclerView list, one row per SearchClass, with the query text passed
 * along for highlighting. The adapter inflates search_item rows into SearchItemHolder. Each bind
 * sets the text size from settings, a label and colour by result type, a changed marker, the match
 * count and a snippet of the matched text. Taps on a row go to clickListener, and taps on the info
 * icon go to infoListener, which may be null or set later through setOnInfoClickListener.
 */
package belvarel.vitaly.securitytestsmobilegazprom.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import belvarel.vitaly.securitytestsmobilegazprom.R
import belvarel.vitaly.securitytestsmobilegazprom.classes.SearchClass
import belvarel.vitaly.securitytestsmobilegazprom.enums.SearchEnum
import belvarel.vitaly.securitytestsmobilegazprom.listeners.OnSearchClickListeners
import belvarel.vitaly.securitytestsmobilegazprom.services.getTextSizeSetting
import belvarel.vitaly.securitytestsmobilegazprom.services.replaceSearchHTML
import belvarel.vitaly.securitytestsmobilegazprom.services.setTextViewHTML

class SearchAdapter(
    private val searchClasses: List<SearchClass>,
    queryText: String,
    private val context: Context,
    private val clickListener: OnSearchClickListeners,
    infoListener: OnSearchClickListeners? = null
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * When null, taps on the info icon do nothing. The click lambda reads this property when
     * tapped, so a listener set after binding still takes effect.
     */
    private var infoListener: OnSearchClickListeners? = null
    /**
     * The query used for the snippet; it is set once at construction.
     */
    private var searchText: String = ""

    init {
        this.infoListener = infoListener
        searchText = queryText
    }

    fun setOnInfoClickListener(value: OnSearchClickListeners) {
        this.infoListener = value
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.search_item, parent, false)
        return SearchItemHolder(itemView)
    }

    override fun getItemCount(): Int {
        return searchClasses.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val currentItem = searchClasses[position]
        (holder as SearchItemHolder).bind(currentItem, clickListener)

        // Applied on every bind, so a changed setting shows on rows as they are rebound.
        val textSize = getTextSizeSetting(context)
        holder.typeText.setTextSize(textSize)
        holder.dataText.setTextSize(textSize)
        holder.countText.setTextSize(textSize)

        if (currentItem.type == SearchEnum.QUESTION) {
            holder.typeText.setText("Текст вопроса")
            holder.typePanel.setBackgroundColor(ContextCompat.getColor(context, R.color.blueLightColor))
        } else if (currentItem.type == SearchEnum.ANSWER) {
            holder.typeText.setText("Текст ответа")
            holder.typePanel.setBackgroundColor(ContextCompat.getColor(context, R.color.orangeLightColor))
        }

        // Set in both branches because holders are recycled and would otherwise keep the previous
        // row's visibility.
        if (currentItem.isChanged) {
            holder.changeImage.visibility = View.VISIBLE
        } else {
            holder.changeImage.visibility = View.GONE
        }

        holder.countText.setText("Совпадений: " + currentItem.repeatCount)

        setSearchText(holder.dataText, currentItem.name, searchText)

        holder.infoImage.setOnClickListener {
            infoListener?.onClick(currentItem)
        }
    }

    /**
     * A blank query shows the text unchanged. Otherwise the first case-insensitive match is found,
     * and if it starts at least 20 characters in, everything more than 20 characters before it is
     * dropped and an ellipsis is put in front. For example, a match at index 50 keeps the text
     * from index 30. The result and the query then go through replaceSearchHTML.
     */
    private fun setSearchText(textView: TextView, text: String, searchString: String) {
        if (searchString.isNullOrBlank()) {
            setTextViewHTML(textView, text)
        } else {
            // indexOf gives -1 when there is no match. cutIndex then becomes -21, so the full text
            // is used.
            val index = text.indexOf(searchString, 0, true)
            // show the match with a short lead-in of preceding text
            val bias = 20
            val cutIndex = index - bias
            if (cutIndex >= 0) {
                val firstText = "…" + text.substring(cutIndex)
                setTextViewHTML(textView, replaceSearchHTML(searchString, firstText, true))
            } else {
                setTextViewHTML(textView, replaceSearchHTML(searchString, text, true))
            }
        }
    }
}
