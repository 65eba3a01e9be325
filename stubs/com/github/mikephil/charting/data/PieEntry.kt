// Stand-in for com.github.mikephil.charting.data.PieEntry (MPAndroidChart), NOT the real
// library, which no registry here serves. It only keeps its value.
package com.github.mikephil.charting.data

class PieEntry(val value: Float)
