/*
 * Links a string in a screen controller to the controller's XML descriptor as a hard reference.
 * Resolving asks WindowDescriptorService for the descriptor of controllerClass. When it does not
 * resolve, a bundle message is shown with one quick fix. Completion lists descriptor files found
 * by ScreenSearch as path strings, sorted by VariantComparator.
 */
package com.telsaria.studio.intellij.reference.provider.screen

import com.telsaria.studio.intellij.CubaResourceBundle
import com.telsaria.studio.intellij.annotation.JavaStringLiteralHardReference
import com.telsaria.studio.intellij.indexing.screen.ScreenSearch
import com.telsaria.studio.intellij.metadata.screen.WindowDescriptorService
import com.intellij.codeInspection.LocalQuickFix
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReferenceBase
import java.nio.file.Paths
import org.jetbrains.kotlin.idea.util.getSourceRoots
import org.jetbrains.uast.UExpression

class UiDescriptorReference(
        element: PsiElement,
        val controllerClass: PsiClass,
        uExpression: UExpression) : PsiReferenceBase<PsiElement>(element), JavaStringLiteralHardReference {

    /**
     * Built once per reference, so every getQuickFixes call returns this same instance.
     */
    private val SCREEN_DESCRIPTOR_NOT_FOUND_QUICK_FIX = ScreenDescriptorNotFoundQuickFix(this, uExpression)

    override fun isSoft(): Boolean = false

    override fun resolve(): PsiElement? {
        val project = element.project

        return WindowDescriptorService.getInstance(project).findDescriptor(controllerClass)
    }

    override fun getUnresolvedMessagePattern(): String = CubaResourceBundle.message("cuba.inspections.screenControllerDescriptor.cannotFind")

    override fun getQuickFixes(): Array<LocalQuickFix> = arrayOf(SCREEN_DESCRIPTOR_NOT_FOUND_QUICK_FIX)

    override fun getVariants(): Array<Any> {
        val module = ModuleUtilCore.findModuleForPsiElement(element) ?: return emptyArray()
        // Only the module's first source root is used; a module with none offers no variants.
        val sourceRoot = module.getSourceRoots().firstOrNull()?.path ?: return emptyArray()

        val psiFile = controllerClass.containingFile

        // originalFile maps a non-physical copy back to the real file; without a virtual file
        // there are no variants.
        val controllerVirtualFile = psiFile.originalFile.virtualFile ?: return emptyArray()
        val project = controllerClass.project

        val list = ScreenSearch.getInstance(project)
                .findNewDescriptors(project, module.getModuleWithDependenciesAndLibrariesScope(false))

        val sortedVariants = list
                .mapNotNull {
                    // Descriptors for which no path can be built are dropped here.
                    getFileRelativePath(it.virtualFile, sourceRoot, controllerVirtualFile.path)
                }
                .sortedWith(VariantComparator())

        return sortedVariants.toTypedArray<Any>()
    }

    /**
     * Example with moduleDir /m/src and controller /m/src/a/B.java: /m/src/a/b.xml gives "b.xml",
     * /m/src/c/d.xml gives "c/d.xml", and /x/lib.jar!/a/b.xml gives "/a/b.xml" with its leading
     * slash kept.
     */
    private fun getFileRelativePath(file: VirtualFile, moduleDir: String, controllerPath: String): String? {
        val filePath = Paths.get(file.path)
        val moduleDirPath = Paths.get(moduleDir)
        val controllerPathParentPath = Paths.get(controllerPath).parent

        return when {
            // Path.startsWith compares whole name elements, so /m/src2 does not count as inside
            // /m/src.
            filePath.startsWith(moduleDirPath) -> {

                //check if file is in resources of class `controllerClass`
                if (filePath.startsWith(controllerPathParentPath)) {
                    val resourceDir = controllerPathParentPath
                    resourceDir.relativize(filePath).toString()
                } else {
                    moduleDirPath.relativize(filePath).toString()
                }
            }

            else -> {
                // outside the module: take the path inside the jar, if any
                val path = file.path
                val index = path.indexOf(".jar!")

                if (index != -1) {
                    file.path.substring(index + ".jar!".length)
                } else null
            }
        }
    }
}
