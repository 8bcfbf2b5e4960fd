/*
 * Links the string in a UiDescriptor annotation's path or value attribute to the screen's XML
 * descriptor file. The provider wraps the host literal in a hard reference tied to the enclosing
 * controller class. Resolution goes through WindowDescriptorService by that class, not by the
 * literal's text. When resolution fails, the reference offers a quick fix that creates a
 * descriptor at the typed path. Completion lists descriptor files found by ScreenSearch, shown as
 * paths relative to the controller or module, or to a jar root.
 */
package com.telsaria.studio.intellij.reference.provider.screen

import com.telsaria.studio.intellij.CubaResourceBundle
import com.telsaria.studio.intellij.action.creation.template.cuba.CreateScreenDescriptorActionHandler
import com.telsaria.studio.intellij.annotation.JavaStringLiteralHardReference
import com.telsaria.studio.intellij.indexing.screen.ScreenSearch
import com.telsaria.studio.intellij.metadata.screen.WindowDescriptorService
import com.telsaria.studio.intellij.reference.SUastReferenceProvider
import com.telsaria.studio.intellij.reference.noReference
import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.patterns.StandardPatterns
import com.intellij.patterns.uast.UExpressionPattern
import com.intellij.patterns.uast.injectionHostUExpression
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiLanguageInjectionHost
import com.intellij.psi.PsiReference
import com.intellij.psi.PsiReferenceBase
import com.intellij.util.ProcessingContext
import org.jetbrains.kotlin.idea.util.sourceRoots
import org.jetbrains.uast.UClass
import org.jetbrains.uast.UExpression
import org.jetbrains.uast.evaluateString
import org.jetbrains.uast.getParentOfType
import java.nio.file.Paths

class UiDescriptorReferenceProvider : SUastReferenceProvider() {

    override fun doGetReferencesForInjectionHost(
        uExpression: UExpression,
        host: PsiLanguageInjectionHost,
        context: ProcessingContext
    ): Array<PsiReference> {
        uExpression.evaluateString()
            ?.takeIf { it.isBlank() }
            ?.let { noReference() }

        // Strict lookup of the nearest enclosing class; for an annotation placed on a class, that
        // is the controller itself. Without such a class, no reference is made.
        val controllerClass = uExpression.getParentOfType<UClass>(UClass::class.java, true)
            ?.javaPsi
            ?: return noReference()

        return arrayOf(
            UiDescriptorReference(
                host.originalElement, controllerClass, uExpression
            )
        )
    }

    class UiDescriptorReference(
        element: PsiElement,
        val controllerClass: PsiClass,
        uExpression: UExpression
    ) : PsiReferenceBase<PsiElement>(element),
        JavaStringLiteralHardReference {

        /**
         * Because the reference is hard, an unresolved one is flagged with the message and quick
         * fix below.
         */
        override fun isSoft() = false

        override fun resolve(): PsiElement? {
            // The target comes from the controller class, so editing the literal alone does not
            // change what this resolves to.
            return WindowDescriptorService.getInstance(element.project)
                .findDescriptor(controllerClass)
        }

        override fun getUnresolvedMessagePattern(): String {
            return CubaResourceBundle.message("cuba.inspections.screenControllerDescriptor.cannotFind")
        }

        override fun getQuickFixes(): Array<LocalQuickFix> {
            return arrayOf(SCREEN_DESCRIPTOR_NOT_FOUND_QUICK_FIX)
        }

        /**
         * The literal is read again when the fix runs, so the fix uses the text at that moment. A
         * null or blank value creates nothing.
         */
        private val SCREEN_DESCRIPTOR_NOT_FOUND_QUICK_FIX = object : LocalQuickFix {
            override fun getFamilyName(): String {
                return CubaResourceBundle.message("cuba.inspections.screenControllerDescriptor.title")
            }

            override fun applyFix(project: Project, descriptor: ProblemDescriptor) {
                uExpression.evaluateString()
                    ?.takeIf { it.isNotBlank() }
                    ?.let { descriptorPath ->
                        CreateScreenDescriptorActionHandler.createScreenDescriptor(
                            controllerClass, descriptorPath
                        )
                    }
            }
        }

        override fun getVariants(): Array<Any> {
            val module: Module = ModuleUtilCore.findModuleForPsiElement(element)
                ?: return emptyArray()

            // Only the module's first source root serves as the base for module-relative paths; a
            // module without source roots offers no variants.
            val moduleDirPath: String = module
                .sourceRoots
                .firstOrNull()
                ?.path
                ?: return emptyArray()

            // originalFile maps a completion copy back to the real file. A file with no virtual
            // file yields no variants.
            val controllerPath: String = controllerClass
                .containingFile
                .originalFile
                .virtualFile
                ?.path
                ?: return emptyArray()

            // Searches the module with its dependencies and libraries, excluding tests. Files with
            // no usable path are dropped. The stable sort puts false before true, so relative
            // paths come first and jar paths last, each group keeping search order.
            return ScreenSearch.getInstance(controllerClass.project)
                .findNewDescriptors(controllerClass.project, module.getModuleWithDependenciesAndLibrariesScope(false))
                .mapNotNull { file ->
                    getFileRelativePath(file.virtualFile, moduleDirPath, controllerPath)
                }
                .sortedBy {
                    // files in libraries start with '/'
                    it.startsWith("/")
                }
                .toTypedArray()
        }

        // Files outside the module get their path inside the jar, others a path relative
        // to the controller's directory or, failing that, to the module's source root.
        private fun getFileRelativePath(
            file: VirtualFile,
            moduleDir: String,
            controllerPath: String
        ): String? {
            val filePath = Paths.get(file.path)
            val moduleDirPath = Paths.get(moduleDir)
            val controllerDirPath = Paths.get(controllerPath).parent

            // Path.startsWith compares whole name elements, not characters. For example,
            // /p/lib/a.jar!/com/z/b.xml, outside module root /p/src, yields "/com/z/b.xml". A file
            // outside the root with no ".jar!" yields null.
            return if (!filePath.startsWith(moduleDirPath)) {
                val jarSeparatorIdx = file.path.indexOf(".jar!")
                if (jarSeparatorIdx != -1) {
                    file.path.substring(jarSeparatorIdx + ".jar!".length)
                } else {
                    null
                }
            } else {
                // With root /p/src and controller /p/src/com/x/MyScreen.java, the file
                // /p/src/com/x/my.xml gives "my.xml". The file /p/src/com/y/a.xml gives
                // "com/y/a.xml".
                if (filePath.startsWith(controllerDirPath)) {
                    controllerDirPath.relativize(filePath).toString()
                } else {
                    moduleDirPath.relativize(filePath).toString()
                }
            }
        }
    }

    companion object {
        /**
         * Matches injection-host strings passed as the path or value parameter of the UiDescriptor
         * annotation.
         */
        val uiDescriptorPattern: UExpressionPattern<*, *> = injectionHostUExpression()
            .annotationParams(
                "com.telsaria.cuba.gui.screen.UiDescriptor",
                StandardPatterns.string().oneOf("path", "value")
            )
    }
}
