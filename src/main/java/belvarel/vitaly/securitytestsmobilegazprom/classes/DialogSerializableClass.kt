/*
 * Wraps a list of DialogClass items into one Serializable value with value equality.
 */
package belvarel.vitaly.securitytestsmobilegazprom.classes

import java.io.Serializable

data class DialogSerializableClass(val array: List<DialogClass>) : Serializable
