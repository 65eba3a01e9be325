/*
 * Binds a list of navigation entries to rows inflated from one layout, choosing for each entry
 * which of the row's text, icon, divider and ads views to show. Each entry's enum kind and number
 * drive the look: LINE rows show only the divider, HEAD rows show light text, and the rest show
 * regular text with an icon only when the number is not negative. The holder's bind, and with it
 * the click listener, is called only for entries that are neither HEAD nor LINE.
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
import belvarel.vitaly.securitytestsmobilegazprom.classes.NavigationClass
import belvarel.vitaly.securitytestsmobilegazprom.enums.NavigationEnum
import belvarel.vitaly.securitytestsmobilegazprom.listeners.OnNavigationClickListeners

/**
 * The list is held by reference, so count and items are read afresh on each call and later changes
 * show only after the usual notify calls.
 */
class NavigationAdapter(private val navigationClasses : MutableList<NavigationClass>, private val context : Context,
                        private val clickListener: OnNavigationClickListeners)
    : RecyclerView.Adapter<NavigationHolder>(){


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NavigationHolder {
        return NavigationHolder(LayoutInflater.from(parent.context).inflate(R.layout.navigation_item, parent, false))
    }

    override fun getItemCount(): Int {
        return navigationClasses.size
    }

    override fun onBindViewHolder(holder: NavigationHolder, position: Int) {
        val navigationClass = navigationClasses[position]
        // Headers and dividers skip bind, so this call attaches no click listener to them.
        if (navigationClass.navigationEnum != NavigationEnum.HEAD &&
            navigationClass.navigationEnum != NavigationEnum.LINE) {
            holder.bind(navigationClass, clickListener)
        }
        holder.itemText.text = navigationClass.name

        // Every branch sets all three visibilities because holders are recycled: a holder last
        // used for a divider must get its text made visible again when it shows a header.
        if (navigationClass.navigationEnum == NavigationEnum.LINE) {
            holder.itemText.visibility = View.GONE
            holder.itemImage.visibility = View.GONE
            holder.line.visibility = View.VISIBLE
        } else if (navigationClass.navigationEnum == NavigationEnum.HEAD) {
            holder.itemText.visibility = View.VISIBLE
            holder.itemImage.visibility = View.GONE
            holder.line.visibility = View.GONE
            holder.itemText.typeface = ResourcesCompat.getFont(context, R.font.roboto_light)
        } else {
            // Negative numbers mark the trailing entries, -1 to -4 in getNavigationItems, which
            // show text without an icon.
            if (navigationClass.number < 0) {
                holder.itemText.visibility = View.VISIBLE
                holder.itemImage.visibility = View.GONE
                holder.line.visibility = View.GONE
                holder.itemText.typeface = ResourcesCompat.getFont(context, R.font.roboto)
            } else {
                holder.itemText.visibility = View.VISIBLE
                holder.itemImage.visibility = View.VISIBLE
                holder.line.visibility = View.GONE
                holder.itemText.typeface = ResourcesCompat.getFont(context, R.font.roboto)
            }
        }
        // Icons are picked by number only for REGULAR entries; number 3, for example, gets the
        // educate drawable, while numbers outside 1 to 9 leave the previous drawable in place.
        if (navigationClass.navigationEnum == NavigationEnum.REGULAR) {
            when (navigationClass.number) {
                1 -> holder.itemImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.svg_exam_navigation))
                2 -> holder.itemImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.svg_list_navigation))
                3 -> holder.itemImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.svg_educate_navigation))
                4 -> holder.itemImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.svg_theme_navigation))
                5 -> holder.itemImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.svg_runner_navigation))
                6 -> holder.itemImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.svg_search))
                7 -> holder.itemImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.svg_star_navigation))
                8 -> holder.itemImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.svg_error_navigation))
                9 -> holder.itemImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.svg_note_navigation))
            }
        }
        // Only entry -4 shows the ads text; the else branch hides it again on recycled rows.
        if (navigationClass.number == -4)
            holder.adsItem.visibility = View.VISIBLE
        else
            holder.adsItem.visibility = View.GONE
    }
}
