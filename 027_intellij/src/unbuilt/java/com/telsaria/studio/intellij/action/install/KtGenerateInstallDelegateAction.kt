/*
 * Generates Kotlin handler functions marked with the @Install annotation inside a screen
 * controller class, either as a new live template or by annotating a matching existing function.
 * invoke checks write access and commits the document. It then gathers candidate install points
 * from the scanner, filters them and shows them in a wizard. generate runs a write command that
 * positions the caret and starts the template that buildTemplate assembles. For each install
 * point, buildTemplate resolves the owner type and finds the delegate method. It then either lets
 * processFuncByName annotate an existing function or appends annotation, signature, parameters
 * (named by processArguments) and body text.
 */
package com.telsaria.studio.intellij.action.install

import com.telsaria.studio.backend.kotlin.isOpen
import com.telsaria.studio.backend.kotlin.resolveToKotlinType
import com.telsaria.studio.backend.metadata.CubaWindows
import com.telsaria.studio.backend.util.NamingUtil
import com.telsaria.studio.backend.util.PlatformVersion
import com.telsaria.studio.intellij.action.GenerationSurrounding
import com.telsaria.studio.intellij.action.getTargetClassFixed
import com.telsaria.studio.intellij.action.insight.CodeGenerationUtils
import com.telsaria.studio.intellij.action.insight.VariableNamesNode
import com.telsaria.studio.intellij.action.moveToBestGenerationPosition
import com.telsaria.studio.intellij.generator.ui.InstallPoint
import com.telsaria.studio.intellij.generator.ui.InstallPointsScanner
import com.telsaria.studio.intellij.ui.codegeneration.installdelegate.InstallDelegateWizard
import com.telsaria.studio.intellij.util.toJavaPsi
import com.intellij.codeInsight.template.Template
import com.intellij.codeInsight.template.TemplateEditingAdapter
import com.intellij.codeInsight.template.TemplateManager
import com.intellij.codeInsight.template.impl.TextExpression
import com.intellij.codeInsight.template.impl.VariableNode
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.PsiMethod
import com.intellij.psi.PsiType
import com.intellij.psi.PsiWildcardType
import com.intellij.psi.codeStyle.JavaCodeStyleManager
import com.intellij.psi.codeStyle.VariableKind
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.util.TypeConversionUtil
import com.intellij.ui.SizedIcon
import com.intellij.util.ThrowableRunnable
import org.apache.commons.lang3.StringEscapeUtils
import org.jetbrains.kotlin.asJava.KotlinAsJavaSupport
import org.jetbrains.kotlin.caches.resolve.KotlinCacheService
import org.jetbrains.kotlin.descriptors.ClassDescriptor
import org.jetbrains.kotlin.descriptors.ValueParameterDescriptor
import org.jetbrains.kotlin.idea.actions.generate.KotlinGenerateActionBase
import org.jetbrains.kotlin.idea.core.ShortenReferences
import org.jetbrains.kotlin.idea.refactoring.isInterfaceClass
import org.jetbrains.kotlin.idea.util.IdeDescriptorRenderers
import org.jetbrains.kotlin.idea.util.findAnnotation
import org.jetbrains.kotlin.incremental.components.NoLookupLocation
import org.jetbrains.kotlin.name.FqName
import org.jetbrains.kotlin.name.Name
import org.jetbrains.kotlin.psi.KtClassOrObject
import org.jetbrains.kotlin.psi.KtNamedFunction
import org.jetbrains.kotlin.psi.KtPsiFactory
import org.jetbrains.kotlin.renderer.DescriptorRendererModifier
import org.jetbrains.kotlin.resolve.descriptorUtil.module
import org.jetbrains.kotlin.types.TypeConstructorSubstitution
import org.jetbrains.kotlin.types.unwrapEnhancement
import org.jetbrains.uast.toUElement

class KtGenerateInstallDelegateAction : KotlinGenerateActionBase(), GenerateInstallHandler {

    /**
     * The action applies only when the class has a Java PSI view that CubaWindows accepts as a
     * screen controller, and the project is on platform 7.0 or newer.
     */
    override fun isValidForClass(targetClass: KtClassOrObject): Boolean {
        val pc = targetClass.toJavaPsi()
        return pc != null && CubaWindows.isScreenController(pc) && PlatformVersion.platform_7_0_plus(pc.project)
    }

    override fun invoke(project: Project, editor: Editor, file: PsiFile) {
        // If the document cannot be made writable, the action ends before any PSI is touched.
        if (!FileDocumentManager.getInstance().requestWriting(editor.document, project)) {
            return
        }
        val targetClass = getTargetClass(editor, file)
        if (targetClass is KtClassOrObject && !targetClass.isInterfaceClass()) {
            // Committing first makes the PSI match the editor text, so the scanners and the later
            // name checks see unsaved edits.
            PsiDocumentManager.getInstance(project).commitDocument(editor.document)
            targetClass.toJavaPsi()?.let {
                val installPointScanner = InstallPointsScanner.getInstance(project)
                // Candidates from all seven scanners are concatenated in this order into one list
                // before any filtering.
                val installPoints = mutableListOf<InstallPoint>().apply {
                    addAll(installPointScanner.scanControllerInstallPoints(it))
                    addAll(installPointScanner.scanComponentsInstallPoints(it))
                    addAll(installPointScanner.scanActionInstallPoints(it))
                    addAll(installPointScanner.scanParentWindowInstallPoints())
                    addAll(installPointScanner.scanDataContextInstallPoints())
                    addAll(installPointScanner.scanDataContainerInstallPoints(it))
                    addAll(installPointScanner.scanLoaderInstallPoints(it))
                }
                // The filtered list, not the raw one, is what the wizard offers.
                val cleanedInstallPoints = installPointScanner.removeOccupiedInstalls(it, installPoints)

                val dialog = InstallDelegateWizard(project, cleanedInstallPoints, it)
                if (dialog.showAndGet()) {
                    // Passing a null methodName makes buildTemplate derive each name through
                    // getDefaultMethodName, and false keeps the default insertion position.
                    generate(project, editor, it, dialog.getInstallPoints(), null,
                            dialog.isUseProtectedModifiers, false)
                }
            }
        }
    }

    override fun generate(project: Project, editor: Editor, targetClass: PsiClass, installPoints: List<InstallPoint>, methodName: String?, protectedAccessModifiers: Boolean, asLastMember: Boolean) {
        // A caller-supplied name can only label one function, so exactly one install point is
        // asserted in that case.
        if (methodName != null)
            assert(installPoints.size == 1)
        (targetClass.navigationElement as? KtClassOrObject)?.let {
            WriteCommandAction.writeCommandAction(project).withName("Generate Event handler")
                    .run(ThrowableRunnable<RuntimeException> {
                        val ktClass = it
                        // The caret is moved to the insertion point before the template starts,
                        // and the returned surrounding goes to the editing listener.
                        val surroundElement = moveToBestGenerationPosition(ktClass, project, editor, asLastMember)

                        val template = buildTemplate(project, ktClass, installPoints, methodName,
                                protectedAccessModifiers && ktClass.isOpen())
                        val templateManager = TemplateManager.getInstance(project)
                        templateManager.startTemplate(editor, template, GenerateTemplateEditingListener(surroundElement))
                    })
        }
    }

    /**
     * Holds the generation surrounding for the template session; no callbacks are overridden here.
     */
    private class GenerateTemplateEditingListener internal constructor(private val surroundElement: GenerationSurrounding) : TemplateEditingAdapter()

    private fun buildTemplate(
            project: Project,
            ktClass: KtClassOrObject,
            installPoints: List<InstallPoint>,
            methodName: String?,
            protectedAccessModifiers: Boolean
    ): Template {
        /**
         * The template starts empty, and each install point appends one complete function to it,
         * so several points become consecutive functions.
         */
        val template = TemplateManager.getInstance(project).createTemplate("", "")
        installPoint@ for (installPoint in installPoints) {
            // The non-null assertion throws if the owner type cannot be resolved in the class's
            // resolution facade.
            val ownerType = resolveToKotlinType(installPoint.ownerType,
                    KotlinCacheService.getInstance(project).getResolutionFacade(listOf(ktClass)))!!
            val ownerDescriptor = ownerType.constructor.declarationDescriptor as ClassDescriptor

            // Of the install-site overloads on the owner, the first with exactly one parameter is
            // used, and first throws if there is none.
            val installDelegateFuc = ownerDescriptor.getMemberScope(
                    TypeConstructorSubstitution.create(ownerType)
            ).getContributedFunctions(Name.identifier(installPoint.installSiteName), NoLookupLocation.FROM_BACKEND)
                    .first { it.valueParameters.size == 1 }
            // The delegate method is looked up in the member scope of that single parameter's
            // type, so its parameters and return type come already substituted for this owner.
            val appComponentSubstitutedMethod = installDelegateFuc.valueParameters[0].type.unwrapEnhancement().memberScope
                    .getContributedFunctions(Name.identifier(installPoint.method.name), NoLookupLocation.FROM_BACKEND).first()
            // The return type is chosen in order: the install point's own return type if it
            // resolves, then the substituted method's return type, then Unit.
            val returnKotlinType = resolveToKotlinType(installPoint.returnType, project,
                            ktClass) ?: appComponentSubstitutedMethod.returnType ?: ownerDescriptor.module.builtIns.unitType

            // A null or empty name falls back to the default name; any other name is made into a
            // valid Java identifier.
            val correctMethodName = if (methodName.isNullOrEmpty())
                getDefaultMethodName(installPoint, ktClass) else
                StringUtil.sanitizeJavaIdentifier(methodName!!)
            // When an existing function was annotated, no text is generated for this point.
            if (processFuncByName(ktClass, installPoint, correctMethodName)) {
                continue@installPoint
            }

            val orderedMethodName = CodeGenerationUtils.getOrderedMethodName(
                    KotlinAsJavaSupport.getInstance(project).getLightClass(ktClass) as PsiClass?,
                    correctMethodName)

            // The annotation string ends in a newline, so the modifier and fun start on the
            // following line.
            template.addTextSegment(generateAnnotation(installPoint))
            template.addTextSegment(if (protectedAccessModifiers) "protected " else "private ")
            template.addTextSegment("fun ")

            // The given name is inserted as fixed text only when ordering left it unchanged;
            // otherwise the user edits a variable that starts from the ordered name.
            if (methodName == orderedMethodName) {
                template.addTextSegment(orderedMethodName)
            } else {
                val methodNameNode = VariableNode("methodName", TextExpression(orderedMethodName))
                template.addVariable(methodNameNode, true)
            }

            template.addTextSegment("(")

            processArguments(project, template, installPoint, appComponentSubstitutedMethod.valueParameters)
            template.addTextSegment(")")
            // The renderer prints fully qualified names, so Unit comes out as "kotlin.Unit" and
            // then no ": Unit" is written.
            val returnType = renderer.renderType(returnKotlinType)
            val hasReturnType = returnType != "kotlin.Unit"
            if (hasReturnType) {
                template.addTextSegment(": ")
                template.addTextSegment(returnType)
            }
            template.addTextSegment(" {\n")
            if(hasReturnType) {
                template.addTextSegment("TODO()")
            }
            // The end variable puts the caret inside the body once all variables are edited.
            template.addEndVariable()
            template.addTextSegment("\n}")
        }
        /**
         * Shortening long names turns the fully qualified annotation and types written above into
         * imported short names.
         */
        template.isToIndent = true
        template.isToShortenLongNames = true
        template.isToReformat = true
        return template
    }

    // Adds the @Install annotation to an existing unannotated function with a matching name and parameters
    private fun processFuncByName(ktClass: KtClassOrObject, installPoint: InstallPoint, correctMethodName: String): Boolean {
        // Only functions declared directly in this class with exactly this name are checked.
        val nameFuncs = ktClass.declarations.filterIsInstance(KtNamedFunction::class.java)
                .filter { it.name == correctMethodName }
        nameFuncs.forEach { ktFunc ->
            val method = ktFunc.toUElement()?.javaPsi as? PsiMethod
            if (method != null) {
                val klassMethodParameters = method.parameterList.parameters
                val screenMethodParameters = installPoint.method.parameterList.parameters
                // A count mismatch skips this candidate and moves on to the next one with the same
                // name.
                if (klassMethodParameters.size != screenMethodParameters.size) return@forEach
                var correctMethod = true
                for (i in screenMethodParameters.indices) {
                    val screenParameter = screenMethodParameters[i]
                    val klassParameter = klassMethodParameters[i]
                    // The screen parameter type is substituted for this install point, and a
                    // wildcard is reduced to its bound before the convertibility test against the
                    // existing parameter.
                    val expectedParameterType = installPoint.substitute(screenParameter.type)
                    if (!TypeConversionUtil.areTypesConvertible(
                                    clearWildcards(expectedParameterType, screenParameter.project),
                                    klassParameter.type)) {
                        correctMethod = false
                        break
                    }
                }
                // A function that matches but already has @Install is left alone, and the loop
                // goes on; if nothing is annotated the result is false and a new function is
                // generated.
                if (correctMethod && ktFunc.findAnnotation(FqName("com.telsaria.cuba.gui.screen.Install")) == null) {
                    val entry = KtPsiFactory(ktClass.project, false).createAnnotationEntry(
                            generateAnnotation(installPoint)
                    )
                    ktFunc.addAnnotationEntry(entry).let {
                        // The annotation is written fully qualified, so its reference is shortened
                        // after insertion.
                        ShortenReferences.DEFAULT.process(it)
                    }
                    // Only the first matching function is annotated.
                    return true
                }
            }
        }
        return false
    }

    private fun processArguments(project: Project, template: Template, installPoint: InstallPoint,
                                 paramTypes: List<ValueParameterDescriptor>) {
        // The class that declares the delegate method decides how parameter names are chosen.
        val psiClass = installPoint.method.containingClass
        var isFirst = true
        val cm = JavaCodeStyleManager.getInstance(project)
        for (p in paramTypes) {
            if (!isFirst) {
                template.addTextSegment(", ")
            }
            isFirst = false


            val paramType = renderer.renderType(p.type)
            // For java.util.function interfaces the name comes from the rendered type:
            // "com.x.Foo<com.x.Bar>?" loses "<com.x.Bar>", keeps "Foo?" after the last dot, drops
            // "?" and becomes "foo". The greedy regex removes everything from the first "<" to the
            // last ">".
            val name = if (psiClass != null && isCoreInterface(psiClass)) {
                val regex = Regex("<.*>")
                regex.replace(paramType, "").substringAfterLast('.')
                        .replace("?", "")
                        .decapitalize()
                } else {
                    p.name.asString()
                }

            // With one suggestion the name is a plain editable variable, with several the user
            // picks from a list, and with none the raw name is used.
            val candidates = cm.suggestVariableName(VariableKind.PARAMETER, name, null, null).names

            if (candidates.isNotEmpty()) {
                if (candidates.size == 1) {
                    template.addVariable(VariableNode(candidates[0], TextExpression(candidates[0])), true)
                } else {
                    template.addVariable(VariableNamesNode(candidates), true)
                }
            } else {
                template.addVariable(VariableNode(name, TextExpression(name)), true)
            }
            // The type text is fixed; only the parameter name is a template variable.
            template.addTextSegment(": ")
            template.addTextSegment(paramType)
        }
    }


    /**
     * Only the package java.util.function itself matches, not its subpackages; a null or empty
     * qualified name gives false.
     */
    private fun isCoreInterface(interfaceClass: PsiClass): Boolean {
        val interfaceFqn = interfaceClass.qualifiedName
        return if (interfaceFqn.isNullOrEmpty()) false else "java.util.function" == NamingUtil.getPackageName(
                interfaceFqn)
    }

    private fun clearWildcards(type: PsiType, project: Project): PsiType {
        return if (type is PsiWildcardType) {
            // An unbounded wildcard has no bound and is replaced by java.lang.Object found in the
            // project's full scope.
            type.bound ?: PsiType.getJavaLangObject(PsiManager.getInstance(project), GlobalSearchScope.allScope(project))
        } else {
            type
        }
    }


    /**
     * The subject alone is the name when there is no component id. Otherwise each run of non-word
     * characters in the id becomes a dot, so "name-field" becomes "name.field" before it is
     * camel-cased and the capitalized subject is appended.
     */
    private fun getDefaultMethodName(installPoint: InstallPoint, targetClass: KtClassOrObject): String {
        var methodName = installPoint.subject
        if (installPoint.componentId != null) {
            methodName = CodeGenerationUtils.pathToLowerCamelCase(installPoint.componentId!!.replace("[^\\w]+".toRegex(), "."))!! + methodName.capitalize()
        }
        // The result is passed through getOrderedMethodName against the class's Java view.
        return CodeGenerationUtils.getOrderedMethodName(targetClass.toJavaPsi(), methodName)
    }

    private fun generateAnnotation(installPoint: InstallPoint): String {
        val sb = StringBuilder()

        sb.append("@com.telsaria.cuba.gui.screen.Install")

        var hasParameter = false
        sb.append("(")

        if (installPoint.componentId != null) {
            sb.append("to").append(" = ")
            sb.append("\"")
            // The id is escaped with Java string rules so that quotes and backslashes stay inside
            // the literal.
            sb.append(StringEscapeUtils.escapeJava(installPoint.componentId))
            sb.append("\"")
            hasParameter = true
        }
        // Each optional argument gets a comma only when an earlier one was written; with none the
        // result is "@com.telsaria.cuba.gui.screen.Install()".
        if (installPoint.target.isExplicit) {
            if (hasParameter) {
                sb.append(", ")
            }
            // The target is written as an unquoted expression taken from its fully qualified name.
            sb.append("target = ").append(installPoint.target.fqn)
            hasParameter = true
        }
        if (!installPoint.isImplicitSubject) {
            if (hasParameter) {
                sb.append(", ")
            }
            // The subject is the last argument, so hasParameter is not updated after it.
            sb.append("subject").append(" = \"").append(installPoint.subject).append("\"")
        }
        sb.append(")")
        sb.append("\n")
        return sb.toString()
    }


    override fun update(e: AnActionEvent) {
        super.update(e)
        val presentation = e.presentation
        // The generic update runs first, and then the icon is always replaced with the fixed 16×16
        // overridden-method icon.
        presentation.icon = OVERRIDDEN_METHOD
    }

    override fun getTargetClass(editor: Editor, file: PsiFile): KtClassOrObject? = getTargetClassFixed(editor, file)

    /**
     * Returning false lets invoke show the wizard outside a write action; generate opens its own
     * write command for the edits.
     */
    override fun startInWriteAction(): Boolean {
        return false
    }

    companion object {
        private val OVERRIDDEN_METHOD = SizedIcon(AllIcons.General.OverridenMethod, 16, 16)
        /**
         * Annotations are removed from rendered types so parameter and return types appear as
         * plain type text in the signature.
         */
        private val renderer = IdeDescriptorRenderers.SOURCE_CODE.withOptions {
            modifiers = modifiers.minus(DescriptorRendererModifier.ANNOTATIONS)
        }
    }
}
