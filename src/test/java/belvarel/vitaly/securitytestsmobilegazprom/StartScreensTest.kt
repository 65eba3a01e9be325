/*
 * Drives the main screen, and the screens it opens, through Robolectric, checking titles, started
 * intents, dialogs, toasts and stored preferences. Shared helpers do the common steps. startMain
 * builds and resumes MainActivity. idle drains the main looper so posted clicks and dialogs take
 * effect. The dialog helpers act on the latest AlertDialog. clickRow lays out a RecyclerView so
 * that a row's view holder exists before it is clicked. Started intents are popped from the
 * activity shadow's queue, and some are used to build the next activity and continue the flow. The
 * assertions depend on the fixed texts and counts of the app's resources and data.
 */
package belvarel.vitaly.securitytestsmobilegazprom

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.text.Spanned
import android.text.style.ImageSpan
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import belvarel.vitaly.securitytestsmobilegazprom.activities.*
import belvarel.vitaly.securitytestsmobilegazprom.classes.TestClass
import belvarel.vitaly.securitytestsmobilegazprom.enums.HelpEnum
import belvarel.vitaly.securitytestsmobilegazprom.enums.TestType
import belvarel.vitaly.securitytestsmobilegazprom.fragments.DocsFragment
import belvarel.vitaly.securitytestsmobilegazprom.fragments.ProductFragment
import belvarel.vitaly.securitytestsmobilegazprom.services.createNewExamTest
import belvarel.vitaly.securitytestsmobilegazprom.services.getSharedPrefInt
import belvarel.vitaly.securitytestsmobilegazprom.services.setSharedPrefBoolean
import com.google.android.material.tabs.TabLayout
import java.time.Duration
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StartScreensTest {
    /**
     * The application context is used to read string resources and to seed or read the shared
     * preferences the app uses.
     */
    private val context = RuntimeEnvironment.getApplication()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun startMain() = Robolectric.buildActivity(MainActivity::class.java).setup().also { idle() }
    /**
     * The cast fails the test if the latest dialog is not an appcompat AlertDialog. Each dialog
     * helper acts on the most recently shown dialog, so it must be called right after that dialog
     * appears.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * Yields the text "null" rather than failing when there is no title view, because toString is
     * called on a nullable value.
     */
    private fun dialogTitle() = dialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text.toString()
    /**
     * which is one of the DialogInterface.BUTTON_* constants. The idle afterwards lets work posted
     * by the click run.
     */
    private fun click(which: Int) { dialog().getButton(which).performClick(); idle() }
    /**
     * performItemClick is given no view, with the position also used as the row id, to fire the
     * list's item click for that row.
     */
    private fun chooseItem(position: Int) { dialog().listView.performItemClick(null, position, position.toLong()); idle() }

    // the drawer slides shut on the animation clock: advance it until the drawer has settled
    private fun settle(drawer: DrawerLayout) = repeat(40) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25)); drawer.computeScroll() }

    /**
     * The RecyclerView has no real size in the test, so it is measured and laid out at 1000x4000
     * pixels to bind rows. Scrolling first brings the target position among the bound rows.
     * findViewHolderForAdapterPosition returns null for a row that is not laid out, and the !!
     * turns that into a test failure.
     */
    private fun clickRow(recycler: RecyclerView, position: Int) {
        recycler.scrollToPosition(position)
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        recycler.layout(0, 0, 1000, 4000)
        recycler.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        idle()
    }

    @Test
    fun openAppShowsHomeAndEveryDrawerItemAndButtonOpensItsScreen() {
        val controller = startMain()
        val activity = controller.get()
        assertEquals("Тесты охраны", activity.supportActionBar!!.title)
        assertEquals("Версия 2.2", activity.supportActionBar!!.subtitle)
        assertEquals("База данных: пример 1.0", activity.findViewById<TextView>(R.id.actualNavigationText)!!.text.toString())

        val drawer = activity.findViewById<DrawerLayout>(R.id.appDrawer)!!
        val recycler = activity.findViewById<RecyclerView>(R.id.navigationRecycler)!!
        // Keys are adapter positions in the navigation list, and values are the activity each row
        // must start. Positions 0, 6, 7 and 12 are not clicked in this test.
        val screens = mapOf(1 to ExamActivity::class, 2 to QuestionActivity::class, 3 to EducateActivity::class,
            4 to ThemeActivity::class, 5 to MarathonActivity::class, 8 to SearchActivity::class, 9 to FavoriteActivity::class,
            10 to ErrorActivity::class, 11 to NotesActivity::class, 13 to SettingsActivity::class, 15 to ProductActivity::class)
        // For each row, the drawer is opened without animation, the row is clicked and the drawer
        // is allowed to settle. nextStartedActivity pops the queue, so each check sees only that
        // row's intent. The drawer must be closed afterwards.
        screens.forEach { (position, screen) ->
            drawer.openDrawer(GravityCompat.START, false); idle()
            clickRow(recycler, position)
            settle(drawer)
            assertEquals(screen.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
            assertFalse(drawer.isDrawerOpen(GravityCompat.START))
        }
        // Rows 14 and 16 show dialogs instead of starting an activity.
        clickRow(recycler, 14)
        assertEquals("Пожалуйста, оцените приложение", dialogTitle())
        clickRow(recycler, 16)
        assertEquals("Реклама (Ads)", dialogTitle())

        // a home button blocks the others until the screen is resumed again
        activity.findViewById<View>(R.id.examTextButton)!!.performClick()
        // The second click comes before any resume. The queue therefore holds only the exam
        // intent, and the next pop finds it empty.
        activity.findViewById<View>(R.id.listTextButton)!!.performClick()
        assertEquals(ExamActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertNull(shadowOf(activity).nextStartedActivity)
        // This pause and resume is what lets the following button clicks start their screens. It
        // is repeated after each click in the loop below.
        controller.pause().resume()
        mapOf(R.id.listTextButton to QuestionActivity::class, R.id.educateTextButton to EducateActivity::class,
            R.id.settingsHomeButton to SettingsActivity::class, R.id.starHomeButton to FavoriteActivity::class,
            R.id.runnerHomeButton to MarathonActivity::class).forEach { (button, screen) ->
            activity.findViewById<View>(button)!!.performClick()
            assertEquals(screen.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
            controller.pause().resume()
        }

        // These three buttons change the content inside the main activity rather than starting
        // one. The action bar subtitle shows which content is displayed.
        activity.findViewById<View>(R.id.docsButton)!!.performClick(); idle()
        assertEquals("Документация", activity.supportActionBar!!.subtitle)
        activity.findViewById<View>(R.id.statisticButton)!!.performClick(); idle()
        assertEquals("Статистика", activity.supportActionBar!!.subtitle)
        activity.findViewById<View>(R.id.homeButton)!!.performClick(); idle()
        assertEquals("Версия 2.2", activity.supportActionBar!!.subtitle)
    }

    @Test
    fun backClosesTheDrawerThenExitsAsExitPrefSays() {
        val activity = startMain().get()
        val drawer = activity.findViewById<DrawerLayout>(R.id.appDrawer)!!
        drawer.openDrawer(GravityCompat.START, false); idle()
        // The drawer closes by animation, so the clock is advanced before isDrawerOpen is checked.
        activity.onBackPressed(); settle(drawer)
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))
        assertFalse(activity.isFinishing)

        activity.onBackPressed(); idle()
        assertEquals("Выйти из приложения?", dialogTitle())
        click(DialogInterface.BUTTON_NEGATIVE)
        assertFalse(activity.isFinishing)
        activity.onBackPressed(); idle()
        click(DialogInterface.BUTTON_POSITIVE)
        assertTrue(activity.isFinishing)

        // Written before the second activity is built. With it set, one back press shows a toast
        // and leaves the activity running, and the next press finishes it.
        setSharedPrefBoolean(context.getString(R.string.EXIT_PREF), true, context)
        val second = startMain().get()
        // No idle or clock advance runs between these two presses, so both happen at the same
        // clock time.
        second.onBackPressed()
        assertEquals("Нажмите снова, чтобы выйти", ShadowToast.getTextOfLatestToast())
        assertFalse(second.isFinishing)
        second.onBackPressed()
        assertTrue(second.isFinishing)
    }

    @Test
    fun rateComplainAndAdFreeOfferSendTheirIntents() {
        val activity = startMain().get()
        activity.findViewById<View>(R.id.likeButton)!!.performClick(); idle()
        click(DialogInterface.BUTTON_POSITIVE)
        assertEquals(context.getString(R.string.market_link), shadowOf(activity).nextStartedActivity.dataString)

        activity.findViewById<View>(R.id.likeButton)!!.performClick(); idle()
        click(DialogInterface.BUTTON_NEUTRAL)
        // The started intent wraps the mail intent in EXTRA_INTENT, as a chooser intent does, so
        // the address and subject are read from the inner intent.
        val mail = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, mail.action)
        assertArrayEquals(arrayOf("author@example.com"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL))
        assertEquals("Приложение не понравилось, Тесты охраны, версия - 2.2", mail.getStringExtra(Intent.EXTRA_SUBJECT))

        shadowOf(activity).clickMenuItem(R.id.action_ads); idle()
        assertEquals("Реклама (Ads)", dialogTitle())
        click(DialogInterface.BUTTON_POSITIVE)
        assertEquals(context.getString(R.string.market_noads_link), shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun documentOpensFromTheListWithItsPictureAndFontMenu() {
        val activity = startMain().get()
        activity.findViewById<View>(R.id.docsButton)!!.performClick(); idle()
        val panel = activity.findViewById<LinearLayout>(R.id.docLinearPanel)!!
        // The documents panel must hold exactly eight child rows.
        assertEquals(8, panel.childCount)
        assertTrue(activity.supportFragmentManager.fragments.any { it is DocsFragment })

        // Child 4 opens a dialog, and its positive button leads to a store page instead of a
        // document.
        panel.getChildAt(4).performClick(); idle()
        click(DialogInterface.BUTTON_POSITIVE)
        assertEquals("market://details?id=com.example.zakonvohr", shadowOf(activity).nextStartedActivity.dataString)

        // Robolectric does not start activities on its own, so the queued intent is used to build
        // DocumentActivity by hand.
        panel.getChildAt(1).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        val document = Robolectric.buildActivity(DocumentActivity::class.java, intent).setup().also { idle() }.get()
        assertEquals("2. Упражнения по стрельбе на периодической проверке", document.supportActionBar!!.subtitle)
        val text = document.findViewById<TextView>(R.id.documentTextView)!!
        assertTrue(text.text.contains("стрельб"))
        // Exactly one ImageSpan means the document's picture is embedded in its text.
        assertEquals(1, (text.text as Spanned).getSpans(0, text.text.length, ImageSpan::class.java).size)

        shadowOf(document).clickMenuItem(R.id.action_document_font); idle()
        // Choosing item 2 gives a text size of 20 and stores 3 in the font preference, one more
        // than the chosen index.
        chooseItem(2)
        assertEquals(20f, text.textSize)
        assertEquals(3, getSharedPrefInt(context.getString(R.string.FONT_PREF), context))
    }

    @Test
    fun statisticsShowThemeRowsAfterAnExamAndFollowTheChosenCategory() {
        // an exam of cat-1 answered right, finished in TestActivity, stores the statistics
        val exam = TestClass().apply { testType = TestType.EXAM; categoryId = 1; categoryGuid = "cat-1"; isThemeExist = true }
            .createNewExamTest(context)
        // Marking every right answer as chosen makes the exam pass, which gives the "1 из 1" count
        // below.
        exam.questions.forEach { q -> q.answers.forEach { it.isUserChoose = it.isTrue } }
        val test = Robolectric.buildActivity(TestActivity::class.java,
            Intent(context, TestActivity::class.java).putExtra("TEST_EXTRA", exam)).setup().also { idle() }.get()
        // The floating button finishes the test. Its stored result is what the new main activity's
        // statistics read.
        test.findViewById<View>(R.id.testFloatButton)!!.performClick(); idle()

        val activity = startMain().get()
        activity.findViewById<View>(R.id.statisticButton)!!.performClick(); idle()
        assertEquals("1 из 1 успешных тестов", activity.findViewById<TextView>(R.id.statisticTestText)!!.text.toString())
        val rows = activity.findViewById<LinearLayout>(R.id.themeLinearArray)!!
        // The rows are compared as a set, so their order is not checked.
        assertEquals(setOf("• Правовые основы", "• Специальные средства и оружие"),
            (0 until rows.childCount).map { rows.getChildAt(it).findViewById<TextView>(R.id.themeNameView)!!.text.toString() }.toSet())

        // another category: cat-2 has no statistics yet
        shadowOf(activity).clickMenuItem(R.id.action_filter_statistic); idle()
        // The category picker is a DialogFragment found by this tag. Its list is a RecyclerView,
        // clicked through clickRow so that its rows are laid out.
        val picker = activity.supportFragmentManager.findFragmentByTag("FAVORITE_CATEGORY_TAG") as DialogFragment
        clickRow(picker.dialog!!.findViewById(R.id.categoryDialogList)!!, 1)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.noStatisticView)!!.visibility)

        // back to cat-1 and clear it
        shadowOf(activity).clickMenuItem(R.id.action_filter_statistic); idle()
        val picker2 = activity.supportFragmentManager.findFragmentByTag("FAVORITE_CATEGORY_TAG") as DialogFragment
        clickRow(picker2.dialog!!.findViewById(R.id.categoryDialogList)!!, 0)
        // Choosing category 0 again hides the empty view, because that category has statistics.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.noStatisticView)!!.visibility)
        shadowOf(activity).clickMenuItem(R.id.action_clear_statistic); idle()
        // Confirming the clear dialog leaves no statistics, so the empty view shows and the theme
        // block is gone.
        click(DialogInterface.BUTTON_POSITIVE)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.noStatisticView)!!.visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.themeLinear)!!.visibility)
    }

    @Test
    fun everyHelpPageOpensAndItsFontCanBeChanged() {
        // A separate HelpActivity is built for each HelpEnum value, passing the value in
        // HELP_EXTRA. help.name is the failure message when a page's text is 50 characters or
        // shorter, or contains the load-error phrase.
        HelpEnum.values().forEach { help ->
            val activity = Robolectric.buildActivity(HelpActivity::class.java,
                Intent(context, HelpActivity::class.java).putExtra(HelpActivity.HELP_EXTRA, help)).setup().also { idle() }.get()
            assertEquals("Раздел: \"${help.enumTag}\"", activity.supportActionBar!!.subtitle)
            val text = activity.findViewById<TextView>(R.id.helpTextView)!!
            assertTrue(help.name, text.text.length > 50 && !text.text.contains("ошибка загрузки"))
        }
        // The QUESTION page is checked further for its one embedded picture and for the font menu.
        val activity = Robolectric.buildActivity(HelpActivity::class.java,
            Intent(context, HelpActivity::class.java).putExtra(HelpActivity.HELP_EXTRA, HelpEnum.QUESTION)).setup().also { idle() }.get()
        val text = activity.findViewById<TextView>(R.id.helpTextView)!!
        assertEquals(1, (text.text as Spanned).getSpans(0, text.text.length, ImageSpan::class.java).size)
        shadowOf(activity).clickMenuItem(R.id.action_help_font); idle()
        chooseItem(0)
        // Item 0 of the same font list gives a text size of 14.
        assertEquals(14f, text.textSize)
    }

    @Test
    fun aboutMailsTheAuthorAndListsTheAuthorsApps() {
        val main = startMain().get()
        shadowOf(main).clickMenuItem(R.id.action_about)
        // clickMenuItem does not start the activity, so AboutActivity is built from the intent
        // left in the main activity's queue.
        val about = Robolectric.buildActivity(AboutActivity::class.java, shadowOf(main).nextStartedActivity).setup().also { idle() }.get()
        assertEquals("О приложении", about.supportActionBar!!.title)
        about.findViewById<View>(R.id.emailCard)!!.performClick()
        val mail = shadowOf(about).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Сообщение, Тесты охраны, версия - 2.2", mail.getStringExtra(Intent.EXTRA_SUBJECT))
        about.findViewById<View>(R.id.privacyCard)!!.performClick()
        assertEquals(context.getString(R.string.privacy_link), shadowOf(about).nextStartedActivity.dataString)
        about.findViewById<View>(R.id.anotherCard)!!.performClick()

        val products = Robolectric.buildActivity(ProductActivity::class.java, shadowOf(about).nextStartedActivity).setup().also { idle() }.get()
        assertEquals(3, products.findViewById<TabLayout>(R.id.productsTab)!!.tabCount)
        // Several ProductFragments can exist in the pager at once, so the shown page is taken as
        // the resumed one. Its root view must be the RecyclerView, or the cast fails.
        fun page() = products.supportFragmentManager.fragments.filterIsInstance<ProductFragment>()
            .first { it.isResumed }.requireView() as RecyclerView
        assertEquals(8, page().adapter!!.itemCount)
        // Selecting tab 2 moves the pager to page 2, which lists 3 products against 8 on the first
        // page.
        products.findViewById<TabLayout>(R.id.productsTab)!!.getTabAt(2)!!.select(); idle()
        assertEquals(2, products.findViewById<ViewPager>(R.id.productsPager)!!.currentItem)
        assertEquals(3, page().adapter!!.itemCount)
        // Clicking a product row opens a dialog, and its positive button starts a store intent for
        // that product.
        clickRow(page(), 1)
        click(DialogInterface.BUTTON_POSITIVE)
        assertTrue(shadowOf(products).nextStartedActivity.dataString!!.startsWith("market://details?id="))
    }
}
