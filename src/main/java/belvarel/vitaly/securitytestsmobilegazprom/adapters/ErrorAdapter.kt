/*
 * Shows answered questions as cards that mark the user's wrong pick and the correct answer. Every
 * row uses the question_layout holder. onBindViewHolder reads the text-size setting and fills the
 * header, star, note and change icons, optional link icon and asset image. It then rebuilds one
 * row per answer, with a colored background and a right-aligned label. Taps on the row, star and
 * link icon go to three listeners; the last two can be set after construction and are skipped
 * while null. Stable ids come from each question's ids field.
 */
package belvarel.vitaly.securitytestsmobilegazprom.adapters

import android.content.Context
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView

import belvarel.vitaly.securitytestsmobilegazprom.R
import belvarel.vitaly.securitytestsmobilegazprom.classes.QuestionClass
import belvarel.vitaly.securitytestsmobilegazprom.listeners.OnFavoriteClickListeners
import belvarel.vitaly.securitytestsmobilegazprom.listeners.OnQuestionClickListener
import belvarel.vitaly.securitytestsmobilegazprom.services.getTextSizeSetting

class ErrorAdapter(private val questionClasses: MutableList<QuestionClass> = arrayListOf(),
               private val context: Context,
               private val clickListener: OnQuestionClickListener,
               private var linkListener: OnQuestionClickListener? = null,
               private var favoriteListener: OnFavoriteClickListeners? = null,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * With stable ids, RecyclerView matches rows across notifyDataSetChanged by getItemId, so two
     * questions sharing an ids value are treated as the same row.
     */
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

        // Read once per bind and applied to the header, question and every answer text. The cast
        // below holds because onCreateViewHolder only creates QuestionViewHolder.
        val textSize = getTextSizeSetting(context)
        (holder as QuestionViewHolder).bind(itemQuestion, clickListener)

        holder.num.textSize = textSize
        holder.name.textSize = textSize

        holder.num.text = "Ошибка № ${itemQuestion.num}"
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
        // Sends the item and its isFavorite value as read at tap time. A tap does nothing until a
        // favorite listener is set.
        holder.starButton.setOnClickListener {
            favoriteListener?.onClick(itemQuestion, itemQuestion.isFavorite)
        }
        // A linkId above zero shows the link icon. Zero or less hides it, and a GONE view takes no
        // taps, so a listener left from a recycled row does not fire.
        if (itemQuestion.linkId > 0) {
            holder.descPic.visibility = View.VISIBLE
            holder.descPic.setOnClickListener {
                linkListener?.onClick(itemQuestion)
            }
        } else {
            holder.descPic.visibility = View.GONE
        }
        if (itemQuestion.data != null) {
            // Opens an asset named after data; a missing file throws here.
            val inputStream = context.assets.open("img/${itemQuestion.data}.png")
            // use closes the asset stream after decoding, even if decoding throws.
            holder.pic.setImageBitmap(inputStream.use { BitmapFactory.decodeStream(it) })
            holder.pic.visibility = View.VISIBLE
        } else {
            holder.pic.visibility = View.GONE
        }

        // A recycled holder still holds answer rows from its previous item, so without this clear
        // the answers of several questions would pile up.
        holder.answersLayout.removeAllViews()
        itemQuestion.answers.forEach {
            val relativeLayout = RelativeLayout(context)
            val textView = TextView(context)
            val label = TextView(context)

            label.setTextSize(14f)
            label.setTextColor(ContextCompat.getColor(context, R.color.colorWhite))
            textView.setTextColor(holder.name.currentTextColor)
            textView.setTypeface(ResourcesCompat.getFont(context, R.font.roboto))

                // A chosen wrong answer gets falseColor and the label "Your answer". A true
                // answer, chosen or not, gets trueColor and "Correct answer". Any other answer is
                // transparent with an empty label. Example: the user picked 2 and 3 is correct, so
                // row 2 carries the user's label and row 3 the correct one.
                textView.textSize = textSize
                if (it.isUserChoose && !it.isTrue) {
                    textView.setBackground(ContextCompat.getDrawable(context, R.color.falseColor))
                    label.text = "Ваш ответ"
                } else if (it.isTrue) {
                    textView.setBackground(ContextCompat.getDrawable(context, R.color.trueColor))
                    label.text = "Правильный ответ"
                } else {
                    textView.setBackground(ContextCompat.getDrawable(context, R.color.transparentColor))
                }
                // dp to px
                val density = context.resources.displayMetrics.density
                // Adding 0.5 before truncating rounds to the nearest pixel. At density 2.75, 16dp
                // is 44 + 0.5 = 44.5, which gives 44 px, and 1dp is 2.75 + 0.5 = 3.25, which gives
                // 3 px.
                val answerPadding = (16 * density + 0.5f).toInt()
                val rowGap = (1 * density + 0.5f).toInt()
                textView.setPadding(answerPadding,answerPadding,answerPadding,answerPadding)
                // The 1dp top and bottom padding on each wrapper leaves a thin gap between answer
                // rows.
                relativeLayout.setPadding(0,rowGap,0,rowGap)
                textView.setLayoutParams(RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
                ))
                textView.text = "${it.num}. ${it.name}"

                val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
                // Pins the label to the right edge. Being added after the full-width answer text,
                // it is drawn on top of it.
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                label.setLayoutParams(params)
                // Keeps 8dp between the label and the right edge.
                label.setPadding(0,0,(8 * density + 0.5f).toInt(),0)
                label.typeface = ResourcesCompat.getFont(context, R.font.roboto_light)
                relativeLayout.addView(textView)
                relativeLayout.addView(label)
                holder.answersLayout.addView(relativeLayout)
        }
    }

    /**
     * The list passed to the constructor is held directly, so the caller's list is emptied as
     * well.
     */
    fun clear() {
        questionClasses.clear()
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return questionClasses.size
    }

    /**
     * For example, a question with ids 42 gets the row id 42L.
     */
    override fun getItemId(position: Int): Long {
        return questionClasses[position].ids.toLong()
    }
}
