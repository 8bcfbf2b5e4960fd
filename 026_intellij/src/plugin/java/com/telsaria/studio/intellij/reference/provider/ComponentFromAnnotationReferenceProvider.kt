/*
 * Builds references from string ids written in screen controller annotations to the elements
 * declared in the controller's window descriptor. `doGetReferencesForInjectionHost` reads the
 * constant string, finds the enclosing class and annotation, and chooses which element types to
 * search and whether to offer completion. The inner reference then searches the descriptor found
 * through `WindowDescriptorService`, trying those types in order. Completion variants come from
 * `GenerateInjectsScanner`. The companion patterns choose which annotation parameters reach this
 * provider.
 */
package com.telsaria.studio.intellij.reference.provider

import com.telsaria.studio.intellij.generator.ui.GenerateInjectsScanner
import com.telsaria.studio.intellij.generator.ui.InjectableObject.Type
import com.telsaria.studio.intellij.generator.ui.Target
import com.telsaria.studio.intellij.metadata.screen.WindowDescriptorService
import com.telsaria.studio.intellij.reference.SUastReferenceProvider
import com.telsaria.studio.intellij.util.WindowDescriptorElementSearch
import com.intellij.patterns.StandardPatterns
import com.intellij.patterns.uast.UastPatterns
import com.intellij.psi.ElementManipulators
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiLanguageInjectionHost
import com.intellij.psi.PsiReference
import com.intellij.psi.PsiReferenceBase
import com.intellij.util.ProcessingContext
import one.util.streamex.StreamEx
import org.jetbrains.uast.UAnnotation
import org.jetbrains.uast.UClass
import org.jetbrains.uast.UExpression
import org.jetbrains.uast.evaluateString
import org.jetbrains.uast.getParentOfType

class ComponentFromAnnotationReferenceProvider : SUastReferenceProvider() {

    /**
     * Returns no reference unless the expression evaluates to a constant string and sits inside
     * both a class and an annotation.
     */
    override fun doGetReferencesForInjectionHost(uExpression: UExpression, host: PsiLanguageInjectionHost, context: ProcessingContext): Array<PsiReference> {
        val id = uExpression.evaluateString() ?: return PsiReference.EMPTY_ARRAY
        val owner = uExpression.getParentOfType<UClass>() ?: return PsiReference.EMPTY_ARRAY
        val annotation = uExpression.getParentOfType<UAnnotation>()
                ?: return PsiReference.EMPTY_ARRAY

        var showVariants = true

        // For `Subscribe` and `Install`, the types depend on the annotation's target. A
        // `DATA_LOADER` target, for example, searches only data loaders. Every other annotation,
        // `LookupComponent` included, falls through to plain components.
        val types = when (annotation.qualifiedName) {
            "com.telsaria.cuba.gui.screen.EditedEntityContainer" -> DATA_CONTAINERS

            "com.telsaria.cuba.gui.screen.Subscribe" -> {
                // handler targets are resolved only, no completion variants are offered
                showVariants = false

                // Any target other than the three listed gives an empty type array, so `resolve`
                // finds nothing.
                when (Target.findFromUAnnotation(annotation)) {
                    Target.COMPONENT -> COMPONENTS_AND_ACTIONS
                    Target.DATA_LOADER -> DATA_LOADERS
                    Target.DATA_CONTAINER -> DATA_CONTAINERS
                    else -> Type.EMPTY_ARRAY
                }
            }

            "com.telsaria.cuba.gui.screen.Install" -> {
                showVariants = false
                when (Target.findFromUAnnotation(annotation)) {
                    Target.COMPONENT -> COMPONENTS_AND_ACTIONS
                    Target.DATA_LOADER -> DATA_LOADERS
                    Target.DATA_CONTAINER -> DATA_CONTAINERS
                    else -> Type.EMPTY_ARRAY
                }
            }

            else ->
                COMPONENTS
        }
        // The type array is spread into the vararg, and the reference covers the host's value text
        // range.
        val ref = AnnotationComponentIdReference(host, id, owner.javaPsi, showVariants, *types)
        return arrayOf(ref)
    }

    /**
     * Resolves an id to a tag in the controller's window descriptor and, when allowed, offers
     * completion from the injectable objects of the controller. The final `false` makes the
     * reference not soft.
     */
    private inner class AnnotationComponentIdReference(componentIdHolder: PsiElement,
                                                      private val id: String, private val controllerClass: PsiClass,
                                                      private val showVariants: Boolean,
                                                      private vararg val searchTypes: Type) : PsiReferenceBase<PsiElement>(
            componentIdHolder, ElementManipulators.getValueTextRange(componentIdHolder), false
    ) {
        /**
         * Returns null when the controller has no descriptor or no search type matches.
         */
        override fun resolve(): PsiElement? {
            val windowDescriptorService = WindowDescriptorService.getInstance(controllerClass.project)
            val elementSearch = WindowDescriptorElementSearch()

            val file = windowDescriptorService.findDescriptor(controllerClass) ?: return null

            // Search types are tried in array order, and the first hit wins. With
            // `COMPONENTS_AND_ACTIONS`, a component with the same id as an action is returned
            // instead of the action.
            for (searchType in searchTypes) {
                val xmlTag = elementSearch.findReferencedElement(id, searchType, file)
                if (xmlTag != null) {
                    return xmlTag
                }
            }
            return null
        }

        /**
         * Variants are the variable names of the scanned objects whose type is among
         * `searchTypes`. Subscribe and Install references always return an empty array.
         */
        override fun getVariants(): Array<Any> {
            if (showVariants){
                return StreamEx.of(GenerateInjectsScanner.getInstance(controllerClass.project).getInitInfo(controllerClass).objects)
                        .filter { f -> searchTypes.contains(f.type) }
                        .map { f -> f.variableName }
                        .toArray()
            } else return arrayOf()
        }
    }

    companion object {
        private val COMPONENTS_AND_ACTIONS = arrayOf(Type.COMPONENT, Type.ACTION)
        private val DATA_LOADERS = arrayOf(Type.DATA_LOADER)
        private val DATA_CONTAINERS = arrayOf(Type.DATA_CONTAINER)
        private val COMPONENTS = arrayOf(Type.COMPONENT)

        /**
         * Matches annotations whose resolved class is itself annotated with
         * `javax.validation.Constraint`. An annotation that does not resolve does not match.
         */
        private val CONSTRAINT_ANNOTATIONS = UastPatterns.capture(UAnnotation::class.java)
                .filter { pc -> pc.resolve()?.hasAnnotation("javax.validation.Constraint") ?: false }

        /**
         * Matches string values of the `id` or `value` parameter of `Subscribe`.
         */
        private val subscribePattern =
                UastPatterns.injectionHostUExpression()
                        .annotationParams("com.telsaria.cuba.gui.screen.Subscribe", StandardPatterns.string().oneOf("id", "value"))

        private val installPattern =
                UastPatterns.injectionHostUExpression()
                        .annotationParam("com.telsaria.cuba.gui.screen.Install", "to")

        private val otherPattern =
                UastPatterns.injectionHostUExpression()
                        .annotationParam(
                                StandardPatterns.string().oneOf("com.telsaria.cuba.gui.screen.EditedEntityContainer", "com.telsaria.cuba.gui.screen.LookupComponent"), "value"
                        )

        val validationPattern = UastPatterns.injectionHostUExpression()
                .annotationParam("message", CONSTRAINT_ANNOTATIONS)

        /**
         * Matches any of the Subscribe, Install or EditedEntityContainer/LookupComponent value
         * patterns.
         */
        val pattern = StandardPatterns.or<UExpression>(subscribePattern, installPattern, otherPattern)
    }
}
