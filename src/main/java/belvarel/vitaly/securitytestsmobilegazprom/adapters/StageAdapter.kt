/*
 * Lists test stages as cards in a RecyclerView. Each bind writes the stage number, a saved-test
 * marker, a lock or list icon, the best result, and a panel of the stage's themes showing each
 * theme's share of questions and a total. Row taps go to clickListener. Taps on the list icon of
 * an unblocked stage go to listListeners, which may be set after construction. The adapter keeps
 * the MutableList it was given, so clear and the theme sort change the caller's data.
 */
package belvarel.vitaly.securitytestsmobilegazprom.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import belvarel.vitaly.securitytestsmobilegazprom.R
import belvarel.vitaly.securitytestsmobilegazprom.classes.StageClass
import belvarel.vitaly.securitytestsmobilegazprom.classes.ThemeClass
import belvarel.vitaly.securitytestsmobilegazprom.listeners.OnStageClickListeners
import belvarel.vitaly.securitytestsmobilegazprom.services.getQuestionTextByNumber
import belvarel.vitaly.securitytestsmobilegazprom.services.round
import belvarel.vitaly.securitytestsmobilegazprom.services.setParams
import belvarel.vitaly.securitytestsmobilegazprom.services.setTextViewHTML

class StageAdapter(
    private val stageClasses: MutableList<StageClass>,
    private val context: Context,
    private val clickListener: OnStageClickListeners,
    listListeners: OnStageClickListeners? = null
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {


    /**
     * Nullable. The icon's click lambda reads it when tapped, so a later setOnListClickListener
     * also applies to rows already bound.
     */
    private var listListeners: OnStageClickListeners? = null

    init {
        this.listListeners = listListeners
    }

    fun setOnListClickListener(value: OnStageClickListeners) {
        this.listListeners = value
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.stage_item, parent, false)
        return StageHolder(itemView)
    }

    override fun getItemCount(): Int {
        return stageClasses.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val currentItem = stageClasses[position]
        (holder as StageHolder).bind(currentItem, clickListener)

        val text = "<b>${currentItem.num}-й этап</b>"
        setTextViewHTML(holder.stageTextView, text)

        if (currentItem.isSaveTestExist) {
            holder.stageSavePic.visibility = View.VISIBLE
        } else {
            holder.stageSavePic.visibility = View.GONE
        }

        // A blocked stage shows a lock icon with no background and clicks disabled. An open stage
        // gets the list icon, a selectable background and a handler that forwards the stage to
        // listListeners.
        if (currentItem.isBlock) {
            holder.stagePic.setImageDrawable(
                ContextCompat.getDrawable(
                    context,
                    R.drawable.svg_lock
                )
            )
            holder.stagePic.setClickable(false)
            holder.stagePic.setBackground(null)

        } else {
            holder.stagePic.setImageDrawable(
                ContextCompat.getDrawable(
                    context,
                    R.drawable.svg_list
                )
            )
            holder.stagePic.setClickable(true)
            holder.stagePic.setBackground(ContextCompat.getDrawable(context, R.drawable.round_selection))
            holder.stagePic.setOnClickListener {
                listListeners?.onClick(currentItem)
            }
        }

        // Any best result of 0 or below shows as "нет", and for example 85 shows as "85%".
        var bestResult = "нет"
        if (currentItem.bestResult > 0) {
            bestResult = currentItem.bestResult.toString() + "%"
        }
        setTextViewHTML(holder.bestResultView, "Лучший результат: <b>" + bestResult + "</b>")

        setThemePanel(currentItem.themes, holder.stageThemePanel)
    }

    /**
     * Clears the panel first because a recycled layout still holds the previous stage's rows. sum
     * is the total question count across all themes.
     */
    private fun setThemePanel(themes: MutableList<ThemeClass>, layout: LinearLayout) {
        layout.removeAllViews()
        var sum = 0
        for (theme in themes) {
            sum += theme.questionNum
        }
        // Sorts the stage's own theme list in place by num, so the stored order changes too.
        if (themes.size > 1) {
            themes.sortBy { it.num }
        }
        for (theme in themes) {
            // share of the stage's questions in percent
            val percent = theme.questionNum.toDouble() / (sum / 100.0)
            val roundedPercent = round(percent, 2)
            val tv = TextView(context)
            tv.setParams(context)
            // The theme itself is turned into text by its toString.
            val text = "• " + theme + ", " + theme.questionNum + " (" + roundedPercent + ")"
            setTextViewHTML(tv, text)
            layout.addView(tv)
        }
        // The total line is added even when themes is empty, so an empty stage shows a total of 0,
        // with the word chosen by getQuestionTextByNumber for that count.
        val tv = TextView(context)
        tv.setParams(context)
        val text = "Всего " + sum + " " + getQuestionTextByNumber(sum)
        setTextViewHTML(tv, text)
        layout.addView(tv)
    }

    /**
     * Empties the list given to the constructor and redraws all rows.
     */
    fun clear() {
        stageClasses.clear()
        notifyDataSetChanged()
    }
}
