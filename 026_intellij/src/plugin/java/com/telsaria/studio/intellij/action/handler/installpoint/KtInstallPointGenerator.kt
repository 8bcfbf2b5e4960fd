/*
 * Generates Kotlin handler functions carrying the `com.telsaria.cuba.gui.screen.Install`
 * annotation for an install point, either by annotating a matching function that already exists or
 * by filling a live template for a new one. adaptExistingMethod looks through the target Kotlin
 * class for a function with the resolved name whose parameters are convertible from the install
 * point's parameter types, then adds the annotation inside a write command. contributeToTemplate
 * resolves the owner type through Kotlin descriptors to find the install site and the event type's
 * function, then writes the annotation, visibility, name, parameters, return type and body into
 * the template. Both paths share getDefaultMethodName, generateAnnotation and the companion
 * renderer.
 */
package com.telsaria.studio.intellij.action.handler.installpoint

import com.telsaria.studio.backend.kotlin.resolveToKotlinType
import com.telsaria.studio.intellij.action.insight.CodeGenerationUtils
import com.telsaria.studio.intellij.action.insight.VariableNamesNode
import com.telsaria.studio.intellij.generator.ui.HandlerInfo
import com.telsaria.studio.intellij.generator.ui.InstallPoint
import com.telsaria.studio.intellij.util.toJavaPsi
import com.intellij.codeInsight.template.Template
import com.intellij.codeInsight.template.impl.TextExpression
import com.intellij.codeInsight.template.impl.VariableNode
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiManager
import com.intellij.psi.PsiMethod
import com.intellij.psi.PsiType
import com.intellij.psi.PsiWildcardType
import com.intellij.psi.codeStyle.JavaCodeStyleManager
import com.intellij.psi.codeStyle.VariableKind
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.util.TypeConversionUtil
import com.intellij.util.ThrowableRunnable
import org.apache.commons.lang3.StringEscapeUtils
import org.jetbrains.kotlin.asJava.KotlinAsJavaSupport
import org.jetbrains.kotlin.caches.resolve.KotlinCacheService
import org.jetbrains.kotlin.descriptors.ClassDescriptor
import org.jetbrains.kotlin.descriptors.ValueParameterDescriptor
import org.jetbrains.kotlin.idea.core.ShortenReferences
import org.jetbrains.kotlin.idea.util.IdeDescriptorRenderers
import org.jetbrains.kotlin.idea.util.findAnnotation
import org.jetbrains.kotlin.incremental.components.NoLookupLocation
import org.jetbrains.kotlin.name.FqName
import org.jetbrains.kotlin.name.Name
import org.jetbrains.kotlin.psi.KtClassOrObject
import org.jetbrains.kotlin.psi.KtNamedFunction
import org.jetbrains.kotlin.psi.KtPsiFactory
import org.jetbrains.kotlin.psi2ir.findSingleFunction
import org.jetbrains.kotlin.renderer.DescriptorRendererModifier
import org.jetbrains.kotlin.resolve.descriptorUtil.module
import org.jetbrains.kotlin.types.TypeConstructorSubstitution
import org.jetbrains.kotlin.types.unwrapEnhancement
import org.jetbrains.uast.toUElement

class KtInstallPointGenerator : InstallPointGenerator {

    /**
     * Returns true as soon as one same-named function with matching parameters is annotated. It
     * returns false if no function matches or if the class is not backed by a Kotlin class or
     * object. Functions that fail the checks are skipped with `return@forEach`, so the scan moves
     * on to the next candidate.
     */
    override fun adaptExistingMethod(installPoint: HandlerInfo, targetClass: PsiClass, methodName: String?): Boolean {
        require(installPoint is InstallPoint)

        // An empty or null name falls back to the name derived from the component id and subject;
        // a given name is sanitized into a legal identifier first.
        val name = if (methodName.isNullOrEmpty()) {
            getDefaultMethodName(installPoint, targetClass.navigationElement as KtClassOrObject)
        } else {
            StringUtil.sanitizeJavaIdentifier(methodName)
        }

        return (targetClass.navigationElement as? KtClassOrObject)?.let { ktClass ->
            ktClass.declarations
                .filterIsInstance(KtNamedFunction::class.java)
                .filter { it.name == name }
                .forEach { ktFun ->
                    val javaMethod = ktFun.toUElement()?.javaPsi as? PsiMethod ?: return@forEach
                    // The Kotlin function's Java view is compared, so both sides of the check are
                    // PSI parameter lists.
                    val methodParameters = javaMethod.parameterList.parameters
                    val installPointParameters = installPoint.method.parameterList.parameters

                    // A different arity rules the function out without comparing any types.
                    if (methodParameters.size == installPointParameters.size) {
                        var same = true
                        for (i in installPointParameters.indices) {
                            val parameter = installPointParameters[i]
                            // Substitution replaces the install point method's type parameters
                            // with the concrete types it is bound to before the comparison.
                            val installPointParamType = installPoint.substitute(parameter.type)
                            val installPointParamCls =
                                clearWildcards(installPointParamType, parameter.project)
                            val methodParamCls = methodParameters[i]
                            // Convertibility, not equality, is required, so a parameter declared
                            // with a compatible type still counts as a match.
                            if (!TypeConversionUtil.areTypesConvertible(installPointParamCls, methodParamCls.type)) {
                                same = false
                                break
                            }
                        }

                        if (same) {
                            // A function that already has the annotation is left alone, and the
                            // search goes on to any other overload with the same name.
                            if (ktFun.findAnnotation(FqName("com.telsaria.cuba.gui.screen.Install")) != null) {
                                // already annotated with @Install
                                return@forEach
                            }

                            // adapt method
                            WriteCommandAction
                                .writeCommandAction(ktClass.project)
                                .withName("Generate Handler")
                                .run(ThrowableRunnable<Throwable> {
                                    val psiFactory = KtPsiFactory(ktClass.project, false)
                                    val annotationText = generateAnnotation(installPoint)
                                    // The annotation text is fully qualified, so references are
                                    // shortened after insertion to leave a short name plus an
                                    // import.
                                    ShortenReferences.DEFAULT.process(
                                        ktFun.addAnnotationEntry(
                                            psiFactory.createAnnotationEntry(annotationText)
                                        )
                                    )
                                })

                            // Non-local return through the inline `forEach` and `let`, so only the
                            // first matching function is adapted.
                            return true
                        }
                    }
                }
            false
        } ?: false
    }

    /**
     * Collapses a wildcard to its bound, so both `? extends T` and `? super T` become T. An
     * unbounded `?` becomes java.lang.Object resolved in the project's full scope.
     */
    private fun clearWildcards(psiType: PsiType, project: Project): PsiType {
        return if (psiType is PsiWildcardType)
            psiType.bound
                ?: PsiType.getJavaLangObject(PsiManager.getInstance(project), GlobalSearchScope.allScope(project))
        else
            psiType
    }

    override fun contributeToTemplate(
        installPoint: HandlerInfo,
        template: Template,
        methodName: String?,
        targetClass: PsiClass,
        protectedModifiers: Boolean
    ) {
        require(installPoint is InstallPoint)

        val project = targetClass.project

        val topLevelClass = targetClass.navigationElement as KtClassOrObject

        // The resolution facade is built from the target class, so the owner type resolves in that
        // class's module context.
        val resolveFacade = KotlinCacheService.getInstance(project).getResolutionFacade(listOf(topLevelClass))
        val classType = installPoint.ownerType.resolveToKotlinType(resolveFacade)!!

        val classDescriptor = classType.constructor.declarationDescriptor as ClassDescriptor
        // The member scope is substituted with the owner type's own arguments, so generic
        // parameters in the install site's signature come out as concrete types.
        val classInternalScope = classDescriptor.getMemberScope(TypeConstructorSubstitution.create(classType))
        val functionDescriptors = classInternalScope.getContributedFunctions(
            Name.identifier(installPoint.installSiteName),
            NoLookupLocation.FROM_BACKEND
        )
        // The first overload of the install site that takes exactly one argument is used; `first`
        // throws if there is none.
        val installSiteMethodDescriptor = functionDescriptors.first {
            it.valueParameters.size == 1
        }

        // The install site's only parameter type is the event or function type. The handler's
        // signature is read from that type's member named like the install point method.
        val eventType = installSiteMethodDescriptor.valueParameters[0].type
        val functionDescriptor = eventType.unwrapEnhancement()
            .memberScope
            .findSingleFunction(Name.identifier(installPoint.method.name))

        // The return type is resolved in this order: the install point's declared return type,
        // then the event function's return type, then Unit.
        val resultType = installPoint.returnType.resolveToKotlinType(project, topLevelClass)
            ?: functionDescriptor.returnType
            ?: classDescriptor.module.builtIns.unitType

        val name = if (methodName.isNullOrEmpty()) {
            getDefaultMethodName(installPoint, topLevelClass)
        } else {
            StringUtil.sanitizeJavaIdentifier(methodName)
        }

        val ktLightClass = KotlinAsJavaSupport.getInstance(project).getLightClass(topLevelClass)
        val orderedMethodName = CodeGenerationUtils.getOrderedMethodName(ktLightClass, name)

        val returnsValue = renderer.renderType(resultType) != "kotlin.Unit"

        // Example output: `@com.telsaria.cuba.gui.screen.Install(subject = "x")\nprivate fun
        // name(p: T) {\n<caret>\n}`, with the name and each parameter as editable variables.
        with(template) {
            addTextSegment(generateAnnotation(installPoint))
            addTextSegment(if (protectedModifiers) "protected " else "private ")
            addTextSegment("fun ")
            // The caller's name is written as fixed text only when it is already the ordered name.
            // Otherwise the name becomes an editable template variable seeded with the ordered
            // name.
            if (methodName == orderedMethodName) {
                addTextSegment(orderedMethodName)
            } else {
                addVariable(
                    VariableNode("methodName", TextExpression(orderedMethodName)),
                    true
                )
            }
            addTextSegment("(")
            // Parameters come from the event function's descriptor, so their types are Kotlin
            // types rendered with the companion renderer.
            processArguments(project, template, installPoint, functionDescriptor.valueParameters)
            addTextSegment(")")
            if (returnsValue) {
                addTextSegment(": ")
                addTextSegment(renderer.renderType(resultType))
            }
            addTextSegment(" {\n")
            if (returnsValue) {
                addTextSegment("TODO()")
            }
            addEndVariable()
            addTextSegment("\n}")
        }
    }

    /**
     * Appends each parameter as an editable name variable followed by `: ` and its rendered type,
     * separated by commas.
     */
    private fun processArguments(
        project: Project,
        template: Template,
        installPoint: InstallPoint,
        paramTypes: List<ValueParameterDescriptor>
    ) {
        val targetClass = installPoint.method.containingClass

        val codeStyleManager = JavaCodeStyleManager.getInstance(project)

        var first = true
        for (paramDescriptor in paramTypes) {
            if (!first) template.addTextSegment(", ")
            first = false

            val typeStr = renderer.renderType(paramDescriptor.type)

            // For core interfaces the name comes from the type text. For example,
            // `a.b.ItemEvent<E>?` loses its generic part, then its package, then the `?`, which
            // gives `itemEvent`. Otherwise the descriptor's own parameter name is used.
            val varName = if (targetClass != null && isCoreInterface(targetClass)) {
                typeStr
                    .replace("<.*>".toRegex(), "")
                    .substringAfterLast('.')
                    .replace("?", "")
                    .decapitalize()
            } else {
                paramDescriptor.name.asString()
            }
            val varDeclaration = codeStyleManager.suggestVariableName(VariableKind.PARAMETER, varName, null, null)
            val suggestedNames = varDeclaration.names
            // One suggestion becomes a plain variable; several become a choice node; none fall
            // back to the raw name.
            when {
                suggestedNames.isNotEmpty() -> {
                    when {
                        suggestedNames.size == 1 ->
                            template.addVariable(
                                VariableNode(suggestedNames[0], TextExpression(suggestedNames[0])),
                                true
                            )
                        else ->
                            template.addVariable(VariableNamesNode(suggestedNames), true)
                    }
                }
                else ->
                    template.addVariable(VariableNode(varName, TextExpression(varName)), true)
            }
            template.addTextSegment(": ")
            template.addTextSegment(typeStr)
        }
    }

    internal fun generateAnnotation(installPoint: InstallPoint): String =
        with(StringBuilder()) {
            append("@com.telsaria.cuba.gui.screen.Install")
            append("(")

            var first = true
            if (installPoint.componentId != null) {
                append("to").append(" = ")
                append("\"")
                // Java escaping turns quotes and backslashes in the id into escape sequences, so
                // the id stays a valid string literal.
                append(StringEscapeUtils.escapeJava(installPoint.componentId))
                append("\"")
                first = false
            }

            if (installPoint.target.isExplicit) {
                if (!first) {
                    append(", ")
                }
                // The target's fqn is appended unquoted, as an expression rather than a string.
                append("target = ").append(installPoint.target.fqn)

                first = false
            }

            if (!installPoint.isImplicitSubject) {
                if (!first) {
                    append(", ")
                }
                append("subject").append(" = \"").append(installPoint.subject).append("\"")
            }

            append(")")
            // The trailing newline puts the annotation on its own line in the template text.
            append("\n")

            toString()
        }

    /**
     * Without a component id the subject is the base name. With one, runs of non-word characters
     * become dots (for example `users-table` becomes `users.table`) before lower-camel conversion,
     * and the capitalized subject is appended. The result then goes through getOrderedMethodName
     * against the class's Java view.
     */
    private fun getDefaultMethodName(installPoint: InstallPoint, targetClass: KtClassOrObject): String {
        var methodName = installPoint.subject
        if (installPoint.componentId != null) {
            methodName = CodeGenerationUtils.pathToLowerCamelCase(
                installPoint.componentId!!.replace("[^\\w]+".toRegex(), ".")
            )!!
                .plus(methodName.capitalize())
        }

        return CodeGenerationUtils.getOrderedMethodName(targetClass.toJavaPsi(), methodName)
    }

    companion object {
        /**
         * Annotations are removed from rendered types, so parameter and return types are written
         * without them and the Unit check compares plain type text.
         */
        private val renderer = IdeDescriptorRenderers.SOURCE_CODE.withOptions {
            this.modifiers -= DescriptorRendererModifier.ANNOTATIONS
        }
    }
}
