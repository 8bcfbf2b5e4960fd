/*
 * Wraps a compile Error so it can be thrown as an exception.
 */
package com.telsaria.studio.intellij.hotdeploy.compile

class CompilationError(val error: Error) : Exception()
