/*
 * Immutable product entry with an id, names, a link and an isHead flag.
 */
package belvarel.vitaly.securitytestsmobilegazprom.classes

data class ProductClass(
        val id:Int,
        val name:String,
        val smallName:String,
        val link:String,
        val isHead:Boolean
)
