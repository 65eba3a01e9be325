/*
 * Lists the author's other apps on three tabs, each backed by a ProductFragment page in a
 * ViewPager. Tab and pager stay in step both ways: swipes move the tab indicator and tab taps move
 * the pager. While resumed, the activity stores itself in the shared productActivityReference,
 * cleared again in onDestroy.
 */
package belvarel.vitaly.securitytestsmobilegazprom.activities

import android.os.Bundle
import android.view.MenuItem
import android.view.Window
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout

import kotlinx.android.synthetic.main.activity_product.*

import belvarel.vitaly.securitytestsmobilegazprom.R
import belvarel.vitaly.securitytestsmobilegazprom.fragments.ProductFragment
import belvarel.vitaly.securitytestsmobilegazprom.services.getSharedPrefBoolean
import belvarel.vitaly.securitytestsmobilegazprom.services.productActivityReference

class ProductActivity : AppCompatActivity() {
    // icons
    private val tabIcons = intArrayOf(
        R.drawable.svg_apps,
        R.drawable.svg_law,
        R.drawable.svg_road_small)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_product)

        // flags fullscreen
        if (getSharedPrefBoolean(getString(R.string.FULL_SCREEN_PREF), applicationContext)) {
            supportRequestWindowFeature(Window.FEATURE_ACTION_BAR)
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
        }

        // add toolbar
        setSupportActionBar(toolBarProduct)
        toolBarProduct.post {
            supportActionBar!!.setHomeAsUpIndicator(R.drawable.svg_back_toolbar)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.title = "Все приложения автора"
        }

        // populate tabs
        productsTab.addTab(productsTab.newTab().setText("Тесты"))
        productsTab.addTab(productsTab.newTab().setText("Законы"))
        productsTab.addTab(productsTab.newTab().setText("ПДД"))

        // tabs icons
        productsTab.getTabAt(0)?.setIcon(tabIcons[0])
        productsTab.getTabAt(1)?.setIcon(tabIcons[1])
        productsTab.getTabAt(2)?.setIcon(tabIcons[2])

        // pager
        productsPager.adapter = AppPagerAdapter(supportFragmentManager, 3)
        // Pager-to-tab direction: a swipe updates the selected tab.
        productsPager.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(productsTab))
        // Tab-to-pager direction, which together with the line above keeps both views in sync.
        productsTab.addOnTabSelectedListener(onTabSelectedListener(productsPager))
        productsPager.currentItem = 0
    }

    /**
     * Only selection matters; reselecting or leaving a tab needs no action.
     */
    private fun onTabSelectedListener(pager: ViewPager) =
        object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab) {}

            override fun onTabSelected(tab: TabLayout.Tab) {
                pager.currentItem = tab.position
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}
        }

    /**
     * Off-screen pages may be destroyed and rebuilt through getItem. With
     * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible page is resumed.
     */
    private class AppPagerAdapter(
        fm: FragmentManager,
        private val pageCount: Int
    ) : FragmentStatePagerAdapter(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        override fun getItem(position: Int): Fragment {
            // Positions 0 to 2 go straight to the fragment factory, which builds a new fragment on
            // each call.
            return ProductFragment.newFragment(position)
        }

        override fun getCount() = pageCount
    }

    // action bar menu
    override fun onOptionsItemSelected(item: MenuItem) =
        if (item.itemId == android.R.id.home) {
            finish()
            true
        } else super.onOptionsItemSelected(item)

    override fun onResume() {
        super.onResume()
        // Set on every resume, not once in onCreate, so the reference tracks the instance
        // currently in front.
        productActivityReference = this
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cleared so the shared reference does not keep a destroyed activity.
        productActivityReference = null
    }
}
