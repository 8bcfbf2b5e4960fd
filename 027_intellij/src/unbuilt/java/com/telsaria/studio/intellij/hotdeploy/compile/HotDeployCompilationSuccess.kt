/*
 * Successful hot-deploy compilation result holding a map from each path to a collection of paths.
 */
package com.telsaria.studio.intellij.hotdeploy.compile

import java.nio.file.Path

class HotDeployCompilationSuccess(val deployInstructions: Map<Path, Collection<Path>>) : HotDeployCompilationResult()
