/*
 * Decides which handler infos are install points and collects the install points available in a
 * class, with a helper that tells whether an interface lives directly in java.util.function. The
 * scan step asks the project's InstallPointsScanner for candidates from eight sources, merges them
 * in a fixed order, and then has the scanner drop those the class already occupies.
 * Implementations are resolved per element through LanguageServiceManager.
 */
package com.telsaria.studio.intellij.action.handler.installpoint

import com.telsaria.studio.backend.multilanguage.CubaLanguageService
import com.telsaria.studio.backend.multilanguage.LanguageServiceManager
import com.telsaria.studio.backend.util.NamingUtil
import com.telsaria.studio.intellij.action.handler.HandlerGenerator
import com.telsaria.studio.intellij.generator.ui.HandlerInfo
import com.telsaria.studio.intellij.generator.ui.InstallPoint
import com.telsaria.studio.intellij.generator.ui.InstallPointsScanner
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement

/**
 * The result is false when the qualified name is null or empty. Only an exact package match
 * counts: "java.util.function.Consumer" yields true, but a class in a subpackage of
 * java.util.function does not.
 */
fun isCoreInterface(interfaceClass: PsiClass): Boolean {
    val qualifiedName = interfaceClass.qualifiedName
    if (qualifiedName.isNullOrEmpty()) {
        return false
    }

    return "java.util.function" == NamingUtil.getPackageName(qualifiedName)
}

interface InstallPointGenerator : CubaLanguageService, HandlerGenerator {

    override fun accepts(handlerInfo: HandlerInfo): Boolean {
        return handlerInfo is InstallPoint
    }

    override fun scan(psiClass: PsiClass): List<InstallPoint> {
        val scanner = InstallPointsScanner.getInstance(psiClass.project)
        val installPoints = mutableListOf<InstallPoint>()

        installPoints.addAll(scanner.scanControllerInstallPoints(psiClass))
        installPoints.addAll(scanner.scanComponentsInstallPoints(psiClass))
        installPoints.addAll(scanner.scanActionInstallPoints(psiClass))
        installPoints.addAll(scanner.scanParentWindowInstallPoints())
        installPoints.addAll(scanner.scanDataContextInstallPoints())
        installPoints.addAll(scanner.scanDataContainerInstallPoints(psiClass))
        installPoints.addAll(scanner.scanLoaderInstallPoints(psiClass))
        installPoints.addAll(scanner.scanFacetInstallPoints(psiClass))

        // The occupied-install filter runs once, over the whole merged list, rather than on each
        // source separately.
        return scanner.removeOccupiedInstalls(psiClass, installPoints)
    }

    companion object {
        /**
         * The return type is nullable, so callers must handle the case where the manager has no
         * implementation for this element.
         */
        fun getInstance(psiElement: PsiElement): InstallPointGenerator? =
                LanguageServiceManager.getService(psiElement, InstallPointGenerator::class.java)
    }
}
