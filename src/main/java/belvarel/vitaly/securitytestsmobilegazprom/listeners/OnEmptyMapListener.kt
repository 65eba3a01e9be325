package belvarel.vitaly.securitytestsmobilegazprom.listeners

/**
 * Passes an int and a string together from one click.
 */
interface OnEmptyMapListener {
    fun onClick(value: Int, stringValue: String)
}
