// Stand-in for com.github.mikephil.charting.data.PieData (MPAndroidChart), NOT the real
// library, which no registry here serves. It only keeps its data set and the draw-values flag.
package com.github.mikephil.charting.data

class PieData(val dataSet: PieDataSet) {
    private var drawValuesValue: Boolean = true

    /**
     * Only stored here; the library passes it on to every data set.
     */
    fun setDrawValues(enabled: Boolean) {
        drawValuesValue = enabled
    }

    fun isDrawValuesEnabled(): Boolean = drawValuesValue
}
