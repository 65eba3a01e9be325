/*
 * Serializable mutable change entry whose type defaults to HEAD. Its two boolean flags stay false
 * until assigned.
 */
package belvarel.vitaly.securitytestsmobilegazprom.classes

import java.io.Serializable

import belvarel.vitaly.securitytestsmobilegazprom.enums.ChangeTypeEnum

class ChangeClass : Serializable {
    var id = 0
    var num = 0
    var guid = ""
    var name = ""
    var changeType: ChangeTypeEnum = ChangeTypeEnum.HEAD

    var isChange = false
    var isTrue = false
}
