/*
 * Failed compile result holding the compiler's message, later wrapped in a CompilationError.
 */
package com.telsaria.studio.intellij.hotdeploy.compile

class Error(val message: String) : CompileResult()
