/*
 * Extends the category record with a content kind defaulting to ITEM, a headId, and saved and
 * fixed flags.
 */
package belvarel.vitaly.securitytestsmobilegazprom.classes

import belvarel.vitaly.securitytestsmobilegazprom.enums.ContentEnum

class ContentClass: CategoryClass() {
    var contentType: ContentEnum = ContentEnum.ITEM
    var isSaveExist = false
    var headId = 0
    var isFix = false
    var typeText: String? = null
}
