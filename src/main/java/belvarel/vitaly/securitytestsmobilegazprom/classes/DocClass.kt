/*
 * Serializable immutable document description: name, short name, link and a DocEnum type.
 */
package belvarel.vitaly.securitytestsmobilegazprom.classes

import java.io.Serializable

import belvarel.vitaly.securitytestsmobilegazprom.enums.DocEnum

data class DocClass(val name: String, val smallName: String, val link: String, val type: DocEnum): Serializable
