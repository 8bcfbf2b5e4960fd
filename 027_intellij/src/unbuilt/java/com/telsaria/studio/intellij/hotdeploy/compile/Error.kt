/*
 * Failed compile outcome carrying a message, which CompileResult.toString shows in brackets.
 */
package com.telsaria.studio.intellij.hotdeploy.compile

class Error(val message: String) : CompileResult()
