/*
 * Shows exam statistics for the current category. onCreateView loads the category and sets the
 * header text. It then asks the service functions for category-wide and per-theme statistics and
 * passes them to setHeadPanel and setThemePanel, which switch panels on or off and fill the pie
 * charts and HTML texts. The context and activity come from the attached fragment, and fall back
 * to mainActivityReference when it is detached. Menu actions hand off to MainActivity;
 * currentCategory must be loaded first, because several paths dereference it with !!.
 */
package belvarel.vitaly.securitytestsmobilegazprom.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import com.github.mikephil.charting.charts.PieChart

import belvarel.vitaly.securitytestsmobilegazprom.R
import belvarel.vitaly.securitytestsmobilegazprom.activities.MainActivity
import belvarel.vitaly.securitytestsmobilegazprom.classes.CategoryClass
import belvarel.vitaly.securitytestsmobilegazprom.classes.StatisticClass
import belvarel.vitaly.securitytestsmobilegazprom.classes.ThemeClass
import belvarel.vitaly.securitytestsmobilegazprom.enums.MainFragmentEnum
import belvarel.vitaly.securitytestsmobilegazprom.services.getAllThemes
import belvarel.vitaly.securitytestsmobilegazprom.services.getCategoryStatistic
import belvarel.vitaly.securitytestsmobilegazprom.services.getCategoryThemesStatistic
import belvarel.vitaly.securitytestsmobilegazprom.services.getCurrentCategory
import belvarel.vitaly.securitytestsmobilegazprom.services.mainActivityReference
import belvarel.vitaly.securitytestsmobilegazprom.services.setStatisticPie
import belvarel.vitaly.securitytestsmobilegazprom.services.setTextViewHTML

class StatisticFragment : Fragment() {
    /**
     * Holds the context between onAttach and onDetach, and is null outside that span.
     */
    private var privateContext: Context? = null
    /**
     * Uses the stored context when set, otherwise the activity's application context, then
     * mainActivityReference's; it throws if none of these is available.
     */
    private val fragmentContext: Context
        get() = if (privateContext == null)
            activity?.applicationContext ?: mainActivityReference!!.applicationContext!! else privateContext!!
    /**
     * Falls back to mainActivityReference when the fragment has no activity; it throws if that is
     * also null.
     */
    private val fragmentActivity: FragmentActivity
        get() = activity ?: mainActivityReference!!
    /**
     * Set in onCreateView and later passed to the clear-statistic menu action.
     */
    private var currentCategory: CategoryClass? = null

    companion object {
        fun newFragment() = StatisticFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_statistic, container, false)

        // Объект TextView со статистикой
        val infoText : TextView = rootView.findViewById(R.id.topStatisticText)
        // Объект PieChart с тестовыми данными
        val testChart : PieChart = rootView.findViewById(R.id.statisticTestChart)
        // Объект PieChart с правильными ответами
        val acceptChart : PieChart = rootView.findViewById(R.id.statisticAcceptChart)
        // Объект TextView с тестовыми данными
        val testText : TextView = rootView.findViewById(R.id.statisticTestText)
        // Объект TextView с правильными ответами
        val acceptText : TextView = rootView.findViewById(R.id.statisticAcceptText)
        // Shown in place of statisticPanel when the category statistic does not have the expected
        // shape.
        val noStatistic : TextView = rootView.findViewById(R.id.noStatisticView)
        // Основной LinearLayout, который содержит в себе статистику
        val statisticPanel : LinearLayout = rootView.findViewById(R.id.statisticExistPanel)
        // Hidden as a whole when there are no theme statistics.
        val themeLinear : LinearLayout = rootView.findViewById(R.id.themeLinear)
        // Receives one inflated item per theme.
        val themeLinearArray : LinearLayout = rootView.findViewById(R.id.themeLinearArray)

        currentCategory = getCurrentCategory(fragmentContext)

        setInfoText(infoText)

        (fragmentActivity as MainActivity).setSubtitlesBottomImage(MainFragmentEnum.STATISTIC)

        // setHeadPanel reads index 0 as test results and index 1 as answer results.
        val headStatistic = getCategoryStatistic(fragmentContext, currentCategory!!.guid)
        val themeStatistic = getCategoryThemesStatistic(fragmentContext, currentCategory!!.guid)

        setHeadPanel(headStatistic, testChart, acceptChart, testText, acceptText, noStatistic, statisticPanel)
        setThemePanel(themeStatistic, themeLinear, themeLinearArray)

        return rootView
    }

    /**
     * Fills the charts only when exactly two entries exist. For example, entries (count 10, accept
     * 7) and (count 50, accept 40) give "7 из 10" successful tests and "40 из 50" correct answers.
     */
    private fun setHeadPanel(headStatistic: MutableList<StatisticClass>, testChart: PieChart, acceptChart: PieChart, testText: TextView, acceptText: TextView, noStatistic: TextView, statisticPanel: LinearLayout)
    {
        if (headStatistic.size == 2 && currentCategory != null)
        {
            noStatistic.visibility = View.GONE
            statisticPanel.visibility = View.VISIBLE
            setStatisticPie(headStatistic[0].count, headStatistic[0].accept, testChart, fragmentContext, false)
            setStatisticPie(headStatistic[1].count, headStatistic[1].accept, acceptChart, fragmentContext, false)

            setTextViewHTML(testText, "<b>${headStatistic[0].accept}</b> из <b>${headStatistic[0].count}</b> успешных тестов")
            setTextViewHTML(acceptText, "<b>${headStatistic[1].accept}</b> из <b>${headStatistic[1].count}</b> правильных ответов")
        }
        else
        {
            noStatistic.visibility = View.VISIBLE
            statisticPanel.visibility = View.GONE
        }
    }

    private fun setThemePanel(themeStatistic: MutableList<Pair<String, StatisticClass>>, linearStatistic: LinearLayout, linearArray: LinearLayout)
    {
        // Shows nothing for an empty list or for a category without themes.
        if ((themeStatistic.size > 0) && currentCategory!!.isThemeExist)
        {
            // Used only to look up each theme's display name by guid.
            val allThemes : MutableList<ThemeClass> = getAllThemes(fragmentContext)

            // Sorts in place by error count (count minus accept), highest first: a theme at (10,
            // 7) with 3 errors comes before one at (5, 4) with 1.
            if (themeStatistic.size > 1) {themeStatistic.sortByDescending { (it.second.count - it.second.accept) }}

            linearStatistic.visibility = View.VISIBLE
            // Clears items from a previous fill so themes are not listed twice.
            linearArray.removeAllViews()

            // Общее количество ошибок
            val allError = themeStatistic.map { it.second.count }.sum() - themeStatistic.map { it.second.accept }.sum()

            themeStatistic.forEach {
                // Inflated without a parent, so the layout params must be set by hand below.
                val newTheme = LayoutInflater.from(fragmentActivity).inflate(R.layout.theme_statistic_item, null, false)

                val errorChart : PieChart = newTheme.findViewById(R.id.themeErrorChart)
                val acceptChart : PieChart = newTheme.findViewById(R.id.themeAcceptChart)
                val errorText : TextView = newTheme.findViewById(R.id.themeErrorText)
                val acceptText : TextView = newTheme.findViewById(R.id.themeAcceptText)
                val nameView : TextView = newTheme.findViewById(R.id.themeNameView)

                val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                val scale = fragmentContext.resources.displayMetrics.density
                // Converts 4dp to pixels, rounding to nearest; at density 2.0, 4 * 2 + 0.5 = 8.5
                // truncates to 8 px.
                val marginPx = (4 * scale + 0.5f).toInt()
                params.setMargins(marginPx, marginPx, marginPx, marginPx)
                newTheme.layoutParams = params

                // Compared against allError, the category's total errors. With themes at (10, 7)
                // and (5, 4), allError is 4, so the first theme shows "3 из 4".
                val themeError = it.second.count - it.second.accept

                // Only the error chart gets the extra true argument.
                setStatisticPie(allError, themeError, errorChart, fragmentContext, false, true)
                setStatisticPie(it.second.count, it.second.accept, acceptChart, fragmentContext, false)

                setTextViewHTML(errorText, "<b>$themeError</b> из <b>$allError</b> ошибок на эту тему")
                setTextViewHTML(acceptText, "<b>${it.second.accept}</b> из <b>${it.second.count}</b> правильных ответов")

                // Matches the pair's first value against theme guids; the result is null when no
                // theme matches.
                var themeName = allThemes.firstOrNull { th -> th.guid == it.first }?.name
                // Replaces the literal name "THEME" with a readable label.
                if (themeName == "THEME") themeName = "Вопросы без темы (старая версия приложения)"
                nameView.text = "• $themeName"

                linearArray.addView(newTheme)
            }
        }
        else linearStatistic.visibility = View.GONE
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.statistic_menu, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean
    {
        when (item.itemId) {
            // Both actions need the host to be a MainActivity, or the cast throws.
            R.id.action_filter_statistic -> (fragmentActivity as MainActivity).setCurrentCategory()
            // currentCategory may still be null here if the view was never created.
            R.id.action_clear_statistic -> (fragmentActivity as MainActivity).clearCurrentStatistic(currentCategory)
            else -> return super.onOptionsItemSelected(item)
        }
        // Returning true marks the two handled items as consumed.
        return true
    }

    private fun setInfoText(textView: TextView)
    {
        // Does nothing when no category is loaded.
        currentCategory?.apply {
            // Cuts names longer than 80 characters to their first 80 and adds "...", so an
            // 85-character name becomes 83 characters.
            val newText = "<b>" + (if (this.shortName.length > 80) this.shortName.subSequence(0, 80).toString() + "..."
            else this.shortName) + "</b>" + ", статистика экзамена"
            setTextViewHTML(textView, newText)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Stores the context so fragmentContext prefers it over the fallbacks.
        privateContext = context
    }

    override fun onDetach() {
        super.onDetach()
        // Clearing it makes later fragmentContext reads use the activity or mainActivityReference.
        privateContext = null
    }
}
