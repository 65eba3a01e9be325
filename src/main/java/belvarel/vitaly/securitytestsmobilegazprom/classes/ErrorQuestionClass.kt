/*
 * Serializable mutable record pairing a guid with a userAnswerId; being a data class, it has value
 * equality.
 */
package belvarel.vitaly.securitytestsmobilegazprom.classes

import java.io.Serializable

data class ErrorQuestionClass(
        var guid : String,
        var userAnswerId:Int
): Serializable
