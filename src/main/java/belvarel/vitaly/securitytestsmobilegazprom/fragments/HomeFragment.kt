/*
 * Shows the home screen with six buttons that each start a different activity, plus an options
 * menu with about, ad-free app and apps entries. A shared blockClick flag lets only one button
 * launch per visit: any button sets it, and onResume clears it when the fragment shows again.
 * Context and activity lookups fall back to mainActivityReference when the fragment is not
 * attached. The ad-free item picks one of two confirmation dialogs, depending on whether that
 * package can be launched, and keeps the dialog so onDestroy can dismiss it.
 */
package belvarel.vitaly.securitytestsmobilegazprom.fragments

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import belvarel.vitaly.securitytestsmobilegazprom.R
import belvarel.vitaly.securitytestsmobilegazprom.activities.AboutActivity
import belvarel.vitaly.securitytestsmobilegazprom.activities.EducateActivity
import belvarel.vitaly.securitytestsmobilegazprom.activities.ExamActivity
import belvarel.vitaly.securitytestsmobilegazprom.activities.FavoriteActivity
import belvarel.vitaly.securitytestsmobilegazprom.activities.MainActivity
import belvarel.vitaly.securitytestsmobilegazprom.activities.MarathonActivity
import belvarel.vitaly.securitytestsmobilegazprom.activities.ProductActivity
import belvarel.vitaly.securitytestsmobilegazprom.activities.QuestionActivity
import belvarel.vitaly.securitytestsmobilegazprom.activities.SettingsActivity
import belvarel.vitaly.securitytestsmobilegazprom.enums.MainFragmentEnum
import belvarel.vitaly.securitytestsmobilegazprom.services.mainActivityReference

class HomeFragment : Fragment() {

    /**
     * Only the latest dialog from the ads menu item; each selection overwrites it, so onDestroy
     * can dismiss just that one.
     */
    private var dialog: AlertDialog? = null
    /**
     * Set in onAttach and cleared in onDetach, so it is non-null only while the fragment is
     * attached.
     */
    private var privateContext: Context? = null
    /**
     * Once true, every launcher click is ignored until onResume resets it, so a fast double tap
     * starts one activity, not two.
     */
    private var blockClick: Boolean = false

    /**
     * Tries the attached context, then the activity's application context, then the application
     * context of mainActivityReference; if all are null, the !! calls throw a
     * NullPointerException.
     */
    private val fragmentContext: Context
        get() {
            var context = privateContext
            if (context == null) {
                context = activity?.applicationContext
                if (context == null) {
                    context = mainActivityReference!!.applicationContext!!
                }
            }
            return context
        }

    /**
     * Falls back to mainActivityReference when the fragment has no activity; the !! throws if that
     * reference is also null.
     */
    private val fragmentActivity: FragmentActivity
        get() {
            var activity: FragmentActivity? = activity
            if (activity == null)
                activity = mainActivityReference!!
            return activity
        }

    /**
     * The default argument makes a bare call block clicks; only onResume passes false.
     */
    private fun blockClickable(isBlocked: Boolean = true) {
        blockClick = isBlocked
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Указываем на использование меню в этом fragment
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.fragment_home, container, false)

        val examTextButton = view.findViewById<TextView>(R.id.examTextButton)
        val listTextButton = view.findViewById<TextView>(R.id.listTextButton)
        val educateTextButton = view.findViewById<TextView>(R.id.educateTextButton)
        val settingsButton = view.findViewById<ImageView>(R.id.settingsHomeButton)
        val starButton = view.findViewById<ImageView>(R.id.starHomeButton)
        val marathonButton = view.findViewById<ImageView>(R.id.runnerHomeButton)

        examTextButton.setOnClickListener {
            // Each listener checks and sets the flag before startActivity, so a click that lands
            // while another launch is pending returns without effect.
            if (blockClick) return@setOnClickListener
            blockClickable()

            startActivity(Intent(this.fragmentContext, ExamActivity::class.java))
        }

        listTextButton.setOnClickListener {
            if (blockClick) return@setOnClickListener
            blockClickable()

            startActivity(Intent(this.fragmentContext, QuestionActivity::class.java))
        }

        educateTextButton.setOnClickListener {
            if (blockClick) return@setOnClickListener
            blockClickable()

            startActivity(Intent(this.fragmentContext, EducateActivity::class.java))
        }

        settingsButton.setOnClickListener {
            if (blockClick) return@setOnClickListener
            blockClickable()

            startActivity(Intent(this.fragmentContext, SettingsActivity::class.java))
        }

        starButton.setOnClickListener {
            if (blockClick) return@setOnClickListener
            blockClickable()

            startActivity(Intent(this.fragmentContext, FavoriteActivity::class.java))
        }

        marathonButton.setOnClickListener {
            if (blockClick) return@setOnClickListener
            blockClickable()

            startActivity(Intent(this.fragmentContext, MarathonActivity::class.java))
        }

        // The cast throws ClassCastException if the host is not MainActivity; this runs on every
        // view creation, so the subtitle and bottom image are reset each time the view is rebuilt.
        val activity = this.fragmentActivity as MainActivity
        // Обращение к объекту MainActivity и вызов его метода по информации от fragment
        activity.setSubtitlesBottomImage(MainFragmentEnum.HOME)

        return view
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.home_menu, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handled items fall through to return true; an unknown id goes to the super call and
        // returns its result.
        when (item.itemId) {
            R.id.action_about -> startActivity(Intent(this.fragmentContext, AboutActivity::class.java))
            R.id.action_ads -> {
                val packageName = "belvarel.vitaly.securitytestsmobilegazpromnoads"

                // Returns null when the package is not installed or has no launchable activity,
                // which chooses between the launch dialog and the store dialog below.
                val launchIntent = this.fragmentContext.packageManager.getLaunchIntentForPackage(packageName)
                if (launchIntent != null) {

                    // создаем диалог выбора: запускать или нет
                    val builderAds = AlertDialog.Builder(this.fragmentContext, R.style.AppCompatAlertDialogStyle)
                    builderAds.setMessage("Открыть приложение Тестирование охраны Газпром (без рекламы)?")

                    builderAds.setPositiveButton("ДА") { _, _ ->
                        startActivity(launchIntent)
                    }

                    builderAds.setNegativeButton("НЕТ") { _, _ -> }
                    // Assigning here drops the reference to any earlier dialog without dismissing
                    // it.
                    this.dialog = builderAds.create()
                    if (this.dialog != null) {
                        dialog!!.show()
                    }
                } else {
                    // создаем диалог выбора: перейти в маркет или нет
                    val builderAds = AlertDialog.Builder(this.fragmentContext, R.style.AppCompatAlertDialogStyle)
                    builderAds.setTitle("Реклама (Ads)")
                    builderAds.setMessage("Открыть страницу приложения Тестирование охраны Газпром (без рекламы) в магазине Google Play?")

                    builderAds.setPositiveButton("ДА") { _, _ ->

                        val uri = Uri.parse(getString(R.string.market_noads_link))
                        val goToMarket = Intent(Intent.ACTION_VIEW, uri)
                        // NO_HISTORY keeps the opened page out of the activity history stack once
                        // the user leaves it.
                        goToMarket.addFlags(
                            Intent.FLAG_ACTIVITY_NO_HISTORY or
                                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK)

                        // если маркет не открылся, открываем ссылку в браузере
                        try {
                            // If no app can handle the store URI, startActivity throws and the
                            // catch retries with the web link; that second call has no handler of
                            // its own.
                            startActivity(goToMarket)
                        } catch (e: Exception) {
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.http_noads_link))))
                        }
                    }
                    builderAds.setNegativeButton("НЕТ") { _, _ ->  }

                    this.dialog = builderAds.create()
                    if (this.dialog != null) {
                        dialog!!.show()
                    }
                }
            }
            R.id.action_apps -> startActivity(Intent(this.fragmentContext, ProductActivity::class.java))
            else -> return super.onOptionsItemSelected(item)
        }

        return true
    }

    /**
     * Dismissing here keeps a showing dialog from outliving the fragment, but it reaches only the
     * dialog held in the field.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (this.dialog != null) {
            dialog!!.dismiss()
        }
    }

    override fun onResume() {
        super.onResume()
        // Resuming means the launched activity has closed or the fragment is visible again, so the
        // buttons are enabled once more.
        blockClickable(false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Lets fragmentContext use the attached context before trying any fallback.
        privateContext = context
    }

    override fun onDetach() {
        super.onDetach()
        // Clearing the field on detach makes fragmentContext use its fallbacks from then on.
        privateContext = null
    }

    companion object {
        /**
         * Takes no arguments and sets no arguments bundle, so a new fragment starts with the same
         * state as the default constructor.
         */
        fun newFragment(): HomeFragment {
            return HomeFragment()
        }
    }
}
