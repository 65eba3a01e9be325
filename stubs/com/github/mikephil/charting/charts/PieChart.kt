// Stand-in for com.github.mikephil.charting.charts.PieChart (MPAndroidChart), NOT the real
// library. MPAndroidChart is not served by any registry here. This is a plain View that only
// keeps the values it is given (so they can be read back); it draws no chart.
package com.github.mikephil.charting.charts

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.data.PieData

class PieChart : View {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) :
        super(context, attrs, defStyleAttr)

    var noDataText: String = ""

    var noDataTextTypeface: Typeface? = null

    private var noDataTextColorValue: Int = Color.BLACK

    fun setNoDataTextColor(color: Int) {
        noDataTextColorValue = color
    }

    fun getNoDataTextColor(): Int = noDataTextColorValue

    var isTouchEnabled: Boolean = true

    val description: Description = Description()

    val legend: Legend = Legend()

    var centerText: CharSequence = ""

    private var centerTextTypefaceValue: Typeface? = null

    fun setCenterTextTypeface(typeface: Typeface?) {
        centerTextTypefaceValue = typeface
    }

    fun getCenterTextTypeface(): Typeface? = centerTextTypefaceValue

    private var centerTextColorValue: Int = Color.BLACK

    fun setCenterTextColor(color: Int) {
        centerTextColorValue = color
    }

    fun getCenterTextColor(): Int = centerTextColorValue

    var centerTextSize: Float = 12F

    /**
     * Setting data here only stores it; the library's setData also recalculates and redraws.
     */
    var data: PieData? = null
}
