/*
 * Callback passing a QuestionClass together with an isFavorite Boolean to onClick.
 */
package belvarel.vitaly.securitytestsmobilegazprom.listeners

import belvarel.vitaly.securitytestsmobilegazprom.classes.QuestionClass

interface OnFavoriteClickListeners {
    fun onClick(questionClass: QuestionClass, isFavorite: Boolean)
}
