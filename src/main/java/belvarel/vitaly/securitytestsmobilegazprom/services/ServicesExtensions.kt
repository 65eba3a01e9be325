/*
 * Each wrapper is one expression: it forwards its arguments in order to the other form and returns
 * whatever that form returns. Its default values are handed on as they are.
 */
package belvarel.vitaly.securitytestsmobilegazprom.services

import android.content.Context
import android.widget.TextView
import belvarel.vitaly.securitytestsmobilegazprom.classes.StatisticClass
import belvarel.vitaly.securitytestsmobilegazprom.classes.TestClass
import belvarel.vitaly.securitytestsmobilegazprom.enums.TestType

/**
 * The other call forms of the service functions that the screens use: the receiver stands for
 * the first parameter (or the plain form for an extension), and each hands on to its original.
 */
fun TextView.setTextViewHTML(html: String) = setTextViewHTML(this, html)
/**
 * Inside these bodies the call with the extra leading argument resolves to the top-level function
 * and not back to the extension, because only the top-level form takes that many arguments.
 */
fun TextView.setTextViewHTMLWithImage(html: String, context: Context) = setTextViewHTMLWithImage(this, html, context)
fun TextView.setParams(context: Context, isWrapWidth: Boolean = false) = setParams(this, context, isWrapWidth)
fun String.replaceSearchHTML(text: String, isCaseInsensitive: Boolean = true) = replaceSearchHTML(this, text, isCaseInsensitive)
/**
 * Lets a screen write context.getTextSizeSetting(), as TestFragment does.
 */
fun Context.getTextSizeSetting() = getTextSizeSetting(this)
fun StatisticClass.getStatisticPercent() = getStatisticPercent(this)
fun TestType.saveTestStateNull(context: Context) = saveTestStateNull(this, context)
fun Int.getQuestionTextByNumber() = getQuestionTextByNumber(this)
fun Int.getErrorTextByNumber() = getErrorTextByNumber(this)
fun Int.getSecondToTimeString() = getSecondToTimeString(this)
fun Int.getQuestionsByCategoryId(context: Context) = getQuestionsByCategoryId(this, context)
fun Context.isEducateFinishByCategoryGuid(guid: String) = isEducateFinishByCategoryGuid(this, guid)
fun Context.deleteEducateByCategory(guid: String) = deleteEducateByCategory(this, guid)
fun Context.getFavoriteQuestionsGuid() = getFavoriteQuestionsGuid(this)
fun Context.getEducatePercentSettings() = getEducatePercentSettings(this)
fun Context.updateSaveCategory(guid: String) = updateSaveCategory(this, guid)
fun Context.isAdsTime() = isAdsTime(this)
fun Context.getPercentSettings() = getPercentSettings(this)
fun Context.getQuestionsByGuid(questionGuids: String) = getQuestionsByGuid(this, questionGuids)
fun Context.getLinkById(id: Int) = getLinkById(this, id)
fun Context.getAllThemesByCategoryId(categoryId: Int) = getAllThemesByCategoryId(this, categoryId)
fun Context.getCategoryNamesWithThemes() = getCategoryNamesWithThemes(this)
/**
 * The String receiver is the preference key, so
 * getString(R.string.X).getSharedPrefBoolean(context) equals
 * getSharedPrefBoolean(getString(R.string.X), context).
 */
fun String.getSharedPrefBoolean(context: Context) = getSharedPrefBoolean(this, context)
fun String.getSharedPrefBooleanInvertDefault(context: Context) = getSharedPrefBooleanInvertDefault(this, context)
fun String.getSharedPrefInt(context: Context) = getSharedPrefInt(this, context)
fun String.getSharedPrefString(context: Context) = getSharedPrefString(this, context)
fun String.setSharedPrefInt(value: Int, context: Context) = setSharedPrefInt(this, value, context)
/**
 * The value is nullable and is passed on as is, null included.
 */
fun String.setSharedPrefString(value: String?, context: Context) = setSharedPrefString(this, value, context)
/**
 * From here on the direction is reversed: plain functions hand on to extensions on their first
 * argument.
 */
fun round(value: Double, digits: Int) = value.round(digits)
/**
 * The test object comes first; ExamActivity calls the extension form directly.
 */
fun createNewExamTest(test: TestClass, context: Context) = test.createNewExamTest(context)
/**
 * stage defaults to null and is forwarded as given.
 */
fun createEducateTest(test: TestClass, context: Context, stage: Int? = null) = test.createEducateTest(context, stage)
fun createThemeTest(test: TestClass, context: Context) = test.createThemeTest(context)
fun createFavoriteTest(test: TestClass, context: Context) = test.createFavoriteTest(context)
/**
 * isAgain defaults to false and is forwarded unchanged.
 */
fun createErrorWorkTest(test: TestClass, context: Context, isAgain: Boolean = false) = test.createErrorWorkTest(context, isAgain)
fun createMarathonTest(test: TestClass, context: Context) = test.createMarathonTest(context)
fun createTicketTest(test: TestClass, context: Context) = test.createTicketTest(context)
