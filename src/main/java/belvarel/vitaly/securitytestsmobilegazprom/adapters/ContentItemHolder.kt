/*
 * Caches the views of one content item row so ContentAdapter can set text, icons, visibility and
 * statistic charts on bind without repeated lookups. Each field is found by id once, when the
 * holder is built. bind only attaches the row click handler, and the adapter sets everything else.
 */
package belvarel.vitaly.securitytestsmobilegazprom.adapters

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.github.mikephil.charting.charts.PieChart

import belvarel.vitaly.securitytestsmobilegazprom.R
import belvarel.vitaly.securitytestsmobilegazprom.classes.ContentClass
import belvarel.vitaly.securitytestsmobilegazprom.listeners.OnContentClickListeners

class ContentItemHolder(view: View) : RecyclerView.ViewHolder(view) {
    val contentName: TextView = view.findViewById(R.id.contentTextView)
    val smallContentName: TextView = view.findViewById(R.id.smallContentTextView)
    val acceptText: TextView = view.findViewById(R.id.acceptTextView)
    val fixContent: ImageView = view.findViewById(R.id.fixContentImage)
    val noActualContent: ImageView = view.findViewById(R.id.attentionContentImage)
    val saveContent: ImageView = view.findViewById(R.id.saveContentImage)

    val testPie: PieChart = view.findViewById(R.id.testPieChart)
    val questionPie: PieChart = view.findViewById(R.id.questionPieChart)
    val noStatisticText: TextView = view.findViewById(R.id.noStatisticExamText)
    val statisticLine: TextView = view.findViewById(R.id.lineExamText)
    val statisticPanel: LinearLayout = view.findViewById(R.id.bottomContentStatistic)

    /**
     * Called on each bind. The new listener replaces the previous one, so a recycled row reports
     * the item it currently shows, not the one it showed before.
     */
    fun bind(item: ContentClass, listener: OnContentClickListeners) {
        itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                listener.onClick(item)
            }
        })
    }
}
