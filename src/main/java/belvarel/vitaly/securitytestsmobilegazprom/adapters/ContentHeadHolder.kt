/*
 * Holds the text view of a header row in the content list, which ContentAdapter fills with the
 * row's name.
 */
package belvarel.vitaly.securitytestsmobilegazprom.adapters

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import belvarel.vitaly.securitytestsmobilegazprom.R

class ContentHeadHolder(view: View) : RecyclerView.ViewHolder(view) {
    val headerText: TextView = view.findViewById(R.id.headerContentTextView)
}
