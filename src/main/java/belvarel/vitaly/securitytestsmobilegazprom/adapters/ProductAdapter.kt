/*
 * A static catalogue of app entries is shown as a RecyclerView list that mixes section header rows
 * with clickable item rows. The constructor's tab index picks one fixed set of ProductClass rows,
 * and that set is built once and not changed afterwards. getItemViewType reads each row's isHead
 * flag to choose a view type, onCreateViewHolder inflates the matching layout for that type, and
 * onBindViewHolder fills it. Item rows also get an icon chosen by the row's numeric id and are
 * handed the click listener through bind.
 */
package belvarel.vitaly.securitytestsmobilegazprom.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView

import belvarel.vitaly.securitytestsmobilegazprom.R
import belvarel.vitaly.securitytestsmobilegazprom.classes.ProductClass
import belvarel.vitaly.securitytestsmobilegazprom.listeners.OnProductClickListeners

/**
 * The context is used only to reach resources when loading icons in onBindViewHolder, and tabIndex
 * is read only during construction, so changing the list means building a new adapter.
 */
class ProductAdapter(private var productListener: OnProductClickListeners,
                     private var context: Context,
                     tabIndex: Int) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Positions in this list are the adapter positions used by every override, so the order of the
     * add calls is the order shown on screen.
     */
    private val productClasses: MutableList<ProductClass> = ArrayList()

    init {
        // Only tab indices 0, 1 and 2 fill the list; any other value leaves it empty, so
        // getItemCount returns 0 and nothing is drawn.
        when (tabIndex) {
            0 -> {
                productClasses.clear()
                // Header rows use id 0 and empty description and package fields; only their name
                // is shown, so the repeated id 0 on headers never reaches the icon lookup.
                productClasses.add(ProductClass(0, "Приложения тестирования:", "", "", true))
                productClasses.add(ProductClass(101, "Тестирование частной охраны", "Приложение тестирования частных охранников 4-6 разряда", "dev.sampleauthor.securitytestsmobile", false))
                productClasses.add(ProductClass(102, "Ведомственная охрана тесты", "Приложение тестирования работников ведомственной охраны", "dev.sampleauthor.securitytestsmobilevohr", false))
                productClasses.add(ProductClass(103, "Электробезопасность тесты", "Приложение тестирования по актуальным категориям электробезопасности", "dev.sampleauthor.electrotests", false))
                productClasses.add(ProductClass(104, "Промышленная безопасность тесты", "Приложение тестирования по актуальным категориям промышленной безопасности", "dev.sampleauthor.promtests", false))
                productClasses.add(ProductClass(105, "Гражданское оружие тесты", "Приложение тестирования граждан на наличие навыков безопасного обращения с гражданским, охотничьим оружием", "dev.sampleauthor.securitytestsmobilegrgun", false))
                productClasses.add(ProductClass(106, "Тестирование инкассаторов", "Приложение тестирования работников Банка РФ, Сбербанка, Росинкаса, ГЦСС (спецсвязи)", "dev.sampleauthor.securitytestsmobileinkas", false))
                productClasses.add(ProductClass(107, "Тестирование охраны Газпром", "Приложение тестирования работников охранных подразделений Газпром", "dev.sampleauthor.securitytestsmobilegazprom", false))
            }
            1 -> {
                productClasses.clear()
                // This tab yields 15 rows: 4 headers (here and at the later isHead true entries)
                // plus 11 items, with the headers at positions 0, 4, 11 and 13.
                productClasses.add(ProductClass(0, "Кодексы РФ:", "", "", true))
                productClasses.add(ProductClass(201, "Уголовный кодекс", "Уголовный кодекс Российской Федерации в виде удобного справочника", "dev.sampleauthor.zakonukrf", false))
                productClasses.add(ProductClass(203, "КоАП РФ", "Кодекс Российской Федерации об административных правонарушениях в виде удобного справочника", "dev.sampleauthor.zakonkoap", false))
                productClasses.add(ProductClass(204, "Уголовно-процессуальный кодекс", "Уголовно-процессуальный кодекс Российской Федерации в виде удобного справочника", "dev.sampleauthor.zakonupk", false))
                productClasses.add(ProductClass(0, "Федеральные законы:", "", "", true))
                productClasses.add(ProductClass(206, "ФЗ о национальной гвардии", "Федеральный закон РФ «О войсках национальной гвардии Российской Федерации» в виде удобного справочника", "dev.sampleauthor.zakongvardiya", false))
                productClasses.add(ProductClass(207, "ФЗ об оружии", "Федеральный закон РФ «Об оружии» в виде удобного справочника", "dev.sampleauthor.zakonorujie", false))
                productClasses.add(ProductClass(208, "ФЗ о ведомственной охране", "Федеральный закон РФ «О ведомственной охране» в виде удобного справочника", "dev.sampleauthor.zakonvohr", false))
                productClasses.add(ProductClass(209, "ФЗ о полиции", "Федеральный закон РФ «О полиции» в виде удобного справочника", "dev.sampleauthor.zakonpolice", false))
                productClasses.add(ProductClass(211, "ФЗ о государственной охране", "Федеральный закон РФ «О государственной охране» в виде удобного справочника", "dev.sampleauthor.zakongosohrana", false))
                productClasses.add(ProductClass(212, "ФЗ о ФСБ", "Федеральный закон РФ «О федеральной службе безопасности» в виде удобного справочника", "dev.sampleauthor.zakonfsb", false))
                productClasses.add(ProductClass(0, "Законы РФ:", "", "", true))
                productClasses.add(ProductClass(215, "Закон о частной охране", "Закон «О частной детективной и охранной деятельности в РФ» в виде удобного справочника", "dev.sampleauthor.zakonohrana", false))
                productClasses.add(ProductClass(0, "Приказы:", "", "", true))
                productClasses.add(ProductClass(217, "Приказ 664", "Приказ МВД России № 664 от 23.08.2017 в виде удобного справочника", "ru.takeitsoft.prikaz", false))
            }
            2 -> {
                productClasses.clear()
                // This tab yields 3 rows, one header at position 0 and two items at positions 1
                // and 2.
                productClasses.add(ProductClass(0, "Правила дорожного движения:", "", "", true))
                productClasses.add(ProductClass(301, "ПДД и штрафы 2020", "Удобный и актуальный справочник по правилам дорожного движения РФ, знакам, штрафам", "ru.takeitsoft.pdd", false))
                productClasses.add(ProductClass(302, "Билеты и экзамен ПДД 2020", "Удобное и функциональное приложение тестирования по актуальным билетам ПДД", "ru.takeitsoft.pddexam", false))
            }
        }
    }

    /**
     * The returned value must be one of the companion constants, because onCreateViewHolder
     * compares against HEADER to pick a layout. For example, position 4 on tab 1 holds a row with
     * isHead true, so it returns HEADER (0), while position 5 returns ITEM (1).
     */
    override fun getItemViewType(position: Int): Int {
        return if (!productClasses[position].isHead) {
            ITEM
        } else {
            HEADER
        }
    }

    /**
     * The holder's runtime type decides the branch, and it matches the row because RecyclerView
     * creates holders from the view type this adapter reported for the same position.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val pc = productClasses[position]
        if (holder is HeaderAppViewHolder) {
            holder.headerText.text = pc.name
        } else {
            // This smart-cast makes the holder's fields reachable below; a holder of any other
            // class would throw ClassCastException here.
            holder as ItemAppViewHolder
            holder.bind(pc, productListener)
            holder.nameApp.text = pc.name
            holder.smallNameApp.text = pc.smallName
            // Each branch, including else, sets an image, so a recycled item view never keeps the
            // previous row's icon. Ids without a case here, such as a new entry added to the list
            // without a matching branch, fall to the default drawable.
            when (pc.id) {
                //test apps
                101 -> holder.appImage.setImageDrawable(ResourcesCompat.getDrawable(context.resources, R.mipmap.ts_ohrana, null))
                102 -> holder.appImage.setImageDrawable(ResourcesCompat.getDrawable(context.resources, R.mipmap.ts_vohr, null))
                103 -> holder.appImage.setImageDrawable(ResourcesCompat.getDrawable(context.resources, R.mipmap.ts_electro, null))
                104 -> holder.appImage.setImageDrawable(ResourcesCompat.getDrawable(context.resources, R.mipmap.ts_prombez, null))
                105 -> holder.appImage.setImageDrawable(ResourcesCompat.getDrawable(context.resources, R.mipmap.ts_gun, null))
                106 -> holder.appImage.setImageDrawable(ResourcesCompat.getDrawable(context.resources, R.mipmap.ts_inkass, null))
                107 -> holder.appImage.setImageDrawable(ResourcesCompat.getDrawable(context.resources, R.mipmap.ts_gazprom, null))
                //book apps
                206 -> holder.appImage.setImageDrawable(ResourcesCompat.getDrawable(context.resources, R.mipmap.bk_gvardiya, null))
                207 -> holder.appImage.setImageDrawable(ResourcesCompat.getDrawable(context.resources, R.mipmap.bk_orujie, null))
                208 -> holder.appImage.setImageDrawable(ResourcesCompat.getDrawable(context.resources, R.mipmap.bk_vohr, null))
                209 -> holder.appImage.setImageDrawable(ResourcesCompat.getDrawable(context.resources, R.mipmap.bk_police, null))
                211 -> holder.appImage.setImageDrawable(ResourcesCompat.getDrawable(context.resources, R.mipmap.bk_gosohrana, null))
                212 -> holder.appImage.setImageDrawable(ResourcesCompat.getDrawable(context.resources, R.mipmap.bk_fsb, null))
                215 -> holder.appImage.setImageDrawable(ResourcesCompat.getDrawable(context.resources, R.mipmap.bk_ohrana, null))
                201 -> holder.appImage.setImageDrawable(ResourcesCompat.getDrawable(context.resources, R.mipmap.bk_ukrf, null))
                203 -> holder.appImage.setImageDrawable(ResourcesCompat.getDrawable(context.resources, R.mipmap.bk_koap, null))
                204 -> holder.appImage.setImageDrawable(ResourcesCompat.getDrawable(context.resources, R.mipmap.bk_upk, null))
                217 -> holder.appImage.setImageDrawable(ResourcesCompat.getDrawable(context.resources, R.mipmap.bk_prikaz, null))
                301 -> holder.appImage.setImageDrawable(ResourcesCompat.getDrawable(context.resources, R.mipmap.bk_pdd, null))
                302 -> holder.appImage.setImageDrawable(ResourcesCompat.getDrawable(context.resources, R.mipmap.bk_pddexam, null))
                else -> holder.appImage.setImageDrawable(ResourcesCompat.getDrawable(context.resources, R.drawable.svg_play, null))
            }
        }
    }

    /**
     * The size is fixed after construction: 8 for tab 0, 15 for tab 1, 3 for tab 2 and 0 for any
     * other index.
     */
    override fun getItemCount(): Int {
        return productClasses.size
    }


    /**
     * The viewType argument is the value from getItemViewType, so anything other than HEADER gets
     * the item layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == HEADER) {
            // Passing false for attachToRoot lets the parent's layout params apply while leaving
            // it to RecyclerView to add the view itself, as the adapter contract requires.
            val view = LayoutInflater.from(parent.context).inflate(R.layout.product_header, parent, false)
            HeaderAppViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.product_item, parent, false)
            ItemAppViewHolder(view)
        }
    }

    /**
     * The two constants only need to be distinct and used in both getItemViewType and
     * onCreateViewHolder; changing one side without the other would give rows the wrong layout and
     * break the cast in onBindViewHolder.
     */
    companion object {
        private const val HEADER = 0
        private const val ITEM = 1
    }
}
