/*
 * Keeps a serializable list of ErrorQuestionClass records found by guid; callers check guidExist
 * before getItem.
 */
package belvarel.vitaly.securitytestsmobilegazprom.classes

import java.io.Serializable

class ErrorJsonSet:Serializable{
    var list: MutableList<ErrorQuestionClass> = mutableListOf()

    fun guidExist(guid:String):Boolean{
        var flag = false
        if(list.isNotEmpty()){
            list.forEach { item:ErrorQuestionClass ->
                if(item.guid == guid){
                    flag = true
                    return@forEach
                }
            }
        }

        return flag
    }

    fun getItem(guid:String):ErrorQuestionClass{
        // first throws NoSuchElementException when no guid matches; with duplicate guids it
        // returns the earliest.
        return list.first { it:ErrorQuestionClass -> it.guid == guid }
    }
}
