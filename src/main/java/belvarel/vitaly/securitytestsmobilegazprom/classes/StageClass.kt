/*
 * Mutable stage grouping themes; a new stage starts blocked, without themes, and with bestResult
 * -1.
 */
package belvarel.vitaly.securitytestsmobilegazprom.classes

class StageClass {
    var isSaveTestExist: Boolean = false
    var num: Int = 0
    var bestResult: Int = 0
    var isBlock: Boolean
    var themes: MutableList<ThemeClass>

    init {
        this.bestResult = -1
        this.isBlock = true
        this.themes = ArrayList()
    }
}
