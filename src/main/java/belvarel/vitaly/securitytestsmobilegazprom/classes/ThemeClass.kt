/*
 * Mutable theme record; toString returns just its name.
 */
package belvarel.vitaly.securitytestsmobilegazprom.classes

class ThemeClass {
    var id = 0
    var num = 0
    var questionNum = 0
    var guid = ""
    var name = ""
    override fun toString(): String {
        return name
    }
}
