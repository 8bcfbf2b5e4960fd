/*
 * Outcome of one compiler call, and toString renders an Error as Error[message].
 */
package com.telsaria.studio.intellij.hotdeploy.compile

sealed class CompileResult {
    override fun toString(): String {
        return when (this) {
            Success -> "Success"
            is Error -> "Error[$message]"
        }
    }
}
