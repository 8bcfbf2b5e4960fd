package com.telsaria.studio.intellij.hotdeploy.compile

/**
 * Sealed, so a `when` over it must cover success and error.
 */
sealed class HotDeployCompilationResult
