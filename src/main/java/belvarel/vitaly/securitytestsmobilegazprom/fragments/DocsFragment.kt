/*
 * Shows a fixed list of reference documents as tappable cards inside a vertical panel. When the
 * view is created, the list is rebuilt in memory and one card is inflated per entry, with an icon
 * chosen by its DocEnum type. Tapping a card does one of three things: it opens a DocumentActivity
 * with the entry as an extra, opens a web link, or confirms and then opens an app's store page.
 * The fragment keeps the attached context and any open dialog so that later calls and teardown can
 * use them.
 */
package belvarel.vitaly.securitytestsmobilegazprom.fragments

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import belvarel.vitaly.securitytestsmobilegazprom.R
import belvarel.vitaly.securitytestsmobilegazprom.activities.DocumentActivity
import belvarel.vitaly.securitytestsmobilegazprom.activities.MainActivity
import belvarel.vitaly.securitytestsmobilegazprom.classes.DocClass
import belvarel.vitaly.securitytestsmobilegazprom.enums.DocEnum
import belvarel.vitaly.securitytestsmobilegazprom.enums.MainFragmentEnum
import belvarel.vitaly.securitytestsmobilegazprom.services.mainActivityReference

class DocsFragment:Fragment() {

    companion object{
        @JvmStatic
        fun newFragment() = DocsFragment()
    }

    internal var dialog: AlertDialog? = null
    private var privateContext: Context? = null
    private val documentList:MutableList<DocClass> = mutableListOf<DocClass>()

    internal fun getFragmentContext(): Context {
        // Falls back from the context stored in onAttach, to the activity's application context,
        // to mainActivityReference. If all of them are null, the !! operators throw.
        return privateContext ?: activity?.applicationContext ?: mainActivityReference!!.applicationContext!!
    }

    private fun getFragmentActivity():FragmentActivity{
        return activity ?:  mainActivityReference!!
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view: View = inflater.inflate(R.layout.fragment_docs, container, false)
        val docLinearPanel: LinearLayout = view.findViewById(R.id.docLinearPanel)
        (getFragmentActivity() as MainActivity).setSubtitlesBottomImage(MainFragmentEnum.DOCS)
        // The list must be filled before the panel is built. Otherwise the panel loop has nothing
        // to inflate.
        loadDocumentList()
        setDocumentPanel(docLinearPanel)
        return view
    }

    private fun setDocumentPanel(linearPanel: LinearLayout){
        // Clears cards from any earlier call, so recreating the view does not duplicate entries.
        linearPanel.removeAllViews()
        for (dc in documentList) {
            val inflater = LayoutInflater.from(getFragmentActivity())
            // The card is inflated without a parent, so its layout params are set by hand below.
            val v = inflater.inflate(R.layout.doc_item, null, false)
            val tvDocText: TextView = v.findViewById(R.id.docText)
            val tvDocSmall: TextView = v.findViewById(R.id.smallDocText)
            val imgViewPic: ImageView = v.findViewById(R.id.viewDocPic)
            val layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)

            val margin = 4
            val scale: Float = getFragmentContext().getResources().getDisplayMetrics().density
            // Converts 4 dp to pixels, rounding to the nearest pixel. For example, at density 2.75
            // this gives 4 × 2.75 + 0.5 = 11.5, which becomes 11 px.
            val marginInPx: Int = (margin * scale + 0.5f).toInt()
            layoutParams.setMargins(marginInPx, marginInPx, marginInPx, marginInPx)
            v.setLayoutParams(layoutParams)
            when (dc.type) {
                DocEnum.PLAY -> {
                    imgViewPic.setVisibility(View.VISIBLE)
                    imgViewPic.setImageDrawable(ContextCompat.getDrawable(getFragmentContext(), R.drawable.svg_play))
                }
                DocEnum.LINK -> {
                    imgViewPic.setVisibility(View.VISIBLE)
                    imgViewPic.setImageDrawable(ContextCompat.getDrawable(getFragmentContext(), R.drawable.svg_http))
                }
                DocEnum.DATA -> {
                    imgViewPic.setVisibility(View.VISIBLE)
                    imgViewPic.setImageDrawable(ContextCompat.getDrawable(getFragmentContext(), R.drawable.svg_document))
                }
                else -> {
                }
            }

            tvDocText.text = dc.name
            tvDocSmall.text = dc.smallName

            v.setOnClickListener {
                when (dc.type) {
                    DocEnum.PLAY -> {
                        val alertDialogBuilder = AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle)
                        alertDialogBuilder.setMessage("Открыть страницу приложения в магазине Google Play?")
                        alertDialogBuilder.setPositiveButton("ДА"
                        ) { _, _ ->
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + dc.link))
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
                            try {
                                startActivity(intent)
                            } catch (e: java.lang.Exception) {
                                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + dc.link)))
                            }
                        }
                        alertDialogBuilder.setNegativeButton("НЕТ"
                        ) { _, _ -> }
                        // The dialog is kept in a field so onDestroy can dismiss it if the
                        // fragment is destroyed while it is showing.
                        dialog = alertDialogBuilder.create()
                        dialog?.show()
                    }
                    DocEnum.LINK -> startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(dc.link)))
                    // For DATA entries, the whole DocClass is passed to DocumentActivity under the
                    // key DOCUMENT_EXTRA.
                    DocEnum.DATA -> startActivity(Intent(getFragmentContext(), DocumentActivity::class.java).putExtra("DOCUMENT_EXTRA", dc))
                    else -> {
                    }
                }
            }
            linearPanel.addView(v)
        }
    }


    private fun loadDocumentList(){
        // Clears the list first because it is refilled on every onCreateView. The order in which
        // entries are added below is the order the cards appear on screen.
        documentList.clear()
        // In DATA entries, the third argument is a short key handed to DocumentActivity. In PLAY
        // entries, it is an app package id.
        documentList.add(DocClass("1. Порядок проведения периодических проверок","Приказ Росгвардии № 387 от 25.11.2019","prikaz", DocEnum.DATA))
        documentList.add(DocClass("2. Упражнения по стрельбе на периодической проверке","Приложение 2 к приказу Росгвардии № 387","gun", DocEnum.DATA))
        documentList.add(DocClass("3. Применение специальных средств на периодической проверке","Приложение 3 к приказу Росгвардии № 387","spec", DocEnum.DATA))
        documentList.add(DocClass("4. Необходимая оборона и крайняя необходимость","Статьи 37-39 УК РФ","uk", DocEnum.DATA))
        documentList.add(DocClass("5. ФЗ о ведомственной охране","Федеральный закон от 14.04.1999 N 77-ФЗ","com.example.zakonvohr", DocEnum.PLAY))
        documentList.add(DocClass("6. Закон об оружии","Федеральный закон от 13.12.1996 № 150-ФЗ","com.example.zakonorujie", DocEnum.PLAY))
        documentList.add(DocClass("7. КоАП РФ","Кодекс Российской Федерации об административных правонарушениях","com.example.zakonkoap", DocEnum.PLAY))
        documentList.add(DocClass("8. УК РФ","Уголовный кодекс Российской Федерации","com.example.zakonukrf", DocEnum.PLAY))
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // This stored context is used first by getFragmentContext while the fragment is attached.
        privateContext = context
    }

    override fun onDetach() {
        super.onDetach()
        // Releases the context reference once the fragment is detached, so getFragmentContext
        // falls back to the other sources.
        privateContext = null
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismisses the PLAY confirmation dialog if it is still open.
        dialog?.dismiss()
    }

}
