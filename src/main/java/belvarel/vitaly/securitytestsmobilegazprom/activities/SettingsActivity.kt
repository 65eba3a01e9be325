/*
 * Hosts a two-page settings screen whose tab strip and view pager follow each other in both
 * directions, with a fragment supplying each page. The toolbar menu offers two actions, wiping
 * stored user data and resetting preferences to defaults, and each waits for a yes/no AlertDialog
 * kept in dialog. Resetting writes fixed default values and discards ticket statistics when the
 * stored ticket size differs from 20. It then starts a fresh instance of this activity and
 * finishes the current one. The shared settingsActivityReference points at whichever instance last
 * resumed and is cleared only by that instance.
 */
package belvarel.vitaly.securitytestsmobilegazprom.activities

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import kotlinx.android.synthetic.main.activity_settings.*
import belvarel.vitaly.securitytestsmobilegazprom.R
import belvarel.vitaly.securitytestsmobilegazprom.enums.TestType
import belvarel.vitaly.securitytestsmobilegazprom.fragments.FunctionFragment
import belvarel.vitaly.securitytestsmobilegazprom.fragments.InterfaceFragment
import belvarel.vitaly.securitytestsmobilegazprom.services.clearAllUserData
import belvarel.vitaly.securitytestsmobilegazprom.services.deleteAllTicketStatistic
import belvarel.vitaly.securitytestsmobilegazprom.services.getSharedPrefInt
import belvarel.vitaly.securitytestsmobilegazprom.services.saveTestStateNull
import belvarel.vitaly.securitytestsmobilegazprom.services.setSharedPrefBoolean
import belvarel.vitaly.securitytestsmobilegazprom.services.setSharedPrefInt
import belvarel.vitaly.securitytestsmobilegazprom.services.setSharedPrefString
import belvarel.vitaly.securitytestsmobilegazprom.services.settingsActivityReference

class SettingsActivity : AppCompatActivity() {

    /**
     * Holds the most recently created confirmation dialog so onDestroy can dismiss it if it is
     * still showing when the screen goes away.
     */
    private var dialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        setSupportActionBar(toolBarSettings)

        // Posting defers the action bar setup to the toolbar's message queue, so it runs after
        // onCreate returns and not at once.
        toolBarSettings.post {
            supportActionBar!!.setHomeAsUpIndicator(R.drawable.svg_back_toolbar)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.title = "Настройки"
        }

        settingsTab.addTab(settingsTab.newTab().setText("Основные"))
        settingsTab.addTab(settingsTab.newTab().setText("Интерфейс"))

        // The count of 2 matches the two tabs added above. Because getItem maps 0 to
        // FunctionFragment and every other position to InterfaceFragment, a larger count would
        // only repeat the interface page.
        settingsPager.adapter = SettingsPagerAdapter(supportFragmentManager, 2)
        // Together with the next line this links the two views both ways: swiping the pager
        // selects the matching tab, and tapping a tab sets the pager page.
        settingsPager.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(settingsTab))
        settingsTab.addOnTabSelectedListener(onTabSelectedListener(settingsPager))
        settingsPager.currentItem = 0
    }

    /**
     * Only selection is handled. Reselecting or leaving a tab does nothing, and selecting one
     * moves the pager to that tab's index, 0 or 1.
     */
    private fun onTabSelectedListener(pager: ViewPager): TabLayout.OnTabSelectedListener {
        return object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab) {}
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabSelected(tab: TabLayout.Tab) {
                pager.currentItem = tab.position
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.settings_menu, menu)
        return true
    }

    /**
     * Returns true for the three ids it handles and passes any other item to the superclass. The
     * home arrow just closes the screen and writes no preferences.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
            R.id.action_clear_preferences -> {
                val builder = AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                with(builder) {
                    setTitle("Удалить все сохраненные данные?")
                    // The chosen action runs only on the positive button. The negative button has
                    // no listener and just closes the dialog.
                    setPositiveButton("Да") { _, _ -> clearUserData() }
                    setNegativeButton("Нет", null)
                }
                dialog = builder.create()
                dialog?.show()
            }
            R.id.action_clear_settings -> {
                val builder = AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                with(builder) {
                    setTitle("Вернуть настройки по умолчанию?")
                    setPositiveButton("Да") { _, _ -> setDefaultSettings() }
                    setNegativeButton("Нет", null)
                }
                dialog = builder.create()
                dialog?.show()
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /**
     * The preference strings are reset only when clearAllUserData returns true. On false nothing
     * below runs and only the error toast is shown. On success each listed JSON or theme key is
     * set to null and the marathon count is set to -1.
     */
    private fun clearUserData() {
        if (clearAllUserData(applicationContext)) {
            setSharedPrefString(getString(R.string.JSON_MARATHON_PREF), null, applicationContext)
            setSharedPrefString(getString(R.string.JSON_THEMES_PREF), null, applicationContext)
            setSharedPrefString(getString(R.string.JSON_EDUCATE_PREF), null, applicationContext)
            setSharedPrefString(getString(R.string.JSON_ERROR_SET), null, applicationContext)
            setSharedPrefString(getString(R.string.JSON_EXAM_PREF), null, applicationContext)
            setSharedPrefString(getString(R.string.JSON_ERROR_REMASTER_PREF), null, applicationContext)
            setSharedPrefString(getString(R.string.JSON_FAVORITE_REMASTER_PREF), null, applicationContext)
            setSharedPrefString(getString(R.string.JSON_EDUCATE_REMASTER_PREF), null, applicationContext)
            setSharedPrefString(getString(R.string.JSON_MARATHON_REMASTER_PREF), null, applicationContext)
            setSharedPrefString(getString(R.string.JSON_THEME_REMASTER_PREF), null, applicationContext)
            setSharedPrefString(getString(R.string.THEME_ARRAY_PREF), null, applicationContext)
            setSharedPrefString(getString(R.string.JSON_TICKET_PREF), null, applicationContext)
            setSharedPrefInt(getString(R.string.MARATHON_COUNT_PREF), -1, applicationContext)
            Toast.makeText(this, "Данные пользователя удалены", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(this, "Ошибка удаления данных", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Boolean flags get fixed true or false values and the int settings get -1. The ticket size is
     * the exception to a plain overwrite: its old value must be read before it is set to -1, or
     * the check below could not see what it was.
     */
    private fun setDefaultSettings() {
        setSharedPrefBoolean(getString(R.string.OLD_CATEGORY_PREF), true, applicationContext)
        setSharedPrefBoolean(getString(R.string.SHUFFLE_PREF), false, applicationContext)
        setSharedPrefBoolean(getString(R.string.AUTOPATH_PREF), false, applicationContext)
        setSharedPrefBoolean(getString(R.string.RESULT_SHOW_PREF), false, applicationContext)
        setSharedPrefBoolean(getString(R.string.CHOOSE_BLOCK_PREF), false, applicationContext)
        setSharedPrefBoolean(getString(R.string.ERROR_SHOW_PREF), false, applicationContext)
        setSharedPrefBoolean(getString(R.string.CHANGE_QUESTION_PREF), false, applicationContext)
        setSharedPrefBoolean(getString(R.string.HIDE_ACCEPT_PREF), false, applicationContext)
        setSharedPrefInt(getString(R.string.TIMER_MINUTE_PREF), -1, applicationContext)
        setSharedPrefInt(getString(R.string.PERCENT_ACCEPT_PREF), -1, applicationContext)
        setSharedPrefInt(getString(R.string.ERROR_SET_COUNT_PREF), -1, applicationContext)
        setSharedPrefInt(getString(R.string.QUESTION_COUNT), -1, applicationContext)
        setSharedPrefInt(getString(R.string.ERROR_COUNT), -1, applicationContext)

        /**
         * Reset test when ticketSizePref is changed
         */
        val ticketSizePref = getSharedPrefInt(getString(R.string.TICKET_SIZE_PREF), applicationContext)
        // The code treats -1 and 20 alike. For example, a stored 30 deletes all ticket statistics
        // and nulls the saved TICKET test state, while a stored 20 or -1 keeps both.
        if (ticketSizePref != -1 && ticketSizePref != 20) {
            deleteAllTicketStatistic(applicationContext)
            saveTestStateNull(TestType.TICKET, applicationContext)
        }
        setSharedPrefInt(getString(R.string.TICKET_SIZE_PREF), -1, applicationContext)

        setSharedPrefBoolean(getString(R.string.FULL_SCREEN_PREF), false, applicationContext)
        setSharedPrefBoolean(getString(R.string.EXIT_PREF), false, applicationContext)
        setSharedPrefBoolean(getString(R.string.ANIMATE_TEST_PREF), true, applicationContext)
        setSharedPrefBoolean(getString(R.string.COLOR_LIGHT_PREF), false, applicationContext)
        setSharedPrefBoolean(getString(R.string.TIMER_HIDE_PREF), false, applicationContext)
        setSharedPrefBoolean(getString(R.string.EXAM_STATISTIC_PREF), true, applicationContext)
        setSharedPrefInt(getString(R.string.FONT_PREF), -1, applicationContext)
        // The new instance builds both pages again, so they read the values written just above.
        val intent = Intent(applicationContext, SettingsActivity::class.java)
        startActivity(intent)
        Toast.makeText(this, "Настройки сброшены", Toast.LENGTH_SHORT).show()
        // Finishing after starting the new instance leaves one settings screen on the back stack;
        // this one's onDestroy leaves the shared reference to the new instance.
        finish()
    }

    override fun onResume() {
        super.onResume()
        // The reference is set on every resume and cleared in onDestroy while it still points here.
        settingsActivityReference = this
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismissing here keeps a confirmation dialog that is still open from outliving the
        // activity's window.
        dialog?.dismiss()
        // The identity check matters because the instance started by setDefaultSettings can resume
        // before this one is destroyed. Clearing the reference without the check would then null
        // out the new instance's reference.
        if (settingsActivityReference === this) settingsActivityReference = null
    }

    /**
     * With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the visible page reaches the resumed state.
     * Being a state adapter, it may destroy off-screen fragments and keep only their saved state.
     */
    private class SettingsPagerAdapter(fm: FragmentManager, private val pageCount: Int) : FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        override fun getCount(): Int {
            return pageCount
        }

        /**
         * A new fragment is created on each call. The adapter asks for one only when it holds no
         * live or saved instance for that position.
         */
        override fun getItem(position: Int): Fragment {
            return when (position) {
                0 -> FunctionFragment.newFragment()
                else -> InterfaceFragment.newFragment()
            }
        }
    }
}
