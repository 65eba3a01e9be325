/*
 * Runnable that sets the held view's isEnabled to true each time it runs.
 */
package belvarel.vitaly.securitytestsmobilegazprom.activities

import android.view.View

private class EnableViewRunnable(private val view: View) : Runnable {
    override fun run() {
        view.isEnabled = true
    }
}
