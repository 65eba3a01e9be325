/*
 * Dialog click listener that dismisses the dialog it is called for, whatever button index arrives.
 */
package belvarel.vitaly.securitytestsmobilegazprom.activities

import android.content.DialogInterface

private object OnBackPressedDismissListener : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        di.dismiss()
    }
}
