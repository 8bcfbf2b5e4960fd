/*
 * Hot-deploy outcome carrying the message of the first compilation that failed.
 */
package com.telsaria.studio.intellij.hotdeploy.compile

class HotDeployCompilationError(val cause: String) : HotDeployCompilationResult()
