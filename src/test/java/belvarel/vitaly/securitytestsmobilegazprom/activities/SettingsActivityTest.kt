/*
 * Robolectric tests that drive the settings screen end to end and check the shared preferences
 * through the services helpers. Each test builds MainActivity and reaches SettingsActivity either
 * through the navigation drawer or through the home button. startController reads the intent
 * MainActivity last started, so the click that opens the screen must come before it. All helpers
 * use the one application context, so values written before main() are what the screens read when
 * they are created. The tests cover the switch and choice dialogs, reset to defaults, and deleting
 * user data.
 */
package belvarel.vitaly.securitytestsmobilegazprom.activities

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.util.TypedValue
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import belvarel.vitaly.securitytestsmobilegazprom.R
import belvarel.vitaly.securitytestsmobilegazprom.enums.HelpEnum
import belvarel.vitaly.securitytestsmobilegazprom.services.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Runs every task queued on the paused main looper. It is called after setup and after clicks
     * so that posted dialogs, fragment transactions and toasts exist before the asserts.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }

    private fun startController(from: android.app.Activity): ActivityController<SettingsActivity> {
        // nextStartedActivity consumes the recorded intent, so each started screen can be read
        // only once.
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, intent.component!!.className)
        // Building from the captured intent keeps any extras the sender put on it.
        return Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().also { idle() }
    }

    private fun start(from: android.app.Activity) = startController(from).get()

    private fun fromDrawer(): SettingsActivity {
        val main = main()
        // The drawer opens without animation, so the navigation list is attached at once.
        main.findViewById<DrawerLayout>(R.id.appDrawer)!!.openDrawer(GravityCompat.START, false)
        val nav = main.findViewById<RecyclerView>(R.id.navigationRecycler)!!
        // Robolectric does not lay views out by itself. Measuring and laying out in a 1000 by 4000
        // box makes the RecyclerView create its rows so that getChildAt can find them.
        nav.measure(0, 0); nav.layout(0, 0, 1000, 4000)
        (0 until nav.childCount).map { nav.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.navigationItemText)!!.text == "Настройки" }.performClick()
        return start(main)
    }

    /**
     * ShadowDialog records the most recently shown dialog. The cast fails if that dialog is not
     * AppCompat's AlertDialog.
     */
    private fun latestAlert() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * HelpActivity, opened with the first HelpEnum value, serves as a second reader of the
     * preferences. It checks that the full-screen and font settings take effect outside the
     * settings screen.
     */
    private fun help() = Robolectric.buildActivity(HelpActivity::class.java,
        Intent(context, HelpActivity::class.java).putExtra(HelpActivity.HELP_EXTRA, HelpEnum.values()[0])).setup().get()

    /**
     * Preference keys are string resources, resolved through the application context.
     */
    private fun pref(id: Int) = context.getString(id)

    @Test
    fun switchAndChoicesWriteTheirPreferencesAndReadersFollow() {
        val settings = fromDrawer()
        val fullScreen = settings.findViewById<SwitchCompat>(R.id.fullScreenSwitch)!!
        // With no preference written yet, the switch starts unchecked.
        assertFalse(fullScreen.isChecked)
        fullScreen.performClick()
        assertEquals("Полноэкранный режим включен", ShadowToast.getTextOfLatestToast())
        assertTrue(getSharedPrefBoolean(pref(R.string.FULL_SCREEN_PREF), context))
        // the font size: the list dialog's third item is "large"
        settings.findViewById<View>(R.id.fontPanelLayout)!!.performClick()
        // List position 2 is the third row, and the test expects it stored as font value 3.
        latestAlert().listView.performItemClick(null, 2, 2)
        assertEquals(3, getSharedPrefInt(pref(R.string.FONT_PREF), context))
        assertEquals(settings.getString(R.string.large_font), settings.findViewById<TextView>(R.id.fontSettingsView)!!.text)
        val help = help()
        // flags is a bitmask, so the check passes when FLAG_FULLSCREEN is one of the set bits.
        assertTrue(help.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)
        // The large font is expected as 20 sp converted to pixels. The 0.5 tolerance absorbs
        // rounding.
        val large = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20f, context.resources.displayMetrics)
        assertEquals(large, help.findViewById<TextView>(R.id.helpTextView)!!.textSize, 0.5f)
        // the timer: NumberChooseDialog starts at 1 minute when none is set
        settings.findViewById<View>(R.id.timerPanelLayout)!!.performClick()
        idle()
        // The dialog fragment is looked up by the tag it was shown with. The idle above lets its
        // transaction commit first.
        val numberDialog = settings.supportFragmentManager.findFragmentByTag("NUMBER_DIALOG_TAG") as DialogFragment
        (numberDialog.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // Confirming without touching the picker stores its starting value, 1.
        assertEquals(1, getSharedPrefInt(pref(R.string.TIMER_MINUTE_PREF), context))
        assertEquals("Ограничение времени установлено", ShadowToast.getTextOfLatestToast())
        assertEquals("1 мин.", settings.findViewById<TextView>(R.id.timerSettingsView)!!.text)
    }

    @Test
    fun resetRestoresTheDefaults() {
        // These preferences are written before any activity is built, so the screens pick them up
        // on creation.
        setSharedPrefBoolean(pref(R.string.FULL_SCREEN_PREF), true, context)
        setSharedPrefBoolean(pref(R.string.OLD_CATEGORY_PREF), false, context)
        setSharedPrefInt(pref(R.string.FONT_PREF), 3, context)
        setSharedPrefInt(pref(R.string.TIMER_MINUTE_PREF), 10, context)
        val main = main()
        // The second way into settings is the home button on the main screen.
        main.findViewById<View>(R.id.settingsHomeButton)!!.performClick()
        val controller = startController(main)
        val settings = controller.get()
        assertTrue(settings.findViewById<SwitchCompat>(R.id.fullScreenSwitch)!!.isChecked)
        assertEquals("10 мин.", settings.findViewById<TextView>(R.id.timerSettingsView)!!.text)
        // clickMenuItem delivers the options item to the activity as if it had been picked from
        // the menu.
        shadowOf(settings).clickMenuItem(R.id.action_clear_settings)
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertFalse(getSharedPrefBoolean(pref(R.string.FULL_SCREEN_PREF), context))
        // OLD_CATEGORY_PREF is read through the invert-default helper, so true here means the
        // false value written earlier is gone.
        assertTrue(getSharedPrefBooleanInvertDefault(pref(R.string.OLD_CATEGORY_PREF), context))
        // In these tests getSharedPrefInt yields -1 for a cleared key, the unset state.
        assertEquals(-1, getSharedPrefInt(pref(R.string.FONT_PREF), context))
        assertEquals(-1, getSharedPrefInt(pref(R.string.TIMER_MINUTE_PREF), context))
        // the screen restarts and shows the defaults
        val again = start(settings)
        assertFalse(again.findViewById<SwitchCompat>(R.id.fullScreenSwitch)!!.isChecked)
        assertEquals("Нет", again.findViewById<TextView>(R.id.timerSettingsView)!!.text)
        assertFalse(help().window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)
        // the old screen goes after the new one resumed and leaves it the shared reference
        controller.pause().stop().destroy()
        assertSame(again, settingsActivityReference)
    }

    @Test
    fun deleteAllDataEmptiesFavouritesNotesAndSavedTests() {
        val settings = fromDrawer()
        // A favourite and a note are stored for the same guid, so both kinds of data can be
        // checked after deletion.
        assertTrue(setFavoriteQuestion(true, context, "q-002"))
        assertTrue(saveNote(context, "мой текст", "q-002"))
        setSharedPrefString(pref(R.string.JSON_EXAM_PREF), "{}", context)
        setSharedPrefString(pref(R.string.JSON_TICKET_PREF), "{}", context)
        shadowOf(settings).clickMenuItem(R.id.action_clear_preferences)
        // The negative button only dismisses the dialog, so the favourite must still be there.
        latestAlert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertEquals(listOf("q-002"), getFavoriteQuestionsGuid(context))
        shadowOf(settings).clickMenuItem(R.id.action_clear_preferences)
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("Данные пользователя удалены", ShadowToast.getTextOfLatestToast())
        assertTrue(getFavoriteQuestionsGuid(context).isEmpty())
        assertEquals(0, getNoteCount(context, "q-002"))
        // After deletion the string reader returns null for both saved-test keys.
        assertNull(getSharedPrefString(pref(R.string.JSON_EXAM_PREF), context))
        assertNull(getSharedPrefString(pref(R.string.JSON_TICKET_PREF), context))
    }
}
