package com.telsaria.studio.intellij.hotdeploy.compile

/**
 * Success or error; callers tell them apart with instanceof checks.
 */
abstract class HotDeployCompilationResult
