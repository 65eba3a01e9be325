/*
 * Mutable category record that ContentClass extends. concatName is rebuilt on each read from
 * shortName and name, so "1.2" and "Rules" give "1.2 Rules".
 */
package belvarel.vitaly.securitytestsmobilegazprom.classes

open class CategoryClass {
    var id = 0
    var num = 0.0
    var ids = 0

    var guid = ""
    var name = ""
    var searchName = ""
    var shortName = ""
    var searchShortName = ""
    var isFixCategory = false
    var isThemeExist = false
    var fkBlockId = 0
    var isActual = true
    val concatName get() = "${shortName} ${name}"
    var searchConcatName = ""
}
