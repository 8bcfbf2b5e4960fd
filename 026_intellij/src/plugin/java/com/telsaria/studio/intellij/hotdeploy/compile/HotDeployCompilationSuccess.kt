/*
 * Hot-deploy success that maps each compiled output directory to the target paths gathered for it.
 */
package com.telsaria.studio.intellij.hotdeploy.compile

import java.nio.file.Path

class HotDeployCompilationSuccess(val deployInstructions: Map<Path, Collection<Path>>) : HotDeployCompilationResult()
