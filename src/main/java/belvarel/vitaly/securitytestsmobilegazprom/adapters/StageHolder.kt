/*
 * Looks up the stage row's views once, when the holder is created, and exposes them so an adapter
 * can fill them. The bind method only makes the whole row clickable.
 */
package belvarel.vitaly.securitytestsmobilegazprom.adapters

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import belvarel.vitaly.securitytestsmobilegazprom.R
import belvarel.vitaly.securitytestsmobilegazprom.classes.StageClass
import belvarel.vitaly.securitytestsmobilegazprom.listeners.OnStageClickListeners

class StageHolder(view: View) : RecyclerView.ViewHolder(view) {
    val stageSavePic: ImageView = view.findViewById(R.id.saveStageImage)
    val stageTextView: TextView = view.findViewById(R.id.stageText)
    val stagePic: ImageView = view.findViewById(R.id.viewStagePic)
    val stageThemePanel: LinearLayout = view.findViewById(R.id.stageLinearEducate)
    val bestResultView: TextView = view.findViewById(R.id.bestResult)

    /**
     * Only attaches the row click. Text, pictures and visibility of the exposed views are left to
     * the caller. A recycled holder gets a new listener on each bind, so a click always reports
     * the stage bound most recently.
     */
    fun bind(item: StageClass, listener: OnStageClickListeners) {
        itemView.setOnClickListener { listener.onClick(item) }
    }
}
