// Stand-in for com.github.mikephil.charting.data.PieDataSet (MPAndroidChart), NOT the real
// library, which no registry here serves. It only keeps its entries, label and colours.
package com.github.mikephil.charting.data

class PieDataSet(val entries: List<PieEntry>, val label: String?) {
    var colors: List<Int> = emptyList()
}
