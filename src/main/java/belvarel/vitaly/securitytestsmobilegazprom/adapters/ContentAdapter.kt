/*
 * Feeds a RecyclerView with two kinds of rows, headers and items, and lets the list be narrowed by
 * category and by a text query. contentClasses is what is shown, and originalContentClasses keeps
 * the unfiltered set that each filter pass rebuilds the shown list from. swapFilter loads new data
 * and then calls filterData, which either restores the full set or keeps the matching items, adds
 * the headers they need, sorts them and renumbers their ids. Binding picks a holder by content
 * type and sets the item's name, highlight, flags and optional statistic pies. Fix-icon clicks go
 * to a listener that can be set after construction.
 */
package belvarel.vitaly.securitytestsmobilegazprom.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import java.util.Collections
import java.util.Locale

import belvarel.vitaly.securitytestsmobilegazprom.R
import belvarel.vitaly.securitytestsmobilegazprom.classes.ContentClass
import belvarel.vitaly.securitytestsmobilegazprom.comparators.ContentComparator
import belvarel.vitaly.securitytestsmobilegazprom.enums.ContentEnum
import belvarel.vitaly.securitytestsmobilegazprom.listeners.OnContentClickListeners
import belvarel.vitaly.securitytestsmobilegazprom.listeners.OnFixClickListeners
import belvarel.vitaly.securitytestsmobilegazprom.services.categoryHeadId
import belvarel.vitaly.securitytestsmobilegazprom.services.getCategoryStatistic
import belvarel.vitaly.securitytestsmobilegazprom.services.replaceSearchHTML
import belvarel.vitaly.securitytestsmobilegazprom.services.setStatisticPie
import belvarel.vitaly.securitytestsmobilegazprom.services.setTextViewHTML

class ContentAdapter(private val contentClasses: MutableList<ContentClass>,
                     private val context: Context, private val clickListener: OnContentClickListeners,
                     private val isStatisticView: Boolean,
                     private var fixListener: OnFixClickListeners? = null,
                     private val originalContentClasses: MutableList<ContentClass> = mutableListOf()): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Replaces the fix listener. Rows bound later read the new value when clicked, because their
     * handlers look up the field at click time.
     */
    fun setOnFixClickListener(value: OnFixClickListeners) {
        fixListener = value
    }

    init {
        // Takes a snapshot of the initial entries. filterData always rebuilds the shown list from
        // this snapshot, so clearing contentClasses there does not lose data.
        originalContentClasses.addAll(contentClasses)
        // Stable ids come from ContentClass.ids, so ids must stay unique within the shown list.
        // filterData renumbers them after a search for this reason.
        setHasStableIds(true)
    }

    companion object {
        private const val TYPE_HEAD = 0
        private const val TYPE_ITEM = 1
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == TYPE_ITEM) {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.content_item, parent, false)
            ContentItemHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.content_head, parent, false)
            ContentHeadHolder(view)
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Every content type other than ITEM is drawn as a header, including the regular, old and
        // fix header types created in filterData.
        return if (contentClasses[position].contentType == ContentEnum.ITEM) TYPE_ITEM else TYPE_HEAD
    }

    override fun getItemCount() = contentClasses.size

    override fun getItemId(position: Int): Long {
        return contentClasses[position].ids.toLong()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        val contentClass = contentClasses[position]

        if (holder is ContentHeadHolder) {
            holder.headerText.text = contentClass.name
        } else {

            // The cast is safe because getItemViewType sends only ITEM entries to TYPE_ITEM, and
            // onCreateViewHolder builds a ContentItemHolder for that type.
            holder as ContentItemHolder

            holder.bind(contentClass, clickListener)

            // Both branches set visibility because holders are recycled. Without the reset, a row
            // could keep the small label of the item it showed before.
            if (contentClass.typeText == null) {
                holder.smallContentName.visibility = View.GONE
            } else {
                holder.smallContentName.text = contentClass.typeText
                holder.smallContentName.visibility = View.VISIBLE
            }


            // searchShortName differs from shortName only after replaceSearchHTML has marked a
            // match, so only highlighted names go through the HTML setter.
            if (contentClass.shortName == contentClass.searchShortName) {
                holder.contentName.text = contentClass.shortName
            } else {
                setTextViewHTML(holder.contentName, contentClass.searchShortName)
            }

            if (contentClass.isFix) {
                holder.fixContent.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.svg_fix_enable))
            } else {
                holder.fixContent.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.svg_fix_disable))
            }

            // The handler is attached on every bind so that it captures this row's current item.
            // It passes the isFix value as it is at click time. If no fix listener has been set,
            // the click does nothing.
            holder.fixContent.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    fixListener?.onClick(contentClass, contentClass.isFix)
                }
            })

            if (contentClass.isActual) {
                holder.noActualContent.visibility = View.GONE
            } else {
                holder.noActualContent.visibility = View.VISIBLE
            }

            if (contentClass.isSaveExist) {
                holder.saveContent.visibility = View.VISIBLE
            } else {
                holder.saveContent.visibility = View.GONE
            }

            if (isStatisticView) {
                holder.statisticLine.visibility = View.VISIBLE
                val categoryStatistic = getCategoryStatistic(context, contentClass.guid)

                // Only a result of exactly two entries is drawn: index 0 feeds the test pie and
                // index 1 the question pie. Any other size, including empty, shows the
                // no-statistic text instead.
                if (categoryStatistic.size == 2) {
                    setStatisticPie(
                        categoryStatistic[0].count,
                        categoryStatistic[0].accept,
                        holder.testPie, context
                    )
                    setStatisticPie(
                        categoryStatistic[1].count,
                        categoryStatistic[1].accept,
                        holder.questionPie, context
                    )
                    holder.noStatisticText.visibility = View.GONE
                    holder.statisticPanel.visibility = View.VISIBLE

                    val dm = context.resources.displayMetrics
                    val width = dm.widthPixels
                    // Screens narrower than 500 pixels get smaller accept text. For example, a
                    // width of 480 px gives 10F, while 1080 px gives 14F.
                    if (width < 500) {
                        holder.acceptText.setTextSize(10F)
                    } else {
                        holder.acceptText.setTextSize(14F)
                    }
                } else {
                    holder.noStatisticText.visibility = View.VISIBLE
                    holder.statisticPanel.visibility = View.GONE
                }

            } else {
                holder.noStatisticText.visibility = View.GONE
                holder.statisticLine.visibility = View.GONE
                holder.statisticPanel.visibility = View.GONE
            }
        }
    }


    private fun filterData(queryInit: String) {

        // Lowercased with Locale.ROOT so it matches the same lowercasing of shortName below,
        // whatever the device locale.
        val query = queryInit.toLowerCase(Locale.ROOT)

        contentClasses.clear()

        // An empty query restores every original entry, headers included, and resets the search
        // copies so that no highlight is left over.
        if (query.isEmpty()) {

            originalContentClasses.forEach { cc ->
                cc.searchName = cc.name
                cc.searchShortName = cc.shortName
                contentClasses.add(cc)
            }

        } else {

            var counterValue = 1

            // Only ITEM entries are tested. The original headers are dropped here and replaced by
            // the ones built below, according to which kinds of match remain.
            originalContentClasses.forEach { cc ->
                if (cc.contentType == ContentEnum.ITEM) {
                    // Matching is a case-insensitive substring test. For example, query "net"
                    // matches a shortName of "Network".
                    if (cc.shortName!!.lowercase(Locale.ROOT).contains(query)) {
                        cc.searchShortName = cc.shortName
                        cc.searchShortName = replaceSearchHTML(query, cc.searchShortName)
                        contentClasses.add(cc)
                    } else {
                        // Non-matching items still get their search copy reset, so an old
                        // highlight is gone when a later query shows them again.
                        cc.searchShortName = cc.shortName
                    }
                }
            }

            // A header is added only if at least one kept item needs it. This check covers items
            // that are not fixed and are actual.
            if (contentClasses.any { !it.isFix && it.isActual }) {
                val mainContentClass = ContentClass()
                mainContentClass.name = "Актуальные категории:"
                mainContentClass.contentType = ContentEnum.REGULAR_HEAD
                contentClasses.add(mainContentClass)
            }

            if (contentClasses.any { !it.isFix && !it.isActual }) {
                val oldContentClass = ContentClass()
                oldContentClass.name = "Устаревшие категории:"
                oldContentClass.contentType = ContentEnum.OLD_HEAD
                // The old-categories header is marked not actual like the items it groups.
                // ContentComparator receives this flag along with the content type when ordering
                // rows.
                oldContentClass.isActual = false
                contentClasses.add(oldContentClass)
            }

            if (contentClasses.any { it.isFix }) {
                val fixContentClass = ContentClass()
                fixContentClass.name = "Избранные категории:"
                fixContentClass.contentType = ContentEnum.FIX_HEAD
                contentClasses.add(fixContentClass)
            }

            // ContentComparator decides where the new headers fall among the matched items.
            Collections.sort(contentClasses, ContentComparator());


            // Renumbers from 1 after sorting so the new headers get ids and every id stays unique
            // for stable ids. For example, three matches plus two headers get ids 1 to 5 in
            // display order.
            contentClasses.forEach { cc ->
                cc.ids = counterValue
                counterValue += 1
            }


        }

        // A full refresh is used because rows can be removed, added and reordered in one pass.
        notifyDataSetChanged()
    }

    /**
     * Loads new data, applies the category restriction, then reapplies the current query. Both
     * lists are cleared first, so the new data fully replaces the old.
     */
    fun swapFilter(data: MutableList<ContentClass>, query: String) {
        contentClasses.clear()
        originalContentClasses.clear()

        if (categoryHeadId != null) {
            // Keep headers and only the items of the selected category
            val categoryData = data.filter { x -> x.contentType != ContentEnum.ITEM || (x.contentType == ContentEnum.ITEM && x.headId == categoryHeadId) }

            contentClasses.addAll(categoryData)
        } else {
            contentClasses.addAll(data)
        }
        // The snapshot holds the category-filtered data, so later searches never show items from
        // other categories.
        originalContentClasses.addAll(contentClasses)

        filterData(query)
    }

}
