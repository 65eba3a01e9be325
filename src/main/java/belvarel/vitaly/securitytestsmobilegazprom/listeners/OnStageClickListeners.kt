/*
 * Callback that delivers one StageClass to its implementer through onClick.
 */
package belvarel.vitaly.securitytestsmobilegazprom.listeners

import belvarel.vitaly.securitytestsmobilegazprom.classes.StageClass

interface OnStageClickListeners {
    fun onClick(stageClass: StageClass)
}
