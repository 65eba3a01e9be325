/*
 * Immutable record joining an id and name, optional data that defaults to null, and a link's
 * fields.
 */
package belvarel.vitaly.securitytestsmobilegazprom.classes

data class LinkClass(
        val id:Int,
        val name:String,
        val data:String? = null,
        val linkId:Int,
        val linkName:String,
        val linkSmallName:String,
        val link:String
)
