/*
 * Sealed compile outcome whose toString prints "Success" or "Error[message]".
 */
package com.telsaria.studio.intellij.hotdeploy.compile

sealed class CompileResult {
    override fun toString(): String =
        when (this) {
            Success -> "Success"
            is Error -> "Error[$message]"
        }
}
