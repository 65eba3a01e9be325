/*
 * Draws one question page from the QuestionClass that newFragment puts into the arguments, and
 * redraws the answer views on every choice and on each "updateFragmentFont" broadcast. Whether the
 * test is active and whether it is an error test comes from the host TestActivity. The display
 * preferences are read again on each redraw, so a setting change shows on the next setAnswers. A
 * choice first marks the answers of the question held here, then reports it to the activity,
 * redraws, and asks the activity to refresh that question's position.
 */
package belvarel.vitaly.securitytestsmobilegazprom.fragments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import kotlinx.android.synthetic.main.fragment_test.*

import belvarel.vitaly.securitytestsmobilegazprom.R
import belvarel.vitaly.securitytestsmobilegazprom.activities.TestActivity
import belvarel.vitaly.securitytestsmobilegazprom.classes.AnswerClass
import belvarel.vitaly.securitytestsmobilegazprom.classes.QuestionClass
import belvarel.vitaly.securitytestsmobilegazprom.services.getSharedPrefBoolean
import belvarel.vitaly.securitytestsmobilegazprom.services.getSharedPrefBooleanInvertDefault
import belvarel.vitaly.securitytestsmobilegazprom.services.getTextSizeSetting
import belvarel.vitaly.securitytestsmobilegazprom.services.setTextViewHTML

/**
 * One page of TestActivity's pager: the question, its picture and its answers. A choice is handed
 * to the activity through setUserAnswer and updateQuestion.
 */
class TestFragment : Fragment() {
    companion object {
        private const val QUESTION_EXTRA = "QUESTION_EXTRA"
        /**
         * Length of the fade-in for a just chosen answer, in milliseconds.
         */
        private const val ANIMATE_DURATION = 300L
        /**
         * The question travels as a Serializable argument, so a recreated fragment gets it back
         * from its arguments.
         */
        fun newFragment(question: QuestionClass): TestFragment {
            val bundle = Bundle()
            val fragment = TestFragment()
            bundle.putSerializable(QUESTION_EXTRA, question)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Set in onViewCreated before the receiver is registered or setAnswers runs.
     */
    private lateinit var question: QuestionClass

    /**
     * A font-size broadcast rebuilds the answers; setAnswers also applies the size to the question
     * text.
     */
    private val updateFontReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            setAnswers()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_test, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // requireArguments throws if the fragment was not built with arguments, as newFragment
        // does.
        question = requireArguments().getSerializable(QUESTION_EXTRA) as QuestionClass
        questionTestText.setTextViewHTML(question.name)
        // data names a PNG in the assets img folder, e.g. "q_img" loads "img/q_img.png".
        if (question.data != null) {
            // The stream is closed by use after decoding; assets.open throws if no such file
            // exists.
            requireContext().assets.open("img/${question.data}.png").use {
                questionTestImage.setImageBitmap(BitmapFactory.decodeStream(it))
            }
            questionTestImage.visibility = View.VISIBLE
        }
        // Lives from here until onDestroyView, which is when the views it redraws exist.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(updateFontReceiver, IntentFilter("updateFragmentFont"))
        setAnswers()
    }

    override fun onDestroyView() {
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(updateFontReceiver)
        super.onDestroyView()
    }

    private fun chooseAnswer(answer: AnswerClass) {
        // Outside TestActivity a tap is ignored.
        val testActivity = activity as? TestActivity ?: return
        // A finished test is read-only; with CHOOSE_BLOCK_PREF the first choice is final.
        if (!testActivity.isActiveTest() ||
            (question.isQuestionComplete && getString(R.string.CHOOSE_BLOCK_PREF).getSharedPrefBoolean(requireContext()))
        )
            return
        // Exactly the tapped answer, matched by id, is flagged; every other answer's choice is
        // cleared.
        question.answers.forEach { it.isUserChoose = it.id == answer.id }
        // The activity records the choice by question id and answer id.
        testActivity.setUserAnswer(question.id, answer.id)
        // Passing the id makes only the newly chosen answer fade in.
        setAnswers(answer.id)
        // The activity is told the question's list position.
        testActivity.updateQuestion(question.listPosition)
    }

    /**
     * Draws the answers. Right and wrong show once the test is over, in an error test, and with
     * RESULT_SHOW_PREF; otherwise the choice only gets the neutral colour. COLOR_LIGHT_PREF takes
     * the bright colours, ANIMATE_TEST_PREF fades the just chosen answer in.
     */
    private fun setAnswers(animateId: Int? = null) {
        val context = requireContext()
        // Outside TestActivity nothing is drawn.
        val testActivity = activity as? TestActivity ?: return
        val isActive = testActivity.isActiveTest()
        // Example: an active test that is not an error test, with RESULT_SHOW_PREF off, gives
        // false, so a choice shows only the neutral colour.
        val isResultShow = !isActive || testActivity.isErrorTestType() ||
                getString(R.string.RESULT_SHOW_PREF).getSharedPrefBoolean(context)
        val isBright = getString(R.string.COLOR_LIGHT_PREF).getSharedPrefBoolean(context)
        val isAnimate = getString(R.string.ANIMATE_TEST_PREF).getSharedPrefBooleanInvertDefault(context)
        val textSize = context.getTextSizeSetting()
        // 16 dp converted to pixels and rounded to the nearest; at density 2.0 this gives 32.5,
        // which becomes 32.
        val padding = (16 * context.resources.displayMetrics.density + 0.5f).toInt()
        questionTestText.textSize = textSize
        // The old views are removed first, so repeated redraws never duplicate answers.
        answersTestLayout.removeAllViews()
        question.answers.forEach { ac ->
            val txtAnswer = TextView(context)
            txtAnswer.setTextViewHTML("${ac.num}. ${ac.name}")
            txtAnswer.textSize = textSize
            txtAnswer.typeface = ResourcesCompat.getFont(context, R.font.roboto)
            txtAnswer.setPadding(padding, padding, padding, padding)
            val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            params.topMargin = padding / 2
            txtAnswer.layoutParams = params
            // The right answer is also shown beside a wrong choice, and in a finished test for an
            // unanswered question.
            val colorId = when {
                // Branch order matters. With results shown, a completed question where B was
                // chosen and A is right colours A true (second branch), B false (third branch) and
                // the rest disabled. With results hidden B gets the choose colour and A stays
                // disabled.
                ac.isUserChoose && !isResultShow -> if (isBright) R.color.chooseTestColor else R.color.chooseColor
                ac.isTrue && isResultShow && (question.isQuestionComplete || !isActive) ->
                    if (isBright) R.color.trueTestColor else R.color.trueColor
                ac.isUserChoose -> if (isBright) R.color.falseTestColor else R.color.falseColor
                else -> R.color.disableTestColor
            }
            txtAnswer.setBackgroundColor(ResourcesCompat.getColor(resources, colorId, null))
            // In bright mode coloured answers get white text; disabled ones keep the dark text.
            txtAnswer.setTextColor(ResourcesCompat.getColor(resources,
                if (isBright && colorId != R.color.disableTestColor) R.color.colorWhite else R.color.blackTestTextColor, null))
            // A finished test gets no click listeners, so its answers can't be changed.
            if (isActive)
                txtAnswer.setOnClickListener { chooseAnswer(ac) }
            // Only the answer passed as animateId starts transparent and fades to full opacity.
            if (isAnimate && ac.id == animateId) {
                txtAnswer.alpha = 0f
                txtAnswer.animate().alpha(1f).setDuration(ANIMATE_DURATION)
            }
            answersTestLayout.addView(txtAnswer)
        }
    }
}
