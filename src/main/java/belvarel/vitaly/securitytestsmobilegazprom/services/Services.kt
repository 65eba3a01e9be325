/*
 * Converts dates to and from SQLite text, reads and writes settings in one private
 * SharedPreferences file, fills charts and text views, picks Russian noun forms by number, and
 * builds new active TestClass instances for each test mode from an existing one. The
 * settings-driven helpers (font size, pass percent, timer, shuffle, error-set size, ad interval)
 * read through the SharedPref getters, where -1, false, null or 0 stands for a key that is not
 * set. Apart from the exam factory, each factory copies the source's category fields into a new
 * TestClass, takes or loads the questions, renumbers questions and answers, clears earlier choices
 * and sets a pass threshold; most also shuffle the question order. checkOldSaveTest reads a test
 * saved under an older key and shape, rebuilds it with category, theme and favourite lookups, and
 * stores it under the current key.
 */
package belvarel.vitaly.securitytestsmobilegazprom.services

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.text.Html
import android.util.Log
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import com.google.gson.Gson
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt
import belvarel.vitaly.securitytestsmobilegazprom.R
import belvarel.vitaly.securitytestsmobilegazprom.classes.AnswerClass
import belvarel.vitaly.securitytestsmobilegazprom.classes.CategoryClass
import belvarel.vitaly.securitytestsmobilegazprom.classes.ErrorJsonSet
import belvarel.vitaly.securitytestsmobilegazprom.classes.ImageHelpGetter
import belvarel.vitaly.securitytestsmobilegazprom.classes.QuestionClass
import belvarel.vitaly.securitytestsmobilegazprom.classes.StatisticClass
import belvarel.vitaly.securitytestsmobilegazprom.classes.TestClass
import belvarel.vitaly.securitytestsmobilegazprom.classes.ThemeClass
import belvarel.vitaly.securitytestsmobilegazprom.enums.TestType
import belvarel.vitaly.securitytestsmobilegazprom.javasupport.JavaTestClass

//GENERAL FUNCTION
fun convertDateForSQLite(_date: Date?): String {
    // Produces a SQL literal: the formatted date is wrapped in single quotes so it can be spliced
    // into statement text, while a null date becomes the bare word null, which SQLite reads as
    // NULL rather than as a string.
    if (_date == null)
        return "null"
    val sdf: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
    return "'" + sdf.format(_date) + "'"
}

/**
 * Parses the unquoted "yyyy-MM-dd HH:mm:ss" text that a column holds; with a ParsePosition the
 * parse returns null instead of throwing when the text does not match, and blank or null input
 * short-circuits to null.
 */
fun getDateFromSQLite(_value: String?): Date? {
    if (_value.isNullOrBlank()) return null
    val formatter: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
    return formatter.parse(_value, ParsePosition(0))
}

//SharedPref functions
fun getSharedPrefBoolean(_tag: String, _context: Context): Boolean {
    // All preference helpers open the same private file named SharedPref, so a key written by any
    // setter here is visible to every getter; a missing boolean reads as false.
    val sharedPref: SharedPreferences =
        _context.getSharedPreferences("SharedPref", Context.MODE_PRIVATE)
    return sharedPref.getBoolean(_tag, false)
}

/**
 * Same lookup, but a missing key reads as true, for settings that are on until the user turns them
 * off.
 */
fun getSharedPrefBooleanInvertDefault(_tag: String, _context: Context): Boolean {
    val sharedPref: SharedPreferences =
        _context.getSharedPreferences("SharedPref", Context.MODE_PRIVATE)
    return sharedPref.getBoolean(_tag, true)
}

/**
 * A missing int reads as -1, which getTextSizeSetting, resaveErrorSet and getPercentSettings treat
 * as not set.
 */
fun getSharedPrefInt(_tag: String, _context: Context): Int {
    val sharedPref: SharedPreferences =
        _context.getSharedPreferences("SharedPref", Context.MODE_PRIVATE)
    return sharedPref.getInt(_tag, -1)
}

fun setSharedPrefBoolean(_tag: String, _value: Boolean, _context: Context) {
    val sharedPref: SharedPreferences =
        _context.getSharedPreferences("SharedPref", Context.MODE_PRIVATE)
    // apply updates the in-memory values at once and writes to disk in the background, so a getter
    // called right after sees the new value.
    with(sharedPref.edit()) {
        putBoolean(_tag, _value)
        apply()
    }
}

fun setSharedPrefInt(_tag: String, _value: Int, _context: Context) {
    val sharedPref: SharedPreferences =
        _context.getSharedPreferences("SharedPref", Context.MODE_PRIVATE)
    with(sharedPref.edit()) {
        putInt(_tag, _value)
        apply()
    }
}

/**
 * Passing null as the value removes the key, which saveTestStateNull and checkOldSaveTest rely on
 * to discard a saved test.
 */
fun setSharedPrefString(_tag: String, _value: String?, _context: Context) {
    val sharedPref: SharedPreferences =
        _context.getSharedPreferences("SharedPref", Context.MODE_PRIVATE)
    with(sharedPref.edit()) {
        putString(_tag, _value)
        apply()
    }
}

/**
 * Returns null both when the key was never written and after it was cleared with a null value.
 */
fun getSharedPrefString(_tag: String, _context: Context): String? {
    val sharedPref: SharedPreferences =
        _context.getSharedPreferences("SharedPref", Context.MODE_PRIVATE)
    return sharedPref.getString(_tag, null)
}

/**
 * Fills a two-slice pie: the first slice is accept as a share of count, the second is the
 * remainder, and the rounded share is written in the centre. A count of zero shows a no-data
 * message instead of a chart.
 */
fun setStatisticPie(
    count: Int,
    accept: Int,
    chart: PieChart,
    context: Context,
    isFontChange: Boolean = true,
    invertColor: Boolean = false
) {
    if (count == 0) {
        chart.noDataText = "Нет данных"
        chart.setNoDataTextColor(ContextCompat.getColor(context, R.color.greenLightColor))
        chart.noDataTextTypeface = ResourcesCompat.getFont(context, R.font.roboto)
        return
    }
    // Example: 2 of 3 gives 66.67 and 33.33, and the centre then reads 67%.
    val percent: Double = accept / (count / 100.0)
    val percentReverse: Double = 100 - percent
    if (percent.isNaN() || percentReverse.isNaN()) {
        chart.noDataText = "Ошибка данных"
        chart.setNoDataTextColor(ContextCompat.getColor(context, R.color.redLightColor))
        chart.noDataTextTypeface = ResourcesCompat.getFont(context, R.font.roboto)
        return
    }

    val listEntry: ArrayList<PieEntry> = ArrayList()
    listEntry.add(PieEntry(percent.toFloat()))
    listEntry.add(PieEntry(percentReverse.toFloat()))

    // Colours are matched to slices by position: the first slice takes the green, or the error
    // colour when invertColor is set, and the remainder slice takes the neutral colour.
    val set: PieDataSet = PieDataSet(listEntry, null)
    val colorList: ArrayList<Int> = ArrayList()
    if (invertColor) {
        colorList.add(ContextCompat.getColor(context, R.color.pieErrorColor))
        colorList.add(ContextCompat.getColor(context, R.color.pieNeutralColor))
    } else {
        colorList.add(ContextCompat.getColor(context, R.color.pieGreenColor))
        colorList.add(ContextCompat.getColor(context, R.color.pieNeutralColor))
    }
    set.colors = colorList
    val data: PieData = PieData(set)
    // Slice labels, touch, description and legend are all turned off, so only the centre text
    // carries the number.
    data.setDrawValues(false)
    chart.isTouchEnabled = false

    val d: Description = chart.description
    d.isEnabled = false
    val l: Legend = chart.legend
    l.isEnabled = false
    // Values close to the edges are not rounded to 100% or 0%
    val newValue = when {
        // Worked cases: 199 of 200 is 99.5 and shows 99% rather than 100%; 1 of 300 is 0.33 and
        // shows 1% rather than 0%; only a share within about 1e-9 of 100 rounds up to 100.
        percent >= 99.5 && percent < 99.999999999 -> 99
        percent < 0.5 && percent > 0 -> 1
        else -> percent.roundToInt()
    }
    chart.centerText = "$newValue%"
    chart.setCenterTextTypeface(ResourcesCompat.getFont(context, R.font.roboto_thin))
    chart.setCenterTextColor(ContextCompat.getColor(context, R.color.blackTextColor))
    // A full 100% uses the smaller size 10 so the three digits fit; with isFontChange false the
    // size is fixed at 14 whatever the value, otherwise it is 12.
    if (newValue == 100 && isFontChange) {
        chart.centerTextSize = 10F
    } else {
        if (!isFontChange) {
            chart.centerTextSize = 14F
        } else {
            chart.centerTextSize = 12F
        }
    }
    // Setting the data and then calling invalidate makes the chart redraw with the new slices.
    chart.data = data
    chart.invalidate()
}

/**
 * On API 24 and later the overload taking a mode flag is used with legacy mode; older devices fall
 * back to the single-argument form.
 */
fun setTextViewHTML(text: TextView, html: String) {
    val sequence: CharSequence =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
        else
            Html.fromHtml(html)
    text.text = sequence
}

/**
 * Like setTextViewHTML, but img tags are resolved through ImageHelpGetter; the tag handler is
 * null, so no custom tags are handled.
 */
fun setTextViewHTMLWithImage(text: TextView, html: String, context: Context) {
    val sequence: CharSequence =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY, ImageHelpGetter(context), null)
        else
            Html.fromHtml(html,ImageHelpGetter(context), null)
    text.text = sequence
}

fun getTextSizeSetting(context: Context): Float {
    // Maps the stored font choice 1, 2 or 3 to the small, medium or large integer resource; the
    // unset value -1 and any other number fall back to medium.
    return when (getSharedPrefInt(context.getString(R.string.FONT_PREF), context)) {
        1 -> context.resources.getInteger(R.integer.SMALL_TEXT_SIZE).toFloat()
        2 -> context.resources.getInteger(R.integer.MEDIUM_TEXT_SIZE).toFloat()
        3 -> context.resources.getInteger(R.integer.LARGE_TEXT_SIZE).toFloat()
        else -> context.resources.getInteger(R.integer.MEDIUM_TEXT_SIZE).toFloat()
    }
}

/**
 * Wraps each match of findText in a coloured font tag and returns the new text; the match keeps
 * its own casing because checkFind, not findText, goes inside the tag.
 */
fun replaceSearchHTML(
    findText: String,
    text: String,
    isCaseInsensitive: Boolean = true
): String {
    var noHtmlText = text
    // An empty search text, or one longer than the text, returns the input unchanged; the empty
    // check also prevents endless zero-length matches.
    if (findText.isEmpty() || findText.length > noHtmlText.length) return text
    val htmlColorTagOpen = "<font color='#FFB300'>"
    val htmlColorTagClose = "</font>"
    var i = 0
    // The string grows as tags are inserted, so the loop bound is read again on each pass.
    while (i < noHtmlText.length) {
        val start = noHtmlText.substring(i)
        if (start.length < findText.length) {
            break
        }
        val checkFind = noHtmlText.substring(i, i + findText.length)
        if (if (isCaseInsensitive) checkFind.equals(findText, ignoreCase = true)
            else checkFind == findText
        ) {
            val replace = htmlColorTagOpen + checkFind + htmlColorTagClose
            noHtmlText = noHtmlText.substring(0, i) +
                    replace +
                    noHtmlText.substring(findText.length + i)
            // Jumping past the whole inserted fragment stops the scan from matching inside the new
            // tag or wrapping the same text twice. Example: "ab" in "xAbab", case-insensitive,
            // wraps "Ab" and then "ab" as two separate tags.
            i += replace.length
        } else {
            // On no match the window moves one character; after a match it does not, so "aa" in
            // "aaa" wraps only the first two letters and the jump then lands on the last one.
            i++
        }
    }
    return noHtmlText
}

/**
 * Chooses between two word forms from the decimal digits: 1, 21 or 101 give the singular form,
 * while 11, 111 and every number not ending in 1 give the plural.
 */
fun getLastTextByNumber(number: Int): String {
    return if (!number.toString().endsWith("11") && number.toString().endsWith("1")) {
        "Последняя"
    } else
        "Последние"
}

fun getErrorTextByNumber(number: Int): String {
    // Picks one of three noun forms: 11 to 14 are checked first as whole values and take the
    // third; otherwise a last digit 1 gives the first form, 2 to 4 the second, and 0 or 5 to 9 the
    // third. Examples: 21 gives ошибка, 3 gives ошибки, 12 gives ошибок.
    return if (number in 11..14) {
        "ошибок"
    } else if (number.toString().endsWith("1")) {
        "ошибка"
    } else if (number.toString().endsWith("2") || number.toString()
            .endsWith("3") || number.toString().endsWith("4")
    ) {
        "ошибки"
    } else "ошибок"
}

/**
 * Applies the same digit rules as getErrorTextByNumber to the word for question.
 */
fun getQuestionTextByNumber(number: Int): String {
    return if (number in 11..14) {
        "вопросов"
    } else if (number.toString().endsWith("1")) {
        "вопрос"
    } else if (number.toString().endsWith("2") || number.toString()
            .endsWith("3") || number.toString().endsWith("4")
    ) {
        "вопроса"
    } else "вопросов"
}

fun Double.round(digits: Int): String {
    // Formats with the default locale, swaps a decimal comma for a dot and drops an exact ".00"
    // before adding the percent sign: with two digits, 12.0 gives 12% and 7.5 gives 7.50%.
    return "%.${digits}f".format(this).replace(',', '.').replace(".00", "") + "%"
}

fun getSecondToTimeString(inputSecond: Int): String {
    // Hours are left out of the text when under one; minutes and seconds always have two digits.
    // Example: 3725 gives hr 1, mn 62 - 60 = 2, sc 5, so "01:02:05", while 125 gives "02:05".
    val hr = inputSecond / 3600
    val mn = inputSecond / 60 - hr * 60
    val sc = inputSecond % 60

    return "${if (hr < 1) "" else {
        "${ if (hr < 10) '0' else ""}$hr:"
    }}${if (mn < 10) "0$mn" else "$mn"}:${if (sc < 10) "0$sc" else "$sc"}"
}

fun getStatisticPercent(statisticClass: StatisticClass): Double {
    // Returns 0 when either number is zero, which avoids dividing by zero; otherwise the share in
    // percent, e.g. 3 of 12 gives 25.0.
    if (statisticClass.accept == 0 || statisticClass.count == 0) return 0.0
    return statisticClass.accept / (statisticClass.count / 100.0)
}

fun saveTestStateNull(testType: TestType, context: Context){
    // An enumJson of -1 marks a test type with no saved-state key, so there is nothing to clear.
    if(testType.enumJson==-1){
        return
    }
    val testStateKey: String = context.getString(testType.enumJson)
    setSharedPrefString(testStateKey,null,context)
}

/**
 * Starts a fresh exam in the same category: category fields are copied and a new question set is
 * loaded by category and type name instead of reusing the old questions. Unlike the other
 * factories it does not shuffle or renumber here, and it sets errorAccept rather than
 * percentAccept.
 */
fun TestClass.createNewExamTest(context: Context): TestClass {
    val newTestClass = TestClass()
    newTestClass.apply {
        isTestActive = true
        testType = this@createNewExamTest.testType
        categoryId = this@createNewExamTest.categoryId
        categoryGuid = this@createNewExamTest.categoryGuid
        categoryText = this@createNewExamTest.categoryText
        isThemeExist = this@createNewExamTest.isThemeExist
        placesList = this@createNewExamTest.placesList
        questions = getExamQuestionsByCategoryId(
            categoryId,
            testType.name,
            isThemeExist,
            context
        )
        errorAccept = getAcceptError(categoryId, testType.name, context)
        val timeSetting: Int = getSharedPrefInt(
            context.getString(R.string.TIMER_MINUTE_PREF),
            context
        )
        // The timer-minutes setting applies only when positive; unset (-1) or zero leaves
        // fullSecond at the value TestClass starts with.
        if (timeSetting > 0) {
            fullSecond = timeSetting * 60
        }
    }
    return newTestClass
}

/**
 * Builds a retry test of type ERROR and records the source type in originTestType. On the first
 * pass only wrongly answered questions are kept; with isAgain the source questions are taken
 * whole, for repeating an error test.
 */
fun TestClass.createErrorWorkTest(context: Context, isAgain: Boolean = false): TestClass {
    val newTestClass = TestClass()
    newTestClass.apply {
        isTestActive = true
        testType = TestType.ERROR
        originTestType = this@createErrorWorkTest.testType
        categoryId = this@createErrorWorkTest.categoryId
        categoryGuid = this@createErrorWorkTest.categoryGuid
        categoryText = this@createErrorWorkTest.categoryText
        isThemeExist = this@createErrorWorkTest.isThemeExist
        placesList = this@createErrorWorkTest.placesList
        questions = if (!isAgain) this@createErrorWorkTest.questions.filter {
            it.isQuestionFalseUserAnswer
        }.toMutableList() else this@createErrorWorkTest.questions
        // Shuffling comes before numbering so that ids 1, 2, 3 follow the new order.
        Collections.shuffle(questions)
    }
    // The same renumbering step follows in each factory below: question ids run from 1 in list
    // order, answers are shuffled only when the shuffle setting is on (off when unset) and then
    // numbered from 1 in their new order, and earlier choices are cleared so the test starts
    // unanswered.
    val needShuffleAnswers = getSharedPrefBoolean(context.getString(R.string.SHUFFLE_PREF),context)
    var globalNumber = 1
    newTestClass.questions.forEach {
        it.ids = globalNumber++
        if (needShuffleAnswers) Collections.shuffle(it.answers)
        var localNumber = 1
        it.answers.forEach {
            it.num = localNumber++
            it.isUserChoose = false
        }
    }
    // The pass threshold comes from the percent setting, 20 when unset.
    newTestClass.percentAccept = getPercentSettings(context)
    return newTestClass
}

/**
 * Puts the source questions into a new FAVORITE test; nothing is loaded, and the given questions
 * are only reshuffled and reset.
 */
fun TestClass.createFavoriteTest(context: Context): TestClass {
    val newTestClass = TestClass()
    newTestClass.apply {
        isTestActive = true
        testType = TestType.FAVORITE
        categoryId = this@createFavoriteTest.categoryId
        categoryGuid = this@createFavoriteTest.categoryGuid
        categoryText = this@createFavoriteTest.categoryText
        isThemeExist = this@createFavoriteTest.isThemeExist
        questions = this@createFavoriteTest.questions
        placesList = this@createFavoriteTest.placesList
        Collections.shuffle(questions)
    }
    val needShuffleAnswers = getSharedPrefBoolean(context.getString(R.string.SHUFFLE_PREF), context)
    var globalNumber = 1
    newTestClass.questions.forEach {
        it.ids = globalNumber++
        if (needShuffleAnswers) Collections.shuffle(it.answers)
        var localNumber = 1
        it.answers.forEach {
            it.num = localNumber++
            it.isUserChoose = false
        }
    }
    newTestClass.percentAccept = getPercentSettings(context)
    return newTestClass
}

/**
 * Loads questionsCount questions for the category; their order comes from the loader, since only
 * the answers, and only when the setting is on, are shuffled here.
 */
fun TestClass.createMarathonTest(context: Context): TestClass {
    val newTestClass = TestClass()
    newTestClass.apply {
        isTestActive = true
        testType = TestType.MARATHON
        categoryId = this@createMarathonTest.categoryId
        categoryGuid = this@createMarathonTest.categoryGuid
        categoryText = this@createMarathonTest.categoryText
        isThemeExist = this@createMarathonTest.isThemeExist
        placesList = this@createMarathonTest.placesList
        questions = getMarathonQuestionsByCategoryId(
            categoryId,
            this@createMarathonTest.questionsCount,
            isThemeExist,
            context
        )
    }
    val needShuffleAnswers = getSharedPrefBoolean(context.getString(R.string.SHUFFLE_PREF), context)
    var globalNumber = 1
    newTestClass.questions.forEach {
        it.ids = globalNumber++
        if (needShuffleAnswers) Collections.shuffle(it.answers)
        var localNumber = 1
        it.answers.forEach {
            it.num = localNumber++
            it.isUserChoose = false
        }
    }
    newTestClass.percentAccept = getPercentSettings(context)
    return newTestClass
}

/**
 * Same steps as createFavoriteTest but typed THEME, for questions already chosen by theme.
 */
fun TestClass.createThemeTest(context: Context): TestClass {
    val newTestClass = TestClass()
    newTestClass.apply {
        isTestActive = true
        testType = TestType.THEME
        categoryId = this@createThemeTest.categoryId
        categoryGuid = this@createThemeTest.categoryGuid
        categoryText = this@createThemeTest.categoryText
        isThemeExist = this@createThemeTest.isThemeExist
        questions = this@createThemeTest.questions
        placesList = this@createThemeTest.placesList
        Collections.shuffle(questions)
    }
    val needShuffleAnswers = getSharedPrefBoolean(context.getString(R.string.SHUFFLE_PREF), context)
    var globalNumber = 1
    newTestClass.questions.forEach {
        it.ids = globalNumber++
        if (needShuffleAnswers) Collections.shuffle(it.answers)
        var localNumber = 1
        it.answers.forEach {
            it.num = localNumber++
            it.isUserChoose = false
        }
    }
    newTestClass.percentAccept = getPercentSettings(context)
    return newTestClass
}

/**
 * With a stage, questions are loaded for that stage from the themes assigned to it; without one,
 * the current stage number and questions are kept, restarting the same set. The pass threshold
 * comes from the educate level instead of the percent setting.
 */
fun TestClass.createEducateTest(context: Context, stage: Int? = null): TestClass {
    val newTestClass = TestClass()
    newTestClass.apply {
        isTestActive = true
        testType = TestType.EDUCATE
        categoryId = this@createEducateTest.categoryId
        categoryGuid = this@createEducateTest.categoryGuid
        categoryText = this@createEducateTest.categoryText
        isThemeExist = this@createEducateTest.isThemeExist
        placesList = this@createEducateTest.placesList
        currentStageNum = stage ?: this@createEducateTest.currentStageNum
        if (stage != null) {
            questions = getEducateQuestionsByCategoryId(
                categoryId,
                currentStageNum,
                getAllEducateThemesByCategoryIdAndStage(context, categoryId, currentStageNum),
                isThemeExist,
                context
            )
        } else {
            questions = this@createEducateTest.questions
        }
        Collections.shuffle(questions)
    }
    val needShuffleAnswers = getSharedPrefBoolean(context.getString(R.string.SHUFFLE_PREF), context)
    var globalNumber = 1
    newTestClass.questions.forEach {
        it.ids = globalNumber++
        if (needShuffleAnswers) Collections.shuffle(it.answers)
        var localNumber = 1
        it.answers.forEach {
            it.num = localNumber++
            it.isUserChoose = false
        }
    }
    newTestClass.percentAccept = getEducatePercentSettings(context)
    return newTestClass
}

/**
 * Restarts a ticket with its own questions and stage number, reshuffled and reset.
 */
fun TestClass.createTicketTest(context: Context): TestClass {
    val newTestClass = TestClass()
    newTestClass.apply {
        isTestActive = true
        testType = TestType.TICKET
        categoryId = this@createTicketTest.categoryId
        categoryGuid = this@createTicketTest.categoryGuid
        categoryText = this@createTicketTest.categoryText
        isThemeExist = this@createTicketTest.isThemeExist
        currentStageNum = this@createTicketTest.currentStageNum
        questions = this@createTicketTest.questions
        placesList = this@createTicketTest.placesList
        Collections.shuffle(questions)
    }
    val needShuffleAnswers = getSharedPrefBoolean(context.getString(R.string.SHUFFLE_PREF), context)
    var globalNumber = 1
    newTestClass.questions.forEach {
        it.ids = globalNumber++
        if (needShuffleAnswers) Collections.shuffle(it.answers)
        var localNumber = 1
        it.answers.forEach {
            it.num = localNumber++
            it.isUserChoose = false
        }
    }
    newTestClass.percentAccept = getPercentSettings(context)
    return newTestClass
}

/**
 * Trims the saved error set to the configured size and writes it back. With no saved JSON an empty
 * set is used, and the size setting counts as 50 when unset.
 */
fun resaveErrorSet(context: Context) {
    val savedJson = getSharedPrefString(context.getString(R.string.JSON_ERROR_SET), context)
    val set =
        if (savedJson == null) ErrorJsonSet()
        else Gson().fromJson(savedJson, ErrorJsonSet::class.java)
    var maxSizeList: Int? =
        getSharedPrefInt(context.getString(R.string.ERROR_SET_COUNT_PREF), context)
    if (maxSizeList == -1) maxSizeList = 50
    // Removal is from the end of the list, so the first entries survive: with a limit of 50 and 53
    // entries, the last 3 are removed. The set is written back even when nothing was removed.
    if (maxSizeList!! < set.list.size) { //delete last if more than size
        while (maxSizeList < set.list.size) {
            set.list.removeAt(set.list.size - 1)
        }
    }
    setSharedPrefString(context.getString(R.string.JSON_ERROR_SET),Gson().toJson(set),context)
}

fun getPercentSettings(context: Context): Double {
    val percent: Int = getSharedPrefInt(
        context.getString(R.string.PERCENT_ACCEPT_PREF), context
    )
    // -1 means unset and gives 20 percent; any stored value, including 0, is used as it is.
    return if (percent != -1) percent.toDouble() else 20.0
}

fun getEducatePercentSettings(context: Context): Double {
    val level: Int = getSharedPrefInt(
        context.getString(R.string.EDUCATE_LEVEL), context
    )
    // Levels 1, 2 and 3 give 0, 10 and 20 percent; an unset or any other level gives 10.
    return when (level) {
        1 -> 0.0
        2 -> 10.0
        3 -> 20.0
        else -> 10.0
    }
}

/**
 * Gives a TextView built in code a common look: light font, 14 text size, a fixed colour, and
 * match-parent or wrap-content width with wrap-content height.
 */
fun setParams(textView: TextView, context: Context, isWrapWidth: Boolean = false) {

    val font = ResourcesCompat.getFont(context, R.font.roboto_light)

    val params = LinearLayout.LayoutParams(
        if (isWrapWidth) LinearLayout.LayoutParams.WRAP_CONTENT else LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT
    )
    // Top and bottom margins are 4dp converted to pixels, rounded by adding 0.5 before truncating:
    // on density 2.75 that is 11.5, so 11 px.
    params.setMargins(
        0,
        (4 * context.resources.displayMetrics.density + 0.5f).toInt(),
        0,
        (4 * context.resources.displayMetrics.density + 0.5f).toInt()
    )

    with(textView) {
        typeface = font
        // This float setter takes scaled pixels, so the size follows the user's system font scale.
        textSize = 14f
        layoutParams = params
        setTextColor(
            ResourcesCompat.getColor(
                context.resources,
                R.color.blackTestTextColor,
                null
            )
        )
    }
}

fun getPercentText(percent: Double): String {
    // Values below 1, including 0, read "<1%", and values between 99 and 100 read "99%", so a
    // nearly full result never shows as 100%; other values round to the nearest whole number, e.g.
    // 42.4 gives "42%".
    return when {
        percent < 1 -> "<1%"
        percent > 99 && percent < 100 -> "99%"
        else -> "${percent.roundToInt()}%"
    }
}

// Converts a test saved in the old format to the current one and clears the old entry
fun checkOldSaveTest(context: Context, type: TestType) {
    // The old-format JSON is stored under type.oldEnumJson; when nothing is stored there the
    // function does nothing.
    val oldTestJson =
        getSharedPrefString(context.getString(type.oldEnumJson), context)

    if (oldTestJson != null) {
        try {
            val oldTest = Gson().fromJson(oldTestJson, JavaTestClass::class.java)
            // A categoryId below 1 means the old test held only a category guid, so the category
            // is looked up by guid instead.
            val category: CategoryClass = if (oldTest.categoryId < 1) {
                getCategoryByGuid(context, oldTest.chooseCategoryGuid)
            } else getCategoryById(context, oldTest.categoryId)
            val allThemes: List<ThemeClass> = getAllThemes(context)
            val favoriteGuids: List<String> = getFavoriteQuestionsGuid(context)
            val test = TestClass()
            test.apply {
                testType = type
                currentStageNum = oldTest.currentStage
                categoryId = category.id
                categoryGuid = category.guid
                categoryText = category.shortName
                isThemeExist = category.isThemeExist
                currentNum = oldTest.currentNum
                questions = mutableListOf()
                var globalNumber = 1
                oldTest.questions.forEach {
                    // Inside apply, unqualified names refer to the new QuestionClass while it is
                    // the old question; ids are renumbered from 1 in the old order, and favourites
                    // are worked out again from the favourite guid list.
                    questions.add(QuestionClass().apply {
                        id = it.id
                        ids = globalNumber++
                        name = it.name
                        guid = it.guid
                        themeId = it.themeId
                        logicThemeId = it.themeId
                        num = it.num
                        isFavorite = favoriteGuids.contains(guid)
                        // first throws when no theme has the id, which lands in the catch below
                        // and drops the whole migration.
                        if (isThemeExist && themeId > 0) {
                            themeTestName = allThemes.first { it.id == themeId }.name
                            themeGuid = allThemes.first { it.id == themeId }.guid
                        }
                        it.answers.forEach {
                            answers.add(AnswerClass().apply {
                                id = it.id
                                name = it.name
                                num = it.num
                                isTrue = it.isTrue
                                isUserChoose = it.isUserChoose
                            })
                        }
                    })
                }
                // Educate tests get the level-based threshold, all other types the percent
                // setting.
                percentAccept = if (type == TestType.EDUCATE) getEducatePercentSettings(context)
                else getPercentSettings(context)
            }
            // Only a fully built test is written under the new key.
            setSharedPrefString(context.getString(type.enumJson), Gson().toJson(test), context)
        } catch (e: Exception) {
            Log.e("TISOHRANA", "#error 301", e)
        } finally {
            // The old key is cleared in finally, so this happens on success and on failure alike;
            // a test that failed to convert is not tried again on the next call.
            setSharedPrefString(context.getString(type.oldEnumJson), null, context)
        }
    }

}

fun getSharedPrefLong(_tag: String, _context: Context): Long {
    val sharedPref: SharedPreferences =
        _context.getSharedPreferences("SharedPref", Context.MODE_PRIVATE)
    // A missing long reads as 0.
    return sharedPref.getLong(_tag, 0)
}

fun setSharedPrefLong(_tag: String, _value: Long, _context: Context) {
    val sharedPref: SharedPreferences =
        _context.getSharedPreferences("SharedPref", Context.MODE_PRIVATE)
    with(sharedPref.edit()) {
        putLong(_tag, _value)
        apply()
    }
}

/**
 * Keeps logList as a bounded buffer: once it holds 30 entries, the oldest is dropped before each
 * add, so it stays at 30.
 */
fun appendLog(id:Int, error:String){
    if(logList.size > 29){
        logList.removeAt(0)
    }
    logList.add(Pair<Int,String>(first = id,second = error))
}

fun isAdsTime(context: Context):Boolean{
    val saveDate = getSharedPrefLong(context.getString(R.string.SAVE_ADS_INTERVAL), context)
    val nowDate = Date().time
    // Both values are epoch milliseconds, so their difference converts straight to seconds; if the
    // clock was set back, the difference is negative and also counts as too soon.
    val diffInSec: Long =
        TimeUnit.MILLISECONDS.toSeconds(nowDate - saveDate)
    // Returns false within 60 seconds of the stored moment. The unset default of 0 is due, as its
    // difference is far larger than 60.
    if(diffInSec <= 60){
        return false
    } else {
        // A true result also stores the current time, so the call itself starts the next 60-second
        // wait; calling it only to check still resets the interval.
        setSharedPrefLong(
            context.getString(R.string.SAVE_ADS_INTERVAL),
            nowDate,
            context
        )
        return true
    }
}
