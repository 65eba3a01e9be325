/*
 * Shows favorite questions as cards with the correct answer highlighted, and lets a favorite be
 * dropped from the list. Binding fills a question card: text size from settings, header, star,
 * note and change icons, optional link icon and asset image, then one padded TextView per answer.
 * The star and link taps go to listeners that can be set after construction. swapFavorite removes
 * a question by guid and refreshes the list, while guids and questions expose its current
 * contents. Stable ids come from each question's ids field.
 */
package belvarel.vitaly.securitytestsmobilegazprom.adapters

import android.content.Context
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView

import belvarel.vitaly.securitytestsmobilegazprom.R
import belvarel.vitaly.securitytestsmobilegazprom.classes.QuestionClass
import belvarel.vitaly.securitytestsmobilegazprom.listeners.OnFavoriteClickListeners
import belvarel.vitaly.securitytestsmobilegazprom.listeners.OnQuestionClickListener
import belvarel.vitaly.securitytestsmobilegazprom.services.getTextSizeSetting

class FavoriteAdapter(private val questionClasses: MutableList<QuestionClass> = arrayListOf(),
               private val context: Context,
               private val clickListener: OnQuestionClickListener,
               private var linkListener: OnQuestionClickListener? = null,
               private var favoriteListener: OnFavoriteClickListeners? = null,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    init {
        setHasStableIds(true)
    }

    fun setOnFavoriteClickListener(value: OnFavoriteClickListeners) {
        this.favoriteListener = value
    }

    fun setOnLinkClickListener(value: OnQuestionClickListener) {
        this.linkListener = value
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view =  inflater.inflate(R.layout.question_layout, parent, false)
        return QuestionViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val itemQuestion: QuestionClass = this.questionClasses[position]

        val textSize = getTextSizeSetting(context)
        (holder as QuestionViewHolder).bind(itemQuestion, clickListener)

        holder.num.textSize = textSize
        holder.name.textSize = textSize

        holder.num.text = "Вопрос № ${itemQuestion.num}"
        holder.name.text = itemQuestion.name
        if (itemQuestion.isFavorite) {
            holder.starButton.setImageDrawable(ResourcesCompat.getDrawable(context.resources,R.drawable.svg_star, null))
        } else holder.starButton.setImageDrawable(ResourcesCompat.getDrawable(context.resources,R.drawable.svg_star_gray, null))
        holder.changeButton.visibility = View.GONE
        if (itemQuestion.isNoteExist) {
            holder.noteImage.visibility = View.VISIBLE
        } else holder.noteImage.visibility = View.GONE
        if (itemQuestion.isChange) {
            holder.changeImage.visibility = View.VISIBLE
        } else holder.changeImage.visibility = View.GONE
        // Reads isFavorite at tap time. The tap does nothing while no favorite listener is set.
        holder.starButton.setOnClickListener {
            favoriteListener?.onClick(itemQuestion, itemQuestion.isFavorite)
        }
        if (itemQuestion.linkId > 0) {
            holder.descPic.visibility = View.VISIBLE
            holder.descPic.setOnClickListener {
                linkListener?.onClick(itemQuestion)
            }
        } else {
            holder.descPic.visibility = View.GONE
        }
        if (itemQuestion.data != null) {
            // Opens img/<data>.png from assets. A missing file throws here, and use closes the
            // stream after decoding.
            val inputStream = context.assets.open("img/${itemQuestion.data}.png")
            holder.pic.setImageBitmap(inputStream.use { BitmapFactory.decodeStream(it) })
            holder.pic.visibility = View.VISIBLE
        } else {
            holder.pic.visibility = View.GONE
        }

        // Clears answer views left from the item this recycled holder showed before.
        holder.answersLayout.removeAllViews()
        itemQuestion.answers.forEach {
            val textView = TextView(context)

            textView.setTextColor(holder.name.currentTextColor)
            textView.setTypeface(ResourcesCompat.getFont(context, R.font.roboto))
            textView.textSize = textSize
            // Only true answers are tinted. Unlike ErrorAdapter, the user's own choice is not
            // marked.
            if (it.isTrue) {
                textView.setBackground(ContextCompat.getDrawable(context, R.color.trueColor))
            } else {
                textView.setBackground(ContextCompat.getDrawable(context, R.color.transparentColor))
            }
            // 16dp to px
            val answerPadding = (16 * context.resources.displayMetrics.density + 0.5f).toInt()
            textView.setPadding(answerPadding,answerPadding,answerPadding,answerPadding)
            textView.text = "${it.num}. ${it.name}"
            holder.answersLayout.addView(textView)
        }
    }

    /**
     * Copies the list, then refills the original with every item whose guid differs, so all
     * entries with that guid go. Example: [a, b, a] with guid a leaves [b]. An unknown guid leaves
     * the list as it was but still refreshes every row.
     */
    fun swapFavorite(questionGuid: String) {
        val tempList = arrayListOf<QuestionClass>()
        tempList.addAll(questionClasses)
        questionClasses.clear()
        questionClasses.addAll(tempList.filter {
            it.guid != questionGuid})
        notifyDataSetChanged()
    }

    /**
     * Builds a new list of guids in display order, so later changes to the adapter do not alter
     * it.
     */
    val guids: List<String> get() {
        return questionClasses.map { it.guid }.toList()
    }

    fun clear() {
        questionClasses.clear()
        notifyDataSetChanged()
    }

    /**
     * Returns the live backing list, not a copy. Changes made through it show only after a notify
     * call.
     */
    val questions: MutableList<QuestionClass> get() {
        return questionClasses
    }

    override fun getItemCount(): Int {
        return questionClasses.size
    }

    /**
     * The row id is the question's ids value as a Long.
     */
    override fun getItemId(position: Int): Long {
        return questionClasses[position].ids.toLong()
    }
}
