/*
 * Top-level mutable state visible to any code that imports it: a growable log of Int and String
 * pairs, nullable activity references and categoryHeadId.
 */
package belvarel.vitaly.securitytestsmobilegazprom.services

import androidx.appcompat.app.AppCompatActivity

val logList = mutableListOf<Pair<Int, String>>()
var mainActivityReference: AppCompatActivity? = null
var categoryHeadId: Int? = null
var testActivityReference: AppCompatActivity? = null
var productActivityReference: AppCompatActivity? = null
var settingsActivityReference: AppCompatActivity? = null
