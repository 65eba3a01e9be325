/*
 * Lists change entries in a RecyclerView with two row kinds: header rows for HEAD entries and item
 * rows for all others. getItemViewType picks the kind, onCreateViewHolder inflates the matching
 * layout, and onBindViewHolder fills it in. Question items show in bold with no check image, and
 * other items show a checked or unchecked image. A tap on a row goes to the click listener, and a
 * tap on the check image goes to the optional check listener.
 */
package belvarel.vitaly.securitytestsmobilegazprom.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView

import belvarel.vitaly.securitytestsmobilegazprom.R
import belvarel.vitaly.securitytestsmobilegazprom.classes.ChangeClass
import belvarel.vitaly.securitytestsmobilegazprom.enums.ChangeTypeEnum
import belvarel.vitaly.securitytestsmobilegazprom.listeners.OnChangeClickListeners
import belvarel.vitaly.securitytestsmobilegazprom.listeners.OnCheckClickListeners
import belvarel.vitaly.securitytestsmobilegazprom.services.getTextSizeSetting

class ChangeAdapter(private val changeClasses: MutableList<ChangeClass>, private val context: Context, private val clickListener: OnChangeClickListeners,
    private var checkListener: OnCheckClickListeners? = null) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Can be set after rows are bound: the image click lambda reads checkListener only at tap
     * time, so the new listener also applies to rows already on screen.
     */
    fun setOnCheckClickListener(value: OnCheckClickListeners) {
        checkListener = value
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val cell: View
        val inflater = LayoutInflater.from(parent.context)
        // Any view type other than TYPE_ITEM gets the header layout.
        return when (viewType) {
            TYPE_ITEM -> {
                cell = inflater.inflate(R.layout.change_item, parent, false)
                ChangeItemHolder(cell)
            }
            else -> {
                cell = inflater.inflate(R.layout.change_head, parent, false)
                ChangeHeadHolder(cell)
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        return if (changeClasses[position].changeType == ChangeTypeEnum.HEAD) TYPE_HEAD
        else TYPE_ITEM
    }

    override fun getItemCount(): Int {
        return changeClasses.size
    }

    /**
     * Copies the given items into the adapter's own list and redraws every row.
     */
    fun swap(data: List<ChangeClass>) {
        changeClasses.clear()
        changeClasses.addAll(data)
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val changeClass: ChangeClass = changeClasses[position]

        // The holder's class shows the row kind, because getItemViewType decided which holder was
        // created for this position.
        if (holder is ChangeHeadHolder)
            holder.headerText.text = changeClass.name
        else {
            holder as ChangeItemHolder
            holder.bind(changeClass, clickListener)
            // The text size is read from the settings on every bind, so a changed setting shows
            // once rows are bound again.
            holder.changeName.textSize = context.getTextSizeSetting()
            holder.changeName.text = changeClass.name
            if (changeClass.changeType == ChangeTypeEnum.QUESTION) {
                // The font and the image visibility are set in both branches because holders are
                // reused; otherwise a recycled question row would keep its bold font on a normal
                // item.
                holder.changeName.typeface = ResourcesCompat.getFont(context, R.font.roboto_bold)
                holder.trueImage.visibility = View.GONE
            } else {
                holder.changeName.typeface = ResourcesCompat.getFont(context, R.font.roboto)
                if (changeClass.isTrue)
                    holder.trueImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.svg_check))
                else
                    holder.trueImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.svg_uncheck))
                holder.trueImage.visibility = View.VISIBLE
            }
            holder.trueImage.setOnClickListener {
                // Passes the isTrue value the row was bound with; the adapter does not change it,
                // so the image only updates after the data is changed and the row is bound again.
                checkListener?.onClick(changeClass, changeClass.isTrue)
            }
            if (changeClass.isChange)
                holder.isChangeImage.visibility = View.VISIBLE
            else
                holder.isChangeImage.visibility = View.GONE
        }
    }

    companion object {

        /**
         * These are the values returned by getItemViewType and checked in onCreateViewHolder.
         */
        private const val TYPE_HEAD = 0
        private const val TYPE_ITEM = 1
    }
}
