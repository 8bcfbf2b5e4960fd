/*
 * Sorts PSI elements, mostly files, into categories for the project tree: entity, enum, UI,
 * service, managed bean and role. The file-level checks look at the classes of a PsiClassOwner and
 * report true if any one of them matches. Several checks return false while the IDE is in dumb
 * mode and read the PSI inside a ReadAction. The shared helper checkHierarchyUp walks the whole
 * supertype tree.
 */
package com.telsaria.studio.intellij.ui.cubatree

import com.telsaria.studio.backend.metadata.CubaWindows
import com.telsaria.studio.backend.serviced.SpringConfigLoader
import com.telsaria.studio.backend.util.CubaRoles
import com.telsaria.studio.backend.util.MetadataUtil
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.project.DumbService
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiClassOwner
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.search.searches.ClassInheritorsSearch
import kotlin.jvm.JvmStatic
import org.jetbrains.annotations.Contract

object FilesFilterUtil {

    private const val SERVICE_ANNOTATION = "org.springframework.stereotype.Service"
    private const val COMPONENT_ANNOTATION = "org.springframework.stereotype.Component"
    /**
     * Compared with the qualified name in isDesktopAppClass; a class with this anywhere among its
     * supertypes counts as UI.
     */
    private const val DESKTOP_APP_SUPER = "com.telsaria.cuba.desktop.App"

    @JvmStatic
    @Contract(value = "null -> false", pure = true)
    fun isEntity(element: PsiElement?): Boolean {
        // While indexes are being rebuilt this returns false, so no entity is reported instead of
        // querying metadata.
        if (element !is PsiClassOwner || !checkDumbMode(element)) {
            return false
        }
        return element.classes.any { MetadataUtil.isEntity(it) }
    }

    @JvmStatic
    @Contract(value = "null -> false", pure = true)
    fun isEnum(element: PsiElement?): Boolean {
        // Classes are read under a read lock; true if MetadataUtil marks at least one as an enum.
        return element is PsiClassOwner && ReadAction.compute<Boolean, RuntimeException> {
            element.classes.any { MetadataUtil.isEnum(it) }
        }
    }

    @JvmStatic
    @Contract(value = "null -> false", pure = true)
    fun isEnum(psiClass: PsiClass?): Boolean {
        return psiClass != null && ReadAction.compute<Boolean, RuntimeException> { psiClass.isEnum() }
    }

    @JvmStatic
    @Contract(value = "null -> false", pure = true)
    fun isUi(element: PsiElement?): Boolean {
        // The descriptor checks come first and need no class list. Because && binds tighter than
        // ||, the last three conditions form one alternative: a class owner, outside dumb mode,
        // with a class that matches.
        return (CubaWindows.isWindowDescriptor(element)
                || CubaWindows.isCompositeComponentsDescriptor(element)
                || isContainsScreenInParentDir(element)
                || element is PsiClassOwner
                && checkDumbMode(element)
                && ReadAction.compute<Boolean, RuntimeException> {
            element.classes.any { pc ->
                checkHierarchyUp(pc) { isDesktopAppClass(it) } || CubaWindows.isCompositeComponentSupportClass(pc)
            }
        })
    }

    @JvmStatic
    @Contract(value = "null -> false", pure = true)
    fun isService(element: PsiElement?): Boolean {
        return element is PsiClassOwner
                && checkDumbMode(element)
                && ReadAction.compute<Boolean, RuntimeException> {
            // Interfaces are skipped, so a file holding only an annotated interface is not a
            // service.
            element.classes.any { pc -> !pc.isInterface && isService(pc) }
        }
    }

    @JvmStatic
    @Contract(value = "null -> false", pure = true)
    fun isManagedBean(element: PsiElement?): Boolean {
        return element is PsiClassOwner
                && checkDumbMode(element)
                && ReadAction.compute<Boolean, RuntimeException> {
            // True if a class is listed as an extended bean in any loaded Spring config, or
            // carries the component annotation.
            element.classes.any { pc -> isExtendedBean(pc) || isComponent(pc) }
        }
    }

    private fun isExtendedBean(psiClass: PsiClass): Boolean {
        val springConfigs = SpringConfigLoader.getInstance(psiClass.project).springConfigs
        return springConfigs.any { it.extendedBeansFqn.contains(psiClass.qualifiedName) }
    }

    private fun isComponent(psiClass: PsiClass): Boolean {
        return if (psiClass.isInterface) {
            ClassInheritorsSearch.search(psiClass)
                    .findAll().any { isComponent(it) }
        } else psiClass.hasAnnotation(COMPONENT_ANNOTATION)
    }

    @JvmStatic
    @Contract(pure = true)
    fun isService(psiClass: PsiClass): Boolean {
        return psiClass.hasAnnotation(SERVICE_ANNOTATION)
    }

    fun isRole(maybeRole: PsiElement): Boolean {
        return maybeRole is PsiClassOwner
                && maybeRole.classes.any { CubaRoles.isRole(it) }
    }

    /**
     * Returns true if element is a file whose parent dir contains a file which is a CUBA screen descriptor
     */
    @Contract(value = "null -> false", pure = true)
    private fun isContainsScreenInParentDir(element: PsiElement?): Boolean {
        if (element is PsiFile) {
            // Example: a controller file sitting next to a screen descriptor in the same directory
            // counts as UI. A file with no parent directory gives null and false.
            val files = element.parent?.files
            if (files != null && files.any { CubaWindows.isWindowDescriptor(it) }) return true
        }
        return false
    }

    // True if the predicate holds for the class or, recursively, for any of its supers
    private fun checkHierarchyUp(element: PsiClass, predicate: (PsiClass) -> Boolean): Boolean {
        // Example: for C extends B extends the desktop App class, the predicate fails on C and B
        // and then holds on App. The supers include interfaces.
        return predicate.invoke(element) || element.supers.any { checkHierarchyUp(it, predicate) }
    }

    private fun checkDumbMode(element: PsiElement): Boolean {
        val project = element.project
        // Dumb mode means indexes are not ready, and the searches and annotation lookups above
        // depend on them.
        return !DumbService.getInstance(project).isDumb
    }

    private fun isDesktopAppClass(pc: PsiClass): Boolean {
        return DESKTOP_APP_SUPER == pc.qualifiedName
    }
}
