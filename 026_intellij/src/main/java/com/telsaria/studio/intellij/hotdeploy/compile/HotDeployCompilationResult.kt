/*
 * Root type for the outcome returned by a hot-deploy compilation request.
 */
package com.telsaria.studio.intellij.hotdeploy.compile

sealed class HotDeployCompilationResult
