/*
 * Puts each string key-value pair into these Properties and returns them.
 */
package com.telsaria.studio.intellij.test.util.extension

import java.util.Properties

fun Properties.putPairs(vararg values: Pair<String, String>) = apply{
    values.forEach {(k,v) -> put(k,v)}
}
