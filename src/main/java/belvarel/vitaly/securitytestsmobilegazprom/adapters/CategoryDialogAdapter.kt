/*
 * Shows a searchable list of categories in a RecyclerView and keeps a full copy of the items so
 * that a search can narrow the list and later restore it. The constructor copies the given items
 * into the second list. filterData rebuilds the shown list from that copy and sets each category's
 * search text, which onBindViewHolder then renders. Note that the list passed in is itself cleared
 * and refilled by each search.
 */
package belvarel.vitaly.securitytestsmobilegazprom.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import java.util.ArrayList
import java.util.Locale

import belvarel.vitaly.securitytestsmobilegazprom.R
import belvarel.vitaly.securitytestsmobilegazprom.classes.CategoryClass
import belvarel.vitaly.securitytestsmobilegazprom.listeners.OnCategoryClickListeners
import belvarel.vitaly.securitytestsmobilegazprom.services.replaceSearchHTML
import belvarel.vitaly.securitytestsmobilegazprom.services.setTextViewHTML

class CategoryDialogAdapter(private val categoryClasses: MutableList<CategoryClass>, private val clickListener: OnCategoryClickListeners,
    private val originalCategoryClasses: MutableList<CategoryClass> = ArrayList()) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    init {
        // Any items already in a non-empty third argument stay, and the initial items are added
        // after them.
        originalCategoryClasses.addAll(categoryClasses)
        // With stable ids, each category's ids value must be unique, because RecyclerView matches
        // rows to items by the number getItemId returns.
        setHasStableIds(true)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val cell: View = inflater.inflate(R.layout.category_dialog_item, parent, false)
        return CategoryItemHolder(cell)
    }

    override fun getItemId(position: Int): Long {
        return categoryClasses[position].ids.toLong()
    }

    override fun getItemCount(): Int {
        return categoryClasses.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val cc: CategoryClass = categoryClasses[position]
        val itemHolder: CategoryItemHolder = holder as CategoryItemHolder
        itemHolder.bind(cc, clickListener)

        // When the search text equals the name, it is set as plain text; any other value goes
        // through setTextViewHTML.
        if (cc.searchShortName == cc.shortName)
            itemHolder.categoryName.text = cc.shortName
        else
            itemHolder.categoryName.setTextViewHTML(cc.searchShortName)

        // The warning image shows only for categories that are not actual.
        if (!cc.isActual)
            itemHolder.actualImage.visibility = View.VISIBLE
        else
            itemHolder.actualImage.visibility = View.GONE

        if (cc.isFixCategory)
            itemHolder.fixImage.visibility = View.VISIBLE
        else
            itemHolder.fixImage.visibility = View.GONE

        // Hides the divider under the last row by comparing guids, so any other item with the same
        // guid as the last one also loses its divider.
        if (categoryClasses.last().guid == cc.guid)
            itemHolder.line.visibility = View.GONE
        else
            itemHolder.line.visibility = View.VISIBLE
    }


    fun filterData(queryInit: String) {
        // Both sides are lowercased with Locale.ROOT, so the match ignores case: the query "FIR"
        // matches the name "Fire".
        val query = queryInit.lowercase(Locale.ROOT)
        categoryClasses.clear()

        // An empty query restores every category and resets its search text.
        if(query.isEmpty())
            for(category in originalCategoryClasses) {
                category.searchShortName = category.shortName
                categoryClasses.add(category)
            }
        else
            for (category in originalCategoryClasses) {
                if (category.shortName.lowercase(Locale.ROOT).contains(query)) {
                    category.searchShortName = query.replaceSearchHTML(category.shortName)
                    categoryClasses.add(category)
                } else
                    category.searchShortName = category.shortName
            }

        // A full refresh is used because the list may have changed anywhere.
        notifyDataSetChanged()
    }
}
