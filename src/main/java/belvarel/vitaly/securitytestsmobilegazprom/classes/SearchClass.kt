/*
 * Mutable search entry; a new instance has empty guid and name and type SearchEnum.NONE.
 */
package belvarel.vitaly.securitytestsmobilegazprom.classes

import belvarel.vitaly.securitytestsmobilegazprom.enums.SearchEnum

class SearchClass {
    var id: Int = 0
    var guid: String
    var name: String
    var repeatCount: Int = 0
    var isChanged: Boolean = false
    var type: SearchEnum

    init {
        this.guid = ""
        this.name = ""
        this.type = SearchEnum.NONE
    }
}
