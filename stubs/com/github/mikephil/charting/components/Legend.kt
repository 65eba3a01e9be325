// Stand-in for com.github.mikephil.charting.components.Legend (MPAndroidChart), NOT the real
// library, which no registry here serves. It only keeps whether it is enabled.
package com.github.mikephil.charting.components

class Legend {
    var isEnabled: Boolean = true
}
