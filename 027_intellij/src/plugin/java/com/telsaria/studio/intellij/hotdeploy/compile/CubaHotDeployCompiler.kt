/*
 * Service contract that compiles the named classes against a classpath into a destination for a
 * given module and reports the outcome as a CompileResult.
 */
package com.telsaria.studio.intellij.hotdeploy.compile

import com.telsaria.studio.backend.multilanguage.CubaLanguageService
import com.intellij.openapi.module.Module

interface CubaHotDeployCompiler : CubaLanguageService {

    companion object : CubaLanguageService.Provider<CubaHotDeployCompiler>(CubaHotDeployCompiler::class.java)

    fun compile(classes: List<String>, classPath: String, destination: String, module: Module): CompileResult
}
