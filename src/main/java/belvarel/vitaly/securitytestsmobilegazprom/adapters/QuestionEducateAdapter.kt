/*
 * Shows questions in a study list that reuses question_layout, always showing the plain number,
 * text and answers and never any search marks. The correct answer is tinted unless hideAnswers is
 * set. That flag is read from HIDE_EDUCATE_PREF when the adapter is built and read again only in
 * swapAccept. The change button is always hidden. Favourite and link listeners can be passed in or
 * set later, and clicks read them at click time.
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
import belvarel.vitaly.securitytestsmobilegazprom.services.getSharedPrefBoolean
import belvarel.vitaly.securitytestsmobilegazprom.services.getTextSizeSetting
import belvarel.vitaly.securitytestsmobilegazprom.services.setTextViewHTML

class QuestionEducateAdapter(
    private var questionClasses: MutableList<QuestionClass> = arrayListOf(),
    private var context: Context,
    private var clickListener: OnQuestionClickListener,
    private var linkListener: OnQuestionClickListener? = null,
    private var favoriteListener: OnFavoriteClickListeners? = null
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * This value is cached here, so a later change to the preference has no effect until
     * swapAccept is called.
     */
    private var hideAnswers: Boolean = getSharedPrefBoolean(context.getString(R.string.HIDE_EDUCATE_PREF), context)

    init {
        setHasStableIds(true)
    }

    fun setOnFavoriteClickListener(value: OnFavoriteClickListeners) {
        favoriteListener = value
    }

    fun setOnLinkClickListener(value: OnQuestionClickListener) {
        linkListener = value
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return QuestionViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.question_layout, parent, false))
    }

    /**
     * The text size is read on each bind, so a changed setting applies to rows bound after the
     * change.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val itemQuestion = questionClasses[position]
        val textSize: Float = context.getTextSizeSetting()
        val questionHolder = holder as QuestionViewHolder
        questionHolder.bind(itemQuestion, clickListener)
        questionHolder.num.textSize = textSize
        questionHolder.name.textSize = textSize

        // The searchNum and searchName fields are ignored here, so no search marks are shown even
        // if another adapter set them on the same objects.
        questionHolder.num.text = "Вопрос № ${itemQuestion.num}"
        questionHolder.name.text = itemQuestion.name

        if (itemQuestion.isFavorite) {
            questionHolder.starButton.setImageDrawable(
                ResourcesCompat.getDrawable(
                    context.resources,
                    R.drawable.svg_star,
                    null
                )
            )
        } else {
            questionHolder.starButton.setImageDrawable(
                ResourcesCompat
                    .getDrawable(
                        context.resources,
                        R.drawable.svg_star_gray,
                        null
                    )
            )
        }
        // The change button is hidden on every row, whatever the preference says.
        questionHolder.changeButton.visibility = View.GONE

        if (itemQuestion.isNoteExist) {
            questionHolder.noteImage.visibility = View.VISIBLE
        } else {
            questionHolder.noteImage.visibility = View.GONE
        }
        if (itemQuestion.isChange) {
            questionHolder.changeImage.visibility = View.VISIBLE
        } else {
            questionHolder.changeImage.visibility = View.GONE
        }
        questionHolder.starButton.setOnClickListener {
            favoriteListener?.onClick(itemQuestion, itemQuestion.isFavorite)
        }

        // The link icon and its click handler appear only for a positive linkId.
        if (itemQuestion.linkId > 0) {
            questionHolder.descPic.visibility = View.VISIBLE
            questionHolder.descPic.setOnClickListener {
                linkListener?.onClick(itemQuestion)
            }
        } else {
            questionHolder.descPic.visibility = View.GONE
        }
        // data names a PNG under the assets img folder, as in QuestionAdapter.
        if (itemQuestion.data != null) {
            // If the named PNG is missing, open throws. The use call closes the stream after
            // decoding.
            questionHolder.pic.setImageBitmap(context.assets.open("img/${itemQuestion.data}.png").use { BitmapFactory.decodeStream(it) })
            questionHolder.pic.visibility = View.VISIBLE
        } else {
            questionHolder.pic.visibility = View.GONE
        }
        // The old answer rows are removed because holders are recycled, otherwise answers from
        // earlier items would remain.
        questionHolder.answersLayout.removeAllViews()
        for (ac in itemQuestion.answers) {
            val txtAnswer = TextView(context)
            txtAnswer.setTextColor(questionHolder.name.currentTextColor)
            txtAnswer.typeface = ResourcesCompat.getFont(context, R.font.roboto)
            txtAnswer.textSize = textSize
            if (ac.isTrue && !hideAnswers) {
                txtAnswer.background = ContextCompat.getDrawable(context, R.color.trueColor)
            } else txtAnswer.background = ContextCompat.getDrawable(context, R.color.transparentColor)
            // 16dp converted to pixels
            val paddingDp = 16
            val scale: Float = context.resources.displayMetrics.density
            // For example, a density of 3.0 gives 16 × 3 + 0.5 = 48.5, which becomes 48 px.
            val padding = (paddingDp * scale + 0.5f).toInt()
            txtAnswer.setPadding(padding, padding, padding, padding)
            txtAnswer.text = "${ac.num}. ${ac.name}"
            questionHolder.answersLayout.addView(txtAnswer)
        }
    }

    override fun getItemCount(): Int = questionClasses.size

    /**
     * ids must be unique per question for stable ids to track rows correctly.
     */
    override fun getItemId(position: Int): Long {
        return questionClasses[position].ids.toLong()
    }

    /**
     * This empties the list object passed to the constructor, so any caller holding that list sees
     * it become empty.
     */
    fun clear() {
        questionClasses.clear()
        notifyDataSetChanged()
    }

    /**
     * Call this after changing HIDE_EDUCATE_PREF. It re-reads the flag and rebinds every row so
     * the tint of the correct answers follows the new value.
     */
    fun swapAccept() {
        hideAnswers = getSharedPrefBoolean(context.getString(R.string.HIDE_EDUCATE_PREF), context)
        notifyDataSetChanged()
    }
}
