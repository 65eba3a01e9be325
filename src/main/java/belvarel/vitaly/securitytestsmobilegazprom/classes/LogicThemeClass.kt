package belvarel.vitaly.securitytestsmobilegazprom.classes

/**
 * A logic theme of the exam rules (LOGIC_THEMES row).
 */
class LogicThemeClass {
    /**
     * Every field has a default, so an instance exists before its row is read.
     */
    var id = 0
    var num = 0
    var name = ""
    var guid = ""
}
