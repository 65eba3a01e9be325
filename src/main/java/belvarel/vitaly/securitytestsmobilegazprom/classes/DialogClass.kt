/*
 * Serializable immutable pair of an ids number, default 0, and a name.
 */
package belvarel.vitaly.securitytestsmobilegazprom.classes

import java.io.Serializable

data class DialogClass(val ids: Int = 0, val name: String): Serializable
