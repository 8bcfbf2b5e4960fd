/*
 * Per-language compiler contract: compiles the given absolute source paths against a classpath
 * string into a destination directory for a module.
 */
package com.telsaria.studio.intellij.hotdeploy.compile

import com.telsaria.studio.backend.multilanguage.CubaLanguageService
import com.intellij.openapi.module.Module

interface CubaHotDeployCompiler : CubaLanguageService {

    fun compile(classes: List<String>, classPath: String, destination: String, module: Module): CompileResult

    companion object
}
