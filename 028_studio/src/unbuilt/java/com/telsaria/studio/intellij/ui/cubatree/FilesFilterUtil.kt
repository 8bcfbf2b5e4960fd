package com.telsaria.studio.intellij.ui.cubatree

import com.telsaria.studio.backend.metadata.CubaWindows
import com.telsaria.studio.backend.serviced.SpringConfigLoader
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
    private val SERVICE_ANNOTATION: String = "org.springframework.stereotype.Service"
    private val COMPONENT_ANNOTATION: String = "org.springframework.stereotype.Component"
    private val DESKTOP_APP_SUPER: String = "com.telsaria.cuba.desktop.App"

    /**
     * Checks whether the item of the Run Configuration or module corresponds to a base interface of JPA
     *
     * @param element PsiElement that corresponds to a run configuration or module
     * @return True, if the resource conforms to the JPA entity interface
     */
    @Contract("null -> false", pure = true)
    @JvmStatic
    fun isEntity(element: PsiElement?): Boolean {
        if (element is PsiClassOwner && checkDumbMode(element)) {
            return element.classes.any { MetadataUtil.isEntity(it) }
        }

        return false
    }

    /**
     * Checks whether the element declares an enum
     *
     * @param element PsiElement to be checked
     * @return True, if one of the declared classes is an enum
     */
    @Contract("null -> false", pure = true)
    @JvmStatic
    fun isEnum(element: PsiElement?): Boolean {
        // No dumb-mode check here, so this still answers while indexing.
        if (element is PsiClassOwner) {
            return ReadAction.compute<Boolean, RuntimeException> {
                element.classes.any { MetadataUtil.isEnum(it) }
            }
        }
        return false
    }

    @Contract("null -> false", pure = true)
    @JvmStatic
    fun isEnum(psiClass: PsiClass?): Boolean {
        if (psiClass != null) {
            return ReadAction.compute<Boolean, RuntimeException> { psiClass.isEnum }
        }
        return false
    }

    @Contract("null -> false", pure = true)
    @JvmStatic
    fun isUi(element: PsiElement?): Boolean {
        // The descriptor checks come first and do not depend on dumb mode. A descriptor, or a file
        // next to one, is classed as UI even while indexes are unavailable.
        if (CubaWindows.isWindowDescriptor(element)
            || CubaWindows.isCompositeComponentsDescriptor(element)
            || isContainsScreenInParentDir(element)
        ) {
            return true
        } else if (element is PsiClassOwner && checkDumbMode(element)) {
            return ReadAction.compute<Boolean, RuntimeException> {
                element.classes.any { element1 ->
                    checkHierarchyUp(element1) { element2 ->
                        DESKTOP_APP_SUPER == element2.qualifiedName
                    } || CubaWindows.isCompositeComponentSupportClass(element1)
                }
            }
        }

        return false
    }

    /**
     * Check whether a file meets criterias for a service
     *
     * @param element File
     * @return true, if the file complies with service
     */
    @Contract("null -> false", pure = true)
    @JvmStatic
    fun isService(element: PsiElement?): Boolean {
        if (element is PsiClassOwner && checkDumbMode(element)) {
            return ReadAction.compute<Boolean, RuntimeException> {
                // Interfaces are skipped here, so a file that only declares an annotated interface
                // is not treated as a service.
                element.classes.any { psiClass -> !psiClass.isInterface && isService(psiClass) }
            }
        }

        return false
    }

    /**
     * Check whether a file meets criterias for managed bean
     *
     * @param element File
     * @return true, if the file complies with bean
     */
    @Contract("null -> false", pure = true)
    @JvmStatic
    fun isManagedBean(element: PsiElement?): Boolean {
        if (element is PsiClassOwner && checkDumbMode(element)) {
            return ReadAction.compute<Boolean, RuntimeException> {
                element.classes.any { psiClass -> isExtendedBean(psiClass) || isComponent(psiClass) }
            }
        }

        return false
    }

    /**
     * Check whether the class meets criterias for service

     * @param psiClass PsiClass
     * *
     * @return true if the class is a service
     */
    @Contract(pure = true)
    @JvmStatic
    fun isService(psiClass: PsiClass): Boolean {
        return psiClass.hasAnnotation(SERVICE_ANNOTATION)
    }

    /**
     * Definitely not screen, but may contain a browser or xml descriptor
     * which is located inside the screens module in the same package
     */
    @Contract("null -> false", pure = true)
    private fun isContainsScreenInParentDir(element: PsiElement?): Boolean {
        if (element is PsiFile) {
            // Only files in the same directory are scanned, not subdirectories. A file with no
            // parent directory gives false.
            val files = element.getParent()?.files

            if (files != null) {
                for (file in files) {
                    if (CubaWindows.isWindowDescriptor(file)) {
                        return true
                    }
                }
            }
        }
        return false
    }

    /**
     * Check whether the class is registered as an extended bean in a Spring config

     * @param psiClass PsiClass
     * *
     * @return True if the class is an extended bean
     */
    fun isExtendedBean(psiClass: PsiClass): Boolean {
        // The names from every Spring config of the project are gathered again on each call.
        val extendedBeansFqnDirectlyRegisteredInSpringConfig = SpringConfigLoader.getInstance(psiClass.project)
                .springConfigs
                .flatMap { config -> config.getExtendedBeansFqn() }

        // A class without a qualified name, such as an anonymous or local class, cannot match any
        // registered name.
        return extendedBeansFqnDirectlyRegisteredInSpringConfig.contains(psiClass.qualifiedName)
    }

    /**
     * Check whether the class meets criteria for component

     * @param psiClass PsiClass
     * *
     * @return True if the class, or for an interface one of its inheritors, is a component
     */
    fun isComponent(psiClass: PsiClass): Boolean {
        return if (psiClass.isInterface) {
            // An interface counts as a component when any class found by the inheritor search has
            // the component annotation. Inheritors that are interfaces are searched again in turn.
            // An interface with no inheritors gives false.
            ClassInheritorsSearch.search(psiClass).findAll().any { isComponent(it) }
        } else {
            psiClass.hasAnnotation(COMPONENT_ANNOTATION)
        }
    }

    /**
     * Check whether the class or any of its supertypes meets the predicate

     * @param element PsiClass
     * *
     * @return True if the class or some class of its hierarchy meets the predicate
     */
    fun <T : PsiClass> checkHierarchyUp(element: T, predicate: (PsiClass) -> Boolean): Boolean {
        // The predicate must hold for the class or, recursively, for some supertype. Supertypes
        // shared by several paths are checked again on each path.
        return predicate.invoke(element) || element.supers.any { checkHierarchyUp(it, predicate) }
    }

    /**
     * Check IDEA Dumb Mode

     * @param element element to be checked
     * *
     * @return true if the IDE is not in dumb mode
     */
    private fun checkDumbMode(element: PsiElement): Boolean {
        // In dumb mode, index-based queries are unavailable, so callers report false instead of
        // querying.
        return !DumbService.getInstance(element.project).isDumb
    }
}
