/*
 * Failed hot-deploy compilation result that carries its cause as text.
 */
package com.telsaria.studio.intellij.hotdeploy.compile

class HotDeployCompilationError(val cause: String) : HotDeployCompilationResult()
