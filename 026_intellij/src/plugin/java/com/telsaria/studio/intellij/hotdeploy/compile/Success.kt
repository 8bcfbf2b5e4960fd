/*
 * Singleton CompileResult that compile returns when the daemon exits with code zero.
 */
package com.telsaria.studio.intellij.hotdeploy.compile

object Success : CompileResult()
