/*
 * Holds the views of one question row in a RecyclerView list, each looked up once when the holder
 * is created. The adapter that binds the row fills these views itself. bind only attaches a
 * row-wide click handler that passes the bound question to the listener.
 */
package belvarel.vitaly.securitytestsmobilegazprom.adapters

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import belvarel.vitaly.securitytestsmobilegazprom.R
import belvarel.vitaly.securitytestsmobilegazprom.classes.QuestionClass
import belvarel.vitaly.securitytestsmobilegazprom.listeners.OnQuestionClickListener

class QuestionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val name: TextView = view.findViewById(R.id.nameQuestionText)
    val num: TextView = view.findViewById(R.id.numQuestionText)
    val answersLayout: LinearLayout = view.findViewById(R.id.answerQuestionLayout)
    val starButton: ImageView = view.findViewById(R.id.favoriteQuestionButton)
    val changeButton: ImageView = view.findViewById(R.id.changeQuestionButton)
    val noteImage: ImageView = view.findViewById(R.id.noteQuestionImage)
    val changeImage: ImageView = view.findViewById(R.id.changeQuestionImage)
    val pic: ImageView = view.findViewById(R.id.picQuestion)
    val descPic: ImageView = view.findViewById(R.id.descQuestionButton)

    /**
     * Runs on every bind and replaces any earlier handler, so a recycled holder always reports the
     * question it was last bound to.
     */
    fun bind(item: QuestionClass, listener: OnQuestionClickListener) {
        itemView.setOnClickListener {
            listener.onClick(item)
        }
    }
}
