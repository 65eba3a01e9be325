/*
 * Callback delivering one NoteClass through a method named onItemClick, not onClick.
 */
package belvarel.vitaly.securitytestsmobilegazprom.listeners

import belvarel.vitaly.securitytestsmobilegazprom.classes.NoteClass

interface OnNotesClickListeners {
    fun onItemClick(item: NoteClass)
}
