/*
 * Runs the app's main screen: a navigation drawer that launches the other activities, a bottom bar
 * of three image buttons, and a frame that shows one of the home, docs or statistics fragments.
 * setFragment swaps the fragment in R.id.appFrame and records it in currentFragment.
 * setSubtitlesBottomImage then keeps the toolbar subtitle and the highlighted bottom icon in step
 * with that choice. Three pieces of state are shared across lifecycle calls: exitEnable drives the
 * double-press exit, dialog holds the latest AlertDialog so onDestroy can dismiss it, and
 * mainActivityReference points at this activity between onResume and onDestroy. onCreate's order
 * matters, because the action bar must be installed before any posted block reads
 * supportActionBar.
 */
package belvarel.vitaly.securitytestsmobilegazprom.activities

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.MenuItem
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.MobileAds
import java.util.Locale
import org.jetbrains.anko.doAsync
import belvarel.vitaly.securitytestsmobilegazprom.R
import belvarel.vitaly.securitytestsmobilegazprom.adapters.NavigationAdapter
import belvarel.vitaly.securitytestsmobilegazprom.adapters.getNavigationItems
import belvarel.vitaly.securitytestsmobilegazprom.classes.CategoryClass
import belvarel.vitaly.securitytestsmobilegazprom.classes.NavigationClass
import belvarel.vitaly.securitytestsmobilegazprom.enums.MainFragmentEnum
import belvarel.vitaly.securitytestsmobilegazprom.fragments.DocsFragment
import belvarel.vitaly.securitytestsmobilegazprom.fragments.HomeFragment
import belvarel.vitaly.securitytestsmobilegazprom.fragments.StatisticFragment
import belvarel.vitaly.securitytestsmobilegazprom.listeners.OnCategoryClickListeners
import belvarel.vitaly.securitytestsmobilegazprom.listeners.OnNavigationClickListeners
import belvarel.vitaly.securitytestsmobilegazprom.services.clearCurrentCategoryStatistics
import belvarel.vitaly.securitytestsmobilegazprom.services.getDatabaseActual
import belvarel.vitaly.securitytestsmobilegazprom.services.getSharedPrefBoolean
import belvarel.vitaly.securitytestsmobilegazprom.services.phantomCreateDb
import belvarel.vitaly.securitytestsmobilegazprom.services.mainActivityReference
import belvarel.vitaly.securitytestsmobilegazprom.services.updateSaveCategory
import belvarel.vitaly.securitytestsmobilegazprom.widgets.CategoryFilterDialog

/**
 * Every dialog it shows is built with R.style.AppCompatAlertDialogStyle, and every user-facing
 * string is a literal in this class.
 */
class MainActivity : AppCompatActivity() {

    /**
     * When EXIT_PREF is on, the first back press sets this flag and the next back press while it
     * is true finishes the activity. onResume clears it, so a press made before leaving the screen
     * does not count.
     */
    private var exitEnable = false

    /**
     * Each dialog-building method overwrites this field without dismissing the dialog it held
     * before, so onDestroy can only dismiss the most recent one.
     */
    private var dialog : AlertDialog? = null

    /**
     * Starts as HOME. setFragment updates it as soon as it commits, and onCreate restores it from
     * the first fragment's tag. setFragment's skip check and onPostResume both read it.
     */
    private var currentFragment = MainFragmentEnum.HOME

    /**
     * HOME, DOCS and STATISTIC each get their own subtitle, and any other constant gets an empty
     * one. The bottom icons are then switched to match the same enum.
     */
    fun setSubtitlesBottomImage(fragmentEnum: MainFragmentEnum){

        val text: String

        when(fragmentEnum){
            MainFragmentEnum.HOME -> text = "Версия 2.2"
            MainFragmentEnum.DOCS -> text = "Документация"
            MainFragmentEnum.STATISTIC -> text = "Статистика"
            else -> text = ""
        }

        // Posting queues the subtitle write on the toolbar's message queue, so it runs after
        // runnables already queued there, such as the one onCreate posts to set up the action bar.
        findViewById<Toolbar>(R.id.toolBarMain).post {
            supportActionBar?.subtitle = text
        }

        setBottomImage(fragmentEnum)
    }

    /**
     * The click listener is attached to the dialog instance returned by newDialog, after show has
     * been called on it.
     */
    fun setCurrentCategory(){

        val dialog = CategoryFilterDialog.newDialog()

        dialog.show(supportFragmentManager, "FAVORITE_CATEGORY_TAG")

        dialog.setOnChooseCategoryClickListeners(object : OnCategoryClickListeners{
            override fun onClick(categoryClass: CategoryClass) {
                // The chosen category's guid is persisted. On success the statistics fragment is
                // rebuilt with ignoreCurrent true, because currentFragment is usually already
                // STATISTIC and would otherwise short-circuit the replace.
                val result = updateSaveCategory(applicationContext, categoryClass.guid)
                if(result){
                    setFragment(MainFragmentEnum.STATISTIC, true)
                }else{
                    val toast = Toast.makeText(this@MainActivity, "Ошибка загрузки категории", Toast.LENGTH_SHORT)
                    toast.show()
                }
            }
        })
    }

    /**
     * A null category shows nothing. Otherwise the user is asked to confirm, and only "Да" clears
     * the statistics stored for that category's guid.
     */
    fun clearCurrentStatistic(currentCategory: CategoryClass?){
        currentCategory?.let {
            val builder = AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
            builder.setTitle("Очистить статистику категории?")

            builder.setPositiveButton("Да"){_, _ ->
                val result = clearCurrentCategoryStatistics(applicationContext, it.guid)
                if(result){
                    setFragment(MainFragmentEnum.STATISTIC, true)
                    val toast = Toast.makeText(this@MainActivity, "Статистика очищена", Toast.LENGTH_SHORT)
                    toast.show()
                }else{
                    val toast = Toast.makeText(this@MainActivity, "Ошибка очищения статистики", Toast.LENGTH_SHORT)
                    toast.show()
                }
            }
            // A null listener means "Нет" only closes the dialog.
            builder.setNegativeButton("Нет", null)

            dialog = builder.create()
            dialog?.show()
        }
    }

    /**
     * The fragment is replaced unless ignoreCurrent is false and both checks hold: the requested
     * enum equals currentFragment, and the first managed fragment carries that enum's tag. For
     * example, if currentFragment is STATISTIC but fragments[0] is tagged HOME, a STATISTIC
     * request still performs the replace.
     */
    private fun setFragment(fragmentEnum: MainFragmentEnum, ignoreCurrent: Boolean = false){

        if(!ignoreCurrent) {
            if (fragmentEnum == currentFragment) {
                if(advancedFragmentCheck(fragmentEnum)){
                    return
                }
            }
        }

        // The fade transition applies to whichever replace the when below adds.
        val transactionManager = supportFragmentManager
                .beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)

        // The else branch covers HOME and any other constant, so those always get a new
        // HomeFragment. The enum's enumTag is stored as the fragment tag that
        // advancedFragmentCheck and onCreate later compare against.
        when(fragmentEnum){
            MainFragmentEnum.DOCS -> transactionManager.replace(R.id.appFrame, DocsFragment.newFragment(), fragmentEnum.enumTag)
            MainFragmentEnum.STATISTIC -> transactionManager.replace(R.id.appFrame, StatisticFragment.newFragment(), fragmentEnum.enumTag)
            else -> transactionManager.replace(R.id.appFrame, HomeFragment.newFragment(), fragmentEnum.enumTag)
        }

        // commit is asynchronous, but currentFragment is updated right away. A check made before
        // the transaction executes can therefore see the new enum alongside the old fragment list.
        transactionManager.addToBackStack(null).commit()
        currentFragment = fragmentEnum
    }

    /**
     * Returns true only when the manager holds at least one fragment and the first one's tag
     * equals the enum's tag. An empty list returns false, so setFragment goes ahead.
     */
    private fun advancedFragmentCheck(fragmentEnum: MainFragmentEnum): Boolean{

        if(supportFragmentManager.fragments.isNotEmpty()
                && supportFragmentManager.fragments[0].tag == fragmentEnum.enumTag){
            return true
        }
        return false
    }

    /**
     * Exactly one of the three icons gets its "choose" drawable. Any enum other than DOCS or
     * STATISTIC highlights home.
     */
    private fun setBottomImage(fragmentEnum: MainFragmentEnum){
        when(fragmentEnum){
            MainFragmentEnum.DOCS -> {
                setHomeButton()
                setDocsButton(true)
                setStatisticButton()
            }
            MainFragmentEnum.STATISTIC ->{
                setHomeButton()
                setDocsButton()
                setStatisticButton(true)
            }
            else->{
                setHomeButton(true)
                setDocsButton()
                setStatisticButton()
            }
        }
    }

    /**
     * With the default false the plain icon is shown; true selects the highlighted variant. The
     * docs and statistics helpers below follow the same pattern.
     */
    private fun setHomeButton(isChoose: Boolean = false){
        if(isChoose){
            findViewById<ImageView>(R.id.homeButton).setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.svg_home_choose))
        }else{
            findViewById<ImageView>(R.id.homeButton).setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.svg_home))
        }
    }

    private fun setDocsButton(isChoose: Boolean = false){
        if(isChoose){
            findViewById<ImageView>(R.id.docsButton).setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.svg_docs_choose))
        }else{
            findViewById<ImageView>(R.id.docsButton).setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.svg_docs))
        }
    }

    private fun setStatisticButton(isChoose: Boolean = false){
        if(isChoose){
            findViewById<ImageView>(R.id.statisticButton).setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.svg_statistic_choose))
        }else{
            findViewById<ImageView>(R.id.statisticButton).setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.svg_statistic))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        // This runs before getDatabaseActual reads anything below.
        phantomCreateDb(applicationContext)

        // doAsync runs the ads SDK initialisation on a background thread, so onCreate does not
        // wait for it.
        doAsync {
            MobileAds.initialize(this@MainActivity)
        }

        // The drawer header text is the literal prefix followed by whatever getDatabaseActual
        // returns.
        val text = "База данных: " + getDatabaseActual(applicationContext)
        findViewById<TextView>(R.id.actualNavigationText).text = text

        // This has to run before the posted block, because that block dereferences
        // supportActionBar with !! and the value is only non-null once a toolbar is installed.
        setSupportActionBar(findViewById(R.id.toolBarMain))

        findViewById<Toolbar>(R.id.toolBarMain).post {
            supportActionBar!!.title = getString(R.string.app_name)
            // The up indicator is replaced with a menu icon. Its clicks arrive in
            // onOptionsItemSelected as android.R.id.home, which toggles the drawer.
            supportActionBar!!.setHomeAsUpIndicator(R.drawable.svg_menu)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }

        findViewById<RecyclerView>(R.id.navigationRecycler).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.navigationRecycler).layoutManager = LinearLayoutManager(applicationContext)
        // Clicks are dispatched on navigationClass.number. Numbers 1 to 9, -1 and -3 each start an
        // activity and then close the drawer. -2 and -4 open dialogs and leave the drawer open,
        // and any other number does nothing.
        findViewById<RecyclerView>(R.id.navigationRecycler).adapter = NavigationAdapter(getNavigationItems(), applicationContext, object : OnNavigationClickListeners {
            override fun onClick(navigationClass: NavigationClass) {
                when (navigationClass.number) {
                    1 -> {
                        val exam = Intent(applicationContext, ExamActivity::class.java)
                        startActivity(exam)
                        findViewById<DrawerLayout>(R.id.appDrawer).closeDrawer(Gravity.START)
                    }
                    2 -> {
                        val question = Intent(applicationContext, QuestionActivity::class.java)
                        startActivity(question)
                        findViewById<DrawerLayout>(R.id.appDrawer).closeDrawer(Gravity.START)
                    }
                    3 -> {
                        val documents = Intent(applicationContext, EducateActivity::class.java)
                        startActivity(documents)
                        findViewById<DrawerLayout>(R.id.appDrawer).closeDrawer(Gravity.START)
                    }
                    4 -> {
                        val themes = Intent(applicationContext, ThemeActivity::class.java)
                        startActivity(themes)
                        findViewById<DrawerLayout>(R.id.appDrawer).closeDrawer(Gravity.START)
                    }
                    5 -> {
                        val marathon = Intent(applicationContext, MarathonActivity::class.java)
                        startActivity(marathon)
                        findViewById<DrawerLayout>(R.id.appDrawer).closeDrawer(Gravity.START)
                    }
                    6 -> {
                        val search = Intent(applicationContext, SearchActivity::class.java)
                        startActivity(search)
                        findViewById<DrawerLayout>(R.id.appDrawer).closeDrawer(Gravity.START)
                    }
                    7 -> {
                        val favorite = Intent(applicationContext, FavoriteActivity::class.java)
                        startActivity(favorite)
                        findViewById<DrawerLayout>(R.id.appDrawer).closeDrawer(Gravity.START)
                    }
                    8 -> {
                        val error = Intent(applicationContext, ErrorActivity::class.java)
                        startActivity(error)
                        findViewById<DrawerLayout>(R.id.appDrawer).closeDrawer(Gravity.START)
                    }
                    9 ->{
                        val note = Intent(applicationContext, NotesActivity::class.java)
                        startActivity(note)
                        findViewById<DrawerLayout>(R.id.appDrawer).closeDrawer(Gravity.START)
                    }
                    -1 -> {
                        val settings = Intent(applicationContext, SettingsActivity::class.java)
                        startActivity(settings)
                        findViewById<DrawerLayout>(R.id.appDrawer).closeDrawer(Gravity.START)
                    }
                    -2 -> likeOrNot()
                    -3 -> {
                        val product = Intent(applicationContext, ProductActivity::class.java)
                        startActivity(product)
                        findViewById<DrawerLayout>(R.id.appDrawer).closeDrawer(Gravity.START)
                    }
                    -4 -> {
                        // Shows a dialog over the open drawer.
                        noAdsLink()
                    }
                }
            }
        })

        // These buttons call setFragment without ignoreCurrent, so tapping the active button does
        // nothing while the displayed fragment carries that tag.
        findViewById<ImageView>(R.id.homeButton).setOnClickListener { setFragment(MainFragmentEnum.HOME) }

        findViewById<ImageView>(R.id.likeButton).setOnClickListener { likeOrNot() }

        findViewById<ImageView>(R.id.docsButton).setOnClickListener { setFragment(MainFragmentEnum.DOCS) }

        findViewById<ImageView>(R.id.statisticButton).setOnClickListener { setFragment(MainFragmentEnum.STATISTIC) }

        // On recreation the fragment manager has already restored its fragments, so only
        // currentFragment is re-derived from the first fragment's tag. A HOME tag, an unknown tag
        // or an empty list leaves the HOME default. The let block yields Unit, so the run branch
        // executes only when savedInstanceState is null.
        savedInstanceState?.let {
            if(supportFragmentManager.fragments.isNotEmpty()) {
                when (supportFragmentManager.fragments[0].tag) {
                    MainFragmentEnum.DOCS.enumTag -> currentFragment = MainFragmentEnum.DOCS
                    MainFragmentEnum.STATISTIC.enumTag -> currentFragment = MainFragmentEnum.STATISTIC
                }
            }
        }?: kotlin.run {
            //при создании, а не восстановлении
            supportFragmentManager.beginTransaction()
                    .add(R.id.appFrame, HomeFragment.newFragment(), MainFragmentEnum.HOME.enumTag)
                    .addToBackStack(null)
                    .commit()
        }
    }

    /**
     * If the separate no-ads package can be launched, the dialog offers to open it directly.
     * Otherwise a second dialog offers its store page.
     */
    private fun noAdsLink(){

        // getLaunchIntentForPackage returns null when the package is not installed or has no
        // launcher activity, which selects the store branch below.
        val launchIntent = packageManager.getLaunchIntentForPackage("belvarel.vitaly.securitytestsmobilegazpromnoads")

        launchIntent?.let {
            val builder = AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
            builder.setMessage("Открыть приложение Тестирование охраны Газпром (без рекламы)?")

            builder.setPositiveButton("ДА") { _, _ ->
                startActivity(launchIntent)
            }

            // The empty handler only lets the button dismiss the dialog.
            builder.setNegativeButton("НЕТ") { _, _ ->
            }

            dialog = builder.create()
            dialog?.show()
        } ?: kotlin.run {
            val builder = AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
            builder.setTitle("Реклама (Ads)")
            builder.setMessage("Открыть страницу приложения Тестирование охраны Газпром (без рекламы) в магазине Google Play?")

            builder.setPositiveButton("ДА") { _, _ ->
                var intent = Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.market_noads_link)))
                // NO_HISTORY keeps the opened store activity out of the history stack once the
                // user leaves it. MULTIPLE_TASK allows it to be opened in a new task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_MULTIPLE_TASK)

                // If no app handles the market URI, startActivity throws (typically
                // ActivityNotFoundException), and the same page is opened from the http link
                // resource instead.
                try {
                    startActivity(intent)
                }catch (e: Exception) {
                    intent = Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.http_noads_link)))
                    startActivity(intent)
                }
            }

            builder.setNegativeButton("НЕТ") { _, _ ->
            }

            dialog = builder.create()
            dialog?.show()
        }
    }

    /**
     * The dialog has three outcomes. "ОЦЕНИТЬ" opens the rating page with the same
     * market-then-http fallback as noAdsLink, "НЕ ПОНРАВИЛОСЬ" composes a feedback email, and
     * dismissing does nothing.
     */
    private fun likeOrNot() {

        val builder = AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
        builder.setTitle("Пожалуйста, оцените приложение")
        builder.setMessage("Нам очень важно Ваше мнение! Если приложение не понравилось, напишите почему, если приложение Вам понравилось, поставьте пожалуйста оценку")

        builder.setPositiveButton("ОЦЕНИТЬ") { _, _ ->

            var intent = Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.market_link)))
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_MULTIPLE_TASK)

            try {
                startActivity(intent)
            }catch (e: Exception) {
                intent = Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.http_link)))
                startActivity(intent)
            }
        }

        // The message/rfc822 type limits the chooser to email-capable apps. EXTRA_EMAIL must be a
        // String array, here holding one address from resources.
        builder.setNeutralButton("НЕ ПОНРАВИЛОСЬ") { _, _ ->
            val i = Intent(Intent.ACTION_SEND)
            i.type = "message/rfc822"
            i.putExtra(Intent.EXTRA_EMAIL, Array(1) { getString(R.string.email_text) })

            // The subject embeds the app name resolved from resources.
            val subject = String.format(Locale.getDefault(), "Приложение не понравилось, ${getString(R.string.app_name)}, версия - 2.2")

            i.putExtra(Intent.EXTRA_SUBJECT, subject)
            i.putExtra(Intent.EXTRA_TEXT, "")
            // NEW_TASK starts the mail app in its own task.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            // If no app can handle the chooser, the user sees a toast instead of a crash.
            try {
                startActivity(Intent.createChooser(i, "Отправить email..."))
            } catch (ex: ActivityNotFoundException) {
                val toast = Toast.makeText(this@MainActivity, "Не удалось отправить email", Toast.LENGTH_SHORT)
                toast.show()
            }
        }

        dialog = builder.create()
        dialog?.show()
    }

    /**
     * Publishes this activity through mainActivityReference for other code, and resets the
     * double-press exit state.
     */
    override fun onResume() {
        super.onResume()
        mainActivityReference = this
        exitEnable = false
    }

    /**
     * Each time the activity returns to the foreground while statistics is current, a new
     * StatisticFragment replaces the old one. ignoreCurrent is required because currentFragment
     * already equals STATISTIC.
     */
    override fun onPostResume() {
        super.onPostResume()
        if(currentFragment == MainFragmentEnum.STATISTIC) setFragment(MainFragmentEnum.STATISTIC, true)
    }

    /**
     * Dismissing the held dialog keeps it from outliving its window, and clearing the reference
     * stops it pointing at a destroyed activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        dialog?.dismiss()
        mainActivityReference = null
    }

    /**
     * The toolbar's home item toggles the drawer and reports the event as handled. All other items
     * go to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        var handled = false

        when(item.itemId){
            android.R.id.home -> {
                if(findViewById<DrawerLayout>(R.id.appDrawer).isDrawerOpen(Gravity.START)) {
                    findViewById<DrawerLayout>(R.id.appDrawer).closeDrawer(Gravity.START)
                }else{
                    findViewById<DrawerLayout>(R.id.appDrawer).openDrawer(Gravity.START)
                }
                handled = true
            }
        }

        return if(handled){
            true
        }else{
            super.onOptionsItemSelected(item)
        }
    }

    /**
     * An open drawer is closed and consumes the press. Any exception while checking the drawer is
     * logged, and the press then falls through to the exit logic.
     */
    override fun onBackPressed() {

        try {
            if (findViewById<DrawerLayout>(R.id.appDrawer).isDrawerOpen(Gravity.START)) {
                findViewById<DrawerLayout>(R.id.appDrawer).closeDrawer(Gravity.START)
                return
            }
        }catch (e: Exception){
            Log.d("TISOHRANA", "Ошибка закрытия главного меню", e)
        }

        // With EXIT_PREF on, the user must press back twice to exit, with a toast in between. With
        // it off, a confirmation dialog is shown instead.
        if (getSharedPrefBoolean(getString(R.string.EXIT_PREF), applicationContext)) {

            if (exitEnable) {
                closeApp()
            } else {
                exitEnable = true

                val toast = Toast.makeText(this, "Нажмите снова, чтобы выйти", Toast.LENGTH_SHORT)
                toast.show()
            }
        } else {

            val builder = AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
            builder.setTitle("Выйти из приложения?")

            builder.setPositiveButton("Да") { _, _ -> closeApp() }
            builder.setNegativeButton("Нет", null)
            dialog = builder.create()

            dialog?.let {
                it.show()
            } ?: kotlin.run {
                super.onBackPressed()
            }
        }
    }

    /**
     * Only this activity is finished; other activities in the task are left as they are.
     */
    private fun closeApp() {
        this.finish()
    }

    /**
     * KEYCODE_MENU toggles the drawer and always reports handled, even if the toggle threw and was
     * logged. Other keys go to the superclass.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {

        var handled = false

        when (keyCode) {
            KeyEvent.KEYCODE_MENU -> {
                try {
                    if(findViewById<DrawerLayout>(R.id.appDrawer).isDrawerOpen(Gravity.START)){
                        findViewById<DrawerLayout>(R.id.appDrawer).closeDrawer(Gravity.START)
                    }else{
                        findViewById<DrawerLayout>(R.id.appDrawer).openDrawer(Gravity.START)
                    }
                }catch (e: Exception){
                    Log.d("TISOHRANA", "Ошибка закрытия/открытия главного меню", e)
                }
                handled = true
            }
        }

        return if(handled){
            true
        }else{
            super.onKeyDown(keyCode, event)
        }
    }

    /**
     * A MENU key event skips the superclass dispatch entirely: ACTION_DOWN goes to onKeyDown and
     * any other action to onKeyUp, so focused views never see this key. Null and non-MENU events
     * take the default path.
     */
    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {

        if(event != null) {
            if (event.keyCode == KeyEvent.KEYCODE_MENU) {
                return if (event.action == KeyEvent.ACTION_DOWN)
                    onKeyDown(event.keyCode, event)
                else
                    onKeyUp(event.keyCode, event)
            }
        }

        return  super.dispatchKeyEvent(event)
    }
}
