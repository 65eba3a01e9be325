/*
 * Dialog click listener that dismisses the dialog passed to it and ignores the clicked button
 * index.
 */
package belvarel.vitaly.securitytestsmobilegazprom.activities

import android.content.DialogInterface

private object SendMenuMailDismissListener : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        di.dismiss()
    }
}
