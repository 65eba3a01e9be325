/*
 * Shows a list of questions in a RecyclerView, and can filter that list by text search, by theme
 * and by the change flag. Each row shows the question number and text, a favourite star, note and
 * change markers, an optional image from the assets and answer rows built at bind time. The init
 * block copies the starting list into originalQuestionClasses, which holds the full set. Each
 * filterData call empties questionClasses, refills it from that full set and writes searchName and
 * searchNum onto the shared question and answer objects. onBindViewHolder then compares those
 * fields with the plain ones to choose between plain text and setTextViewHTML.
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

import java.util.Locale

import belvarel.vitaly.securitytestsmobilegazprom.R
import belvarel.vitaly.securitytestsmobilegazprom.classes.QuestionClass
import belvarel.vitaly.securitytestsmobilegazprom.enums.FilterEnum
import belvarel.vitaly.securitytestsmobilegazprom.listeners.OnFavoriteClickListeners
import belvarel.vitaly.securitytestsmobilegazprom.listeners.OnQuestionClickListener
import belvarel.vitaly.securitytestsmobilegazprom.services.getSharedPrefBoolean
import belvarel.vitaly.securitytestsmobilegazprom.services.getTextSizeSetting
import belvarel.vitaly.securitytestsmobilegazprom.services.replaceSearchHTML
import belvarel.vitaly.securitytestsmobilegazprom.services.setTextViewHTML

class QuestionAdapter(
    private var questionClasses: MutableList<QuestionClass> = arrayListOf(),
    private var context: Context,
    private var clickListener: OnQuestionClickListener,
    private var favoriteListener: OnFavoriteClickListeners? = null,
    private var changeListener: OnQuestionClickListener? = null,
    private var linkListener: OnQuestionClickListener? = null,
    private val originalQuestionClasses: MutableList<QuestionClass> = arrayListOf()
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * If a non-empty originalQuestionClasses is passed in, the starting questions are appended to
     * it rather than replacing it. Stable ids must be turned on before any observer is attached,
     * which is why it happens here.
     */
    init {
        originalQuestionClasses.addAll(questionClasses)
        setHasStableIds(true)
    }

    /**
     * The click lambdas read these properties when a click happens, so a listener set after rows
     * are bound still receives later clicks.
     */
    fun setOnFavoriteClickListener(value: OnFavoriteClickListeners) {
        favoriteListener = value
    }

    fun setOnChangeClickListener(value: OnQuestionClickListener) {
        changeListener = value
    }

    fun setOnLinkClickListener(value: OnQuestionClickListener) {
        linkListener = value
    }

    /**
     * viewType is ignored, so every row uses question_layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return QuestionViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.question_layout, parent, false))
    }

    /**
     * The text size and both preferences are read again on each bind, so a changed setting shows
     * on rows bound after the change.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val itemQuestion = questionClasses[position]
        val textSize: Float = context.getTextSizeSetting()
        // The cast holds because onCreateViewHolder only creates QuestionViewHolder instances.
        val questionHolder = holder as QuestionViewHolder
        questionHolder.bind(itemQuestion, clickListener)
        questionHolder.num.textSize = textSize
        questionHolder.name.textSize = textSize

        // Plain text is used while searchNum still equals the number as a string. Otherwise the
        // marked-up searchNum is passed to setTextViewHTML. For example, with num 12 and query
        // "2", filterData rewrites searchNum, so this row takes the HTML branch.
        if (itemQuestion.num.toString() == itemQuestion.searchNum) {
            questionHolder.num.text = "Вопрос № ${itemQuestion.num}"
        } else {
            questionHolder.num.setTextViewHTML("Вопрос № ${itemQuestion.searchNum}")
        }

        if (itemQuestion.name == itemQuestion.searchName) {
            questionHolder.name.text = itemQuestion.name
        } else {
            questionHolder.name.setTextViewHTML(itemQuestion.searchName)
        }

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
        // When CHANGE_QUESTION_PREF is on, the change button is shown on every row.
        if (getSharedPrefBoolean(context.getString(R.string.CHANGE_QUESTION_PREF), context)) {
            questionHolder.changeButton.visibility = View.VISIBLE
        } else {
            questionHolder.changeButton.visibility = View.GONE
        }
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
            // isFavorite is read when the click happens, so the listener gets the state shown on
            // the star at that moment.
            favoriteListener?.onClick(itemQuestion, itemQuestion.isFavorite)
        }
        questionHolder.changeButton.setOnClickListener {
            changeListener?.onClick(itemQuestion)
        }
        // The link icon appears only for a positive linkId, so a linkId of 0 or below hides it.
        if (itemQuestion.linkId > 0) {
            questionHolder.descPic.visibility = View.VISIBLE
            questionHolder.descPic.setOnClickListener {
                linkListener?.onClick(itemQuestion)
            }
        } else {
            questionHolder.descPic.visibility = View.GONE
        }
        // data names a PNG under the assets img folder. If that file is missing, open throws. The
        // use call closes the stream once it has been decoded.
        if (itemQuestion.data != null) {
            val ims = context.assets.open("img/${itemQuestion.data}.png")
            val bmp = ims.use { BitmapFactory.decodeStream(it) }
            questionHolder.pic.setImageBitmap(bmp)
            questionHolder.pic.visibility = View.VISIBLE
        } else {
            questionHolder.pic.visibility = View.GONE
        }
        val hideAcceptBool = getSharedPrefBoolean(context.getString(R.string.HIDE_ACCEPT_PREF), context)
        // Holders are recycled, so the old answer rows must be removed or they would pile up under
        // the new ones.
        questionHolder.answersLayout.removeAllViews()
        for (ac in itemQuestion.answers) {
            val txtAnswer = TextView(context)
            txtAnswer.setTextColor(questionHolder.name.currentTextColor)
            txtAnswer.typeface = ResourcesCompat.getFont(context, R.font.roboto)
            txtAnswer.textSize = textSize
            // The correct answer gets trueColor unless HIDE_ACCEPT_PREF is set, in which case
            // every answer stays transparent.
            if (!hideAcceptBool && ac.isTrue) {
                txtAnswer.background = ContextCompat.getDrawable(context, R.color.trueColor)
            } else txtAnswer.background = ContextCompat.getDrawable(context, R.color.transparentColor)
            // 16dp converted to pixels
            val paddingDp = 16
            val scale: Float = context.resources.displayMetrics.density
            // Adding 0.5 rounds to the nearest pixel. For example, a density of 2.75 gives 16 ×
            // 2.75 + 0.5 = 44.5, which becomes 44 px.
            val padding = (paddingDp * scale + 0.5f).toInt()
            txtAnswer.setPadding(padding, padding, padding, padding)
            // This uses the same plain-or-HTML choice as the question text, based on what
            // filterData wrote into the answer's searchName.
            if (ac.name == ac.searchName) {
                txtAnswer.text = "${ac.num}. ${ac.name}"
            } else {
                txtAnswer.setTextViewHTML("${ac.num}. ${ac.searchName}")
            }
            questionHolder.answersLayout.addView(txtAnswer)
        }
    }

    override fun getItemCount(): Int = questionClasses.size

    /**
     * Each question's ids value must be unique, because RecyclerView uses it to track rows when
     * stable ids are on.
     */
    override fun getItemId(position: Int): Long {
        return questionClasses[position].ids.toLong()
    }

    /**
     * The query is lower-cased with Locale.ROOT and matched as a substring against the lower-cased
     * name, the number as a string and every answer name. A null themeId allows all themes, and
     * filterChangeEnable keeps only questions with isChange set. For example, with query "5",
     * question 15 matches on its number alone and is added once. Because questionClasses is
     * cleared, any list the caller passed in as questionClasses is emptied and refilled too.
     */
    fun filterData(
        filterType: FilterEnum,
        queryInit: String,
        themeId: Int? = null,
        filterChangeEnable: Boolean = false
    ) {
        var query: String = queryInit
        query = query.lowercase(Locale.ROOT)
        questionClasses.clear()
        if (query.isEmpty()) {
            // No query: reset highlighting and apply only the theme/change filters
            originalQuestionClasses.forEach { qc ->
                if (filterType == FilterEnum.TEXT) {
                    // The search fields are reset only for the TEXT filter type. With other types,
                    // an empty query leaves any earlier marks in place.
                    qc.searchName = qc.name
                    qc.searchNum = qc.num.toString()
                    qc.answers.forEach {
                        it.searchName = it.name
                    }
                }

                if ((themeId == null || themeId == qc.themeId) && (!filterChangeEnable || qc.isChange)) {
                    questionClasses.add(qc)
                }
            }
        } else
            originalQuestionClasses.forEach { qc ->
                if ((themeId == null || themeId == qc.themeId) && (!filterChangeEnable || qc.isChange)) {
                    val text = qc.name
                    val textNum = qc.num.toString()
                    var isAlreadyAdded = false
                    // Matching uses the lower-cased name, but replaceSearchHTML is given the
                    // original-case name together with the lower-cased query.
                    if (text.lowercase(Locale.ROOT).contains(query)) {
                        qc.searchName = qc.name
                        qc.searchName = replaceSearchHTML(query, qc.searchName)
                        questionClasses.add(qc)
                        isAlreadyAdded = true
                    } else qc.searchName = qc.name
                    if (textNum.lowercase(Locale.ROOT).contains(query)) {
                        qc.searchNum = qc.num.toString()
                        qc.searchNum = replaceSearchHTML(query, qc.num.toString())
                        // isAlreadyAdded stops a question that matches on several fields from
                        // being added more than once.
                        if (!isAlreadyAdded) {
                            questionClasses.add(qc)
                            isAlreadyAdded = true
                        }
                    } else qc.searchNum = qc.num.toString()
                    // Every answer is still checked after a match, so each matching answer gets
                    // its searchName rewritten, not just the first one.
                    qc.answers.forEach {
                        if (it.name.lowercase(Locale.ROOT).contains(query)) {
                            it.searchName = it.name
                            it.searchName = replaceSearchHTML(query, it.searchName)
                            if (!isAlreadyAdded)
                                questionClasses.add(qc)
                            isAlreadyAdded = true
                        } else it.searchName = it.name
                    }

                }
            }
        // The whole list is rebound, because the filter can change any number of rows.
        notifyDataSetChanged()
    }
}
