// Stand-in for com.github.mikephil.charting.components.Description (MPAndroidChart), NOT the
// real library, which no registry here serves. It only keeps whether it is enabled.
package com.github.mikephil.charting.components

class Description {
    var isEnabled: Boolean = true
}
