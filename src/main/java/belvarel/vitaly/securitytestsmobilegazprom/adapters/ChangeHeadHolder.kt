/*
 * Holds the single text view of a header row, which ChangeAdapter fills with the entry's name.
 */
package belvarel.vitaly.securitytestsmobilegazprom.adapters

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import belvarel.vitaly.securitytestsmobilegazprom.R

class ChangeHeadHolder(view: View) : RecyclerView.ViewHolder(view) {

    val headerText: TextView = view.findViewById(R.id.headChangeText)

}
