/*
 * Exception that carries a failed compile result out of a module's compilation passes.
 */
package com.telsaria.studio.intellij.hotdeploy.compile

class CompilationError(val error: Error): Exception()
