/*
 * Shows one tab's products in a RecyclerView and, when an item is tapped, asks whether to open
 * that product's store page. The tab index goes from newFragment into the arguments bundle, is
 * read in onCreate, and is passed to ProductAdapter along with a context. That context is the
 * attached one if present, otherwise the activity's application context, otherwise
 * productActivityReference's. The confirmation dialog is kept in a field so that onDestroy can
 * close it.
 */
package belvarel.vitaly.securitytestsmobilegazprom.fragments

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import belvarel.vitaly.securitytestsmobilegazprom.R
import belvarel.vitaly.securitytestsmobilegazprom.adapters.ProductAdapter
import belvarel.vitaly.securitytestsmobilegazprom.classes.ProductClass
import belvarel.vitaly.securitytestsmobilegazprom.listeners.OnProductClickListeners
import belvarel.vitaly.securitytestsmobilegazprom.services.productActivityReference

class ProductFragment : Fragment() {


    companion object {

        /**
         * Bundle key that both newFragment and onCreate use for the tab index.
         */
        private const val TAB_INDEX = "TAB_INDEX"

        /**
         * Passing the index in arguments rather than through a constructor means the system
         * restores the same index when it recreates the fragment.
         */
        fun newFragment(index: Int): ProductFragment {
            val fragment = ProductFragment()
            val bundle = Bundle()
            bundle.putInt(TAB_INDEX, index)
            fragment.arguments = bundle
            return fragment
        }
    }

    private var adapter: ProductAdapter? = null
    private var tabIndex: Int = 0
    /**
     * Set in onAttach and cleared in onDetach, so it is non-null only while the fragment is
     * attached.
     */
    private var privateContext: Context? = null


    /**
     * Each tap overwrites this with a new dialog, so it only ever refers to the most recently
     * created one.
     */
    var dialog: AlertDialog? = null


    /**
     * Tries three sources in order; if all are null, the !! operators throw NullPointerException.
     */
    private val fragmentContext: Context
        get() {
            var context = privateContext
            if (context == null) {
                context = activity?.applicationContext
                if (context == null) {
                    context = productActivityReference!!.applicationContext!!
                }
            }
            return context
        }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws if the fragment was created without an arguments bundle, as happens when
        // newFragment is bypassed.
        tabIndex = arguments!!.getInt(TAB_INDEX)
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val myView = inflater.inflate(R.layout.fragment_product, container, false)

        val myRecyclerView = myView.findViewById<RecyclerView>(R.id.productRecyclerView)
        // Tells the RecyclerView that changes to its items do not change its own size, so it can
        // skip some layout passes.
        myRecyclerView.setHasFixedSize(true)


        myRecyclerView.layoutManager = LinearLayoutManager(fragmentContext)


        adapter = ProductAdapter(object: OnProductClickListeners
        {
            override fun onClick(productClass: ProductClass) {
                val dialogBuilder = AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle)
                dialogBuilder.setMessage("Открыть страницу приложения в магазине Google Play?")
                dialogBuilder.setPositiveButton("ДА", object : DialogInterface.OnClickListener {
                    override fun onClick(dialogInterface: DialogInterface, i: Int) {
                        val uri = Uri.parse("market://details?id=" + productClass.link)
                        val goToMarket = Intent(Intent.ACTION_VIEW, uri)

                        // NO_HISTORY keeps the store screen off the back stack once the user
                        // leaves it; MULTIPLE_TASK together with a new-document launch lets it open
                        // in its own task.
                        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or
                                Intent.FLAG_ACTIVITY_NEW_DOCUMENT or Intent.FLAG_ACTIVITY_MULTIPLE_TASK)

                        try {
                            startActivity(goToMarket)
                        }
                        catch (e: Exception)
                        {
                            // No store app available: open the web page instead
                            startActivity(Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://play.google.com/store/apps/details?id=" + productClass.link)))
                        }

                    }
                })

                // The handler is empty; tapping the button only closes the dialog.
                dialogBuilder.setNegativeButton("НЕТ", object : DialogInterface.OnClickListener {
                    override fun onClick(dialogInterface: DialogInterface, i: Int) {

                    }
                })

                // Stored before showing so that onDestroy can reach the dialog if it is still
                // open.
                dialog = dialogBuilder.create()
                dialog?.show()
            }

        }, fragmentContext, tabIndex)
        // The adapter uses tabIndex to decide which products it lists.
        myRecyclerView.adapter = adapter

        return myView
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // fragmentContext prefers this context over the fallbacks.
        privateContext = context
    }

    override fun onDetach() {
        super.onDetach()
        privateContext = null
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closes a dialog that may still be showing, so it does not outlive the fragment.
        if (dialog != null)
            dialog!!.dismiss()
    }
}
