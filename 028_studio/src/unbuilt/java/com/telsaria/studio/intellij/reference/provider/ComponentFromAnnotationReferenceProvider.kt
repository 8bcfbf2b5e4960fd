/*
 * Links string literals in screen-controller annotations to elements of the controller's window
 * descriptor. The provider evaluates the literal and finds the enclosing class and annotation.
 * From the annotation name, and for Subscribe and Install also its target, it picks the injectable
 * object types the id may name. It wraps all of this in a single reference, which resolves through
 * the descriptor service and takes completion variants from the injects scanner. The companion's
 * patterns decide which literals reach the provider at all.
 */
package com.telsaria.studio.intellij.reference.provider

import com.telsaria.studio.intellij.generator.ui.GenerateInjectsScanner
import com.telsaria.studio.intellij.generator.ui.InjectableObject
import com.telsaria.studio.intellij.generator.ui.Target
import com.telsaria.studio.intellij.metadata.screen.WindowDescriptorService
import com.telsaria.studio.intellij.util.WindowDescriptorElementSearch
import com.intellij.patterns.ElementPattern
import com.intellij.patterns.StandardPatterns
import com.intellij.patterns.uast.UExpressionPattern
import com.intellij.patterns.uast.UastPatterns
import com.intellij.psi.ElementManipulators
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiLanguageInjectionHost
import com.intellij.psi.PsiReference
import com.intellij.psi.PsiReferenceBase
import com.intellij.psi.UastInjectionHostReferenceProvider
import com.intellij.util.ProcessingContext
import one.util.streamex.StreamEx
import org.jetbrains.uast.UAnnotation
import org.jetbrains.uast.UClass
import org.jetbrains.uast.UExpression
import org.jetbrains.uast.evaluateString
import org.jetbrains.uast.getParentOfType

class ComponentFromAnnotationReferenceProvider : UastInjectionHostReferenceProvider() {

    override fun getReferencesForInjectionHost(uExpression: UExpression,
                                               host: PsiLanguageInjectionHost,
                                               context: ProcessingContext): Array<PsiReference> {
        // Expressions that cannot be evaluated to a constant string get no reference.
        val s = uExpression.evaluateString() ?: return PsiReference.EMPTY_ARRAY

        // The controller class is required because the descriptor is looked up from it; a literal
        // outside any class yields no reference.
        val uc = uExpression.getParentOfType(UClass::class.java, true)
                ?: return PsiReference.EMPTY_ARRAY

        val annotation = uExpression.getParentOfType(UAnnotation::class.java, true)
                ?: return PsiReference.EMPTY_ARRAY

        // Completion stays on for every annotation except Subscribe and Install, which switch it
        // off below.
        var showVariants = true

        val types = when (annotation.qualifiedName) {
            "com.telsaria.cuba.gui.screen.Subscribe", "com.telsaria.cuba.gui.screen.Install" -> {
                showVariants = false
                // For example, a DATA_LOADER target limits resolution to data loaders. An
                // unrecognised target gives an empty type array, so the reference never resolves.
                when (Target.findFromUAnnotation(annotation)) {
                    Target.COMPONENT -> componentsAndActions
                    Target.DATA_LOADER -> dataLoaders
                    Target.DATA_CONTAINER -> dataContainers
                    else -> InjectableObject.Type.EMPTY_ARRAY
                }
            }
            "com.telsaria.cuba.gui.screen.EditedEntityContainer" -> dataContainers

            else -> components
        }

        // The else branch above also covers LookupComponent, whose value is therefore searched
        // only among components.
        return arrayOf(AnnotationComponentIdReference(host, s, uc.javaPsi, showVariants, *types))
    }

    /**
     * The reference spans only the literal's value text, without quotes, and is created as
     * non-soft.
     */
    private inner class AnnotationComponentIdReference(host: PsiElement,
                                                       private val id: String,
                                                       private val controllerClass: PsiClass,
                                                       private val showVariants: Boolean,
                                                       private vararg val searchTypes: InjectableObject.Type
    ) : PsiReferenceBase<PsiElement>(host,
            ElementManipulators.getValueTextRange(host), false) {

        override fun resolve(): PsiElement? {
            val instance = WindowDescriptorService.getInstance(controllerClass.project)

            val search = WindowDescriptorElementSearch()

            // A controller with no descriptor leaves the reference unresolved.
            val file = instance.findDescriptor(controllerClass) ?: return null

            // Types are tried in array order and the first match wins. With componentsAndActions,
            // a component with the id is returned before an action with the same id.
            searchTypes.forEach {
                val tag = search.findReferencedElement(id, it, file)

                if (tag != null) {
                    return tag
                }
            }

            return null
        }

        override fun getVariants(): Array<Any> {
            if (showVariants) {
                val initInfo = GenerateInjectsScanner.getInstance(controllerClass.project).getInitInfo(controllerClass)

                // Offers the variable names of scanned objects whose type is among searchTypes, so
                // completion follows the same type filter as resolution.
                return StreamEx.of(initInfo.objects).filter { searchTypes.contains(it.type) }.map { it.variableName }.toArray()
            }

            return emptyArray()
        }
    }

    companion object {
        private val componentsAndActions = arrayOf(InjectableObject.Type.COMPONENT, InjectableObject.Type.ACTION)

        private val dataLoaders = arrayOf(InjectableObject.Type.DATA_LOADER)

        private val dataContainers = arrayOf(InjectableObject.Type.DATA_CONTAINER)

        private val components = arrayOf(InjectableObject.Type.COMPONENT)

        /**
         * Matches annotations whose own class carries javax.validation.Constraint; an annotation
         * that does not resolve never matches.
         */
        private val constraintAnnotations = UastPatterns.capture(UAnnotation::class.java).filter { it.resolve()?.hasAnnotation("javax.validation.Constraint") ?: false }

        /**
         * Subscribe ids may be given either as the id or the value parameter.
         */
        private val subscribePattern: UExpressionPattern<*, *> = UastPatterns.injectionHostUExpression().annotationParams("com.telsaria.cuba.gui.screen.Subscribe",
                StandardPatterns.string().oneOf("id", "value"))

        private val installPattern: UExpressionPattern<*, *> = UastPatterns.injectionHostUExpression().annotationParam("com.telsaria.cuba.gui.screen.Install", "to")
        private val otherPattern: UExpressionPattern<*, *> = UastPatterns.injectionHostUExpression().annotationParam(StandardPatterns.string().oneOf("com.telsaria.cuba.gui.screen.EditedEntityContainer", "com.telsaria.cuba.gui.screen.LookupComponent"), "value")

        /**
         * Covers the message parameter of constraint annotations. It is public and kept out of the
         * combined pattern below.
         */
        val validationPattern: UExpressionPattern<*, *> = UastPatterns.injectionHostUExpression().annotationParam("message", constraintAnnotations)

        /**
         * Any one of the three annotation patterns routes a literal to this provider.
         */
        val pattern: ElementPattern<UExpression> = StandardPatterns.or(subscribePattern, installPattern, otherPattern)
    }
}
