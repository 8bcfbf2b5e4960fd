/*
 * Generates Kotlin `@Install` delegate methods inside a screen controller class from an editor
 * action. `invoke` commits the document and gathers install points from seven scanner categories.
 * It drops those the scanner reports as occupied and lets the user pick points and a visibility in
 * a wizard. `generate` then moves the caret inside a write command and starts one live template
 * that holds a method for every chosen point. The surrounding code is reformatted just before the
 * user finishes the template. `isValidForClass` offers the action only for screen controllers on
 * platform 7.0 or later.
 */
package com.telsaria.studio.intellij.action.install

import com.telsaria.studio.host.HostFileDocuments
import com.telsaria.studio.backend.metadata.CubaWindows
import com.telsaria.studio.backend.util.NamingUtil
import com.telsaria.studio.backend.util.PlatformVersion
import com.telsaria.studio.backend.kotlin.convertJavaTypeToKotlinTypeIfNeeded
import com.telsaria.studio.intellij.action.getTargetClassFixed
import com.telsaria.studio.intellij.action.moveToBestGenerationPosition
import com.telsaria.studio.intellij.action.reformatCode
import com.telsaria.studio.intellij.action.insight.CodeGenerationUtils
import com.telsaria.studio.intellij.action.insight.VariableNamesNode
import com.telsaria.studio.intellij.generator.ui.InstallPoint
import com.telsaria.studio.intellij.generator.ui.InstallPointsScanner
import com.telsaria.studio.intellij.ui.codegeneration.installdelegate.InstallDelegateWizard
import com.telsaria.studio.intellij.util.toJavaPsi
import com.intellij.codeInsight.template.Template
import com.intellij.codeInsight.template.TemplateEditingAdapter
import com.intellij.codeInsight.template.TemplateManager
import com.intellij.codeInsight.template.impl.TemplateState
import com.intellij.codeInsight.template.impl.TextExpression
import com.intellij.codeInsight.template.impl.VariableNode
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.PsiType
import com.intellij.psi.PsiWildcardType
import com.intellij.psi.codeStyle.JavaCodeStyleManager
import com.intellij.psi.codeStyle.VariableKind
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.ui.SizedIcon
import org.apache.commons.lang3.StringEscapeUtils
import org.jetbrains.kotlin.idea.actions.generate.KotlinGenerateActionBase
import org.jetbrains.kotlin.idea.refactoring.isInterfaceClass
import org.jetbrains.kotlin.psi.KtClassOrObject

class KtGenerateInstallDelegateAction : KotlinGenerateActionBase(), GenerateInstallHandler {

    override fun generate(project: Project, editor: Editor, targetClass: PsiClass, installPoints: MutableList<out InstallPoint>, protectedAccessModifiers: Boolean, asLastMember: Boolean) {
        // Only Kotlin sources are handled; if the class's navigation element is not a
        // `KtClassOrObject`, the call returns without generating anything.
        val ktClassOrObject = targetClass.navigationElement as? KtClassOrObject ?: return
        WriteCommandAction.writeCommandAction(project).withName("Generate Event handler").run<RuntimeException> {
            // The caret must be placed first because the template is inserted at the caret; the
            // returned surrounding element is kept for the reformat step below.
            val surrounding = moveToBestGenerationPosition(targetClass = ktClassOrObject,
                    project = project,
                    editor = editor,
                    asLastMember = asLastMember)
            val template = buildTemplate(project, ktClassOrObject, installPoints, protectedAccessModifiers)
            // Reformatting is deferred to `beforeTemplateFinished` so it runs after the user has
            // edited the method names and parameter names.
            TemplateManager.getInstance(project).startTemplate(editor, template, object : TemplateEditingAdapter() {
                override fun beforeTemplateFinished(state: TemplateState, template: Template?) {
                    reformatCode(surrounding)
                }
            })
        }
    }

    /**
     * `invoke` opens a modal wizard, so it runs outside a write action; the only write happens in
     * `generate`'s own `WriteCommandAction` after the wizard is accepted.
     */
    override fun startInWriteAction(): Boolean = false

    override fun invoke(project: Project, editor: Editor, file: PsiFile) {
        // If write access to the document is refused, the action stops before touching PSI.
        if (!HostFileDocuments.requestWriting(editor.document, project)) {
            return
        }

        val target = getTargetClass(editor, file)
        // Interfaces cannot receive generated method bodies, so they are skipped like a missing
        // target.
        if (target == null || target.isInterfaceClass()) {
            return
        }
        // Committing makes the PSI match unsaved editor text, so the scanners and the
        // occupied-point check see the current code.
        PsiDocumentManager.getInstance(project).commitDocument(editor.document)

        val psiClass = target.toJavaPsi() ?: return

        val scanner = InstallPointsScanner.getInstance(project)
        // The scanner results are concatenated in this fixed order, and that order is what the
        // wizard receives; duplicates are not merged here.
        val installPoints: MutableList<InstallPoint> = mutableListOf()
        installPoints.addAll(scanner.scanControllerInstallPoints(psiClass))
        installPoints.addAll(scanner.scanComponentsInstallPoints(psiClass))
        installPoints.addAll(scanner.scanActionInstallPoints(psiClass))
        installPoints.addAll(scanner.scanParentWindowInstallPoints())
        installPoints.addAll(scanner.scanDataContextInstallPoints())
        installPoints.addAll(scanner.scanDataContainerInstallPoints(psiClass))
        installPoints.addAll(scanner.scanLoaderInstallPoints(psiClass))

        // Points the scanner considers already implemented in `psiClass` are removed so the wizard
        // offers only free ones.
        val filteredInstalls = scanner.removeOccupiedInstalls(psiClass, installPoints)

        val installDelegateWizard = InstallDelegateWizard(project, filteredInstalls, psiClass)
        // Cancelling the wizard ends the action with no changes.
        if (!installDelegateWizard.showAndGet()) {
            return
        }

        val selectedInstallPoints = installDelegateWizard.installPoints
        // The last argument `false` means the method is placed at the best position rather than
        // forced to be the class's last member.
        generate(project, editor, psiClass, selectedInstallPoints, installDelegateWizard.isUseProtectedModifiers,
                false)
    }

    /**
     * The result is false when the class has no Java PSI view, and also when it is not a screen
     * controller or the project's platform is below 7.0.
     */
    override fun isValidForClass(targetClass: KtClassOrObject) =
            targetClass.toJavaPsi()?.let { psiClass ->
                CubaWindows.isScreenController(psiClass) && PlatformVersion.platform_7_0_plus(psiClass.project)
            } ?: false

    internal fun buildTemplate(project: Project, ktClass: KtClassOrObject,
                               installPoints: MutableList<out InstallPoint>,
                               protectedAccessModifiers: Boolean): Template {
        val templateManager = TemplateManager.getInstance(project)
        // The template has an empty name and group because it is built ad hoc from segments and
        // variables, not taken from a template set.
        val template = templateManager.createTemplate("", "")

        for (installPoint in installPoints) {
            val annotation = generateAnnotation(installPoint)
            template.addTextSegment(annotation)

            template.addTextSegment(if (protectedAccessModifiers) "protected " else "private ")
            template.addTextSegment("fun ")

            val defaultMethodName = getDefaultMethodName(installPoint, ktClass)
            // The method name is a template stop prefilled with the computed default, so the user
            // can rename it in place.
            template.addVariable(VariableNode("methodName", TextExpression(defaultMethodName)), true)

            template.addTextSegment("(")
            processArguments(project, template, installPoint)
            template.addTextSegment("): ")

            val returnType = installPoint.returnType
            // A wildcard return type cannot be written as a Kotlin return type, so it is reduced
            // to its bound or to `Object` before conversion.
            val clearReturnType = clearWildcards(returnType, project)
            val convertedReturnType = clearReturnType.canonicalText.convertJavaTypeToKotlinTypeIfNeeded(project)
            template.addTextSegment(convertedReturnType)

            template.addTextSegment(" {\n")
            template.addTextSegment("TODO()")
            template.addEndVariable()
            template.addTextSegment("\n}")
        }

        template.setToIndent(true)
        // Canonical (fully qualified) type names are written, and shortening turns them into
        // imports plus simple names.
        template.isToShortenLongNames = true
        template.isToReformat = true

        return template
    }

    /**
     * For each parameter, the interface type is resolved through the install point's substitution
     * and its wildcard is stripped. It is then converted to Kotlin, and a name chosen by the
     * code-style manager is added as an editable template variable.
     */
    private fun processArguments(project: Project, template: Template, installPoint: InstallPoint) {
        val interfaceClass = installPoint.method.containingClass
        val javaCodeStyleManager = JavaCodeStyleManager.getInstance(project)

        var firstParameter = true
        for (parameter in installPoint.method.parameterList.parameters) {
            if (!firstParameter) {
                template.addTextSegment(", ")
            }
            firstParameter = false

            var parameterType = installPoint.substitute(parameter.type)

            parameterType = clearWildcards(parameterType, parameter.project)
            val parameterTypeCanonical = parameterType.canonicalText

            val kotlinType = parameterTypeCanonical.convertJavaTypeToKotlinTypeIfNeeded(project)
            // java.util.function parameters get their name from the simple type name
            val preferredParameterName = if (interfaceClass != null && isCoreInterface(interfaceClass))
                // Example: a Kotlin type `Consumer<String>?` loses the text from its first `<` to
                // its last `>`, giving `Consumer?`. Taking the text after the last dot and
                // dropping `?` leaves `Consumer`, which is lower-cased to `consumer`.
                kotlinType
                        .replace("<.*>".toRegex(), "")
                        .substringAfterLast('.')
                        .replace("?", "")
                        .decapitalize()
            else
                parameter.name

            val suggestedVariableName = javaCodeStyleManager
                    .suggestVariableName(VariableKind.PARAMETER, preferredParameterName, null, null)
            // One suggestion becomes a fixed default, several become a choice list, and none falls
            // back to the preferred name itself.
            if (!suggestedVariableName.names.isEmpty()) {
                if (suggestedVariableName.names.size == 1) {
                    val name = suggestedVariableName.names[0]
                    template.addVariable(VariableNode(name, TextExpression(name)), true)
                } else {
                    template.addVariable(VariableNamesNode(suggestedVariableName.names), true)
                }
            } else {
                template.addVariable(VariableNode(preferredParameterName, TextExpression(preferredParameterName)), true)
            }

            template.addTextSegment(": ")
            template.addTextSegment(kotlinType)
        }
    }

    private fun isCoreInterface(interfaceClass: PsiClass): Boolean {
        val qualifiedName = interfaceClass.qualifiedName
        // A class with a null or empty qualified name never counts as a core interface; otherwise
        // only the exact package `java.util.function` matches.
        return if (qualifiedName.isNullOrEmpty())
            false
        else
            "java.util.function" == NamingUtil.getPackageName(qualifiedName)
    }

    /**
     * Example: `? extends Foo` yields `Foo`, while an unbounded `?` has no bound and yields
     * `java.lang.Object` resolved in the project's full scope.
     */
    private fun clearWildcards(type: PsiType, project: Project) = if (type is PsiWildcardType) {
        type.bound
                ?: PsiType.getJavaLangObject(PsiManager.getInstance(project),
                        GlobalSearchScope.allScope(project))
    } else {
        type
    }

    private fun getDefaultMethodName(installPoint: InstallPoint, targetClass: KtClassOrObject): String {
        var defMethodName = installPoint.subject
        if (installPoint.componentId != null) {
            // Runs of non-word characters in the component id become dots, so `users-table` turns
            // into `users.table`. That path is converted to lower camel case, and the capitalized
            // subject is appended to it.
            defMethodName = CodeGenerationUtils.pathToLowerCamelCase(installPoint.componentId!!.replace(Regex("[^\\w]+"), "."))!! + defMethodName.capitalize()
        }
        // The final name is obtained through `getOrderedMethodName` against the class's existing
        // Java PSI.
        return CodeGenerationUtils.getOrderedMethodName(targetClass.toJavaPsi(), defMethodName)
    }

    private fun generateAnnotation(installPoint: InstallPoint): String {
        val builder = StringBuilder("@com.telsaria.cuba.gui.screen.Install")
        builder.append("(")
        // `alwaysPrintedAttributes` stays true until some attribute has been written, and it
        // decides whether a separating comma is needed before the next one.
        var alwaysPrintedAttributes = true
        if (installPoint.componentId != null) {
            builder.append("to").append(" = ")
            builder.append("\"")
            // The component id is escaped so that quotes or backslashes in it stay valid inside
            // the string literal.
            builder.append(StringEscapeUtils.escapeJava(installPoint.componentId))
            builder.append("\"")
            alwaysPrintedAttributes = false
        }
        val target = installPoint.target
        // `target` is written only when it is explicit, and its `fqn` is emitted unquoted as an
        // expression.
        if (target.isExplicit) {
            if (!alwaysPrintedAttributes) {
                builder.append(", ")
            }
            builder.append("target = ")
            builder.append(target.fqn)
            alwaysPrintedAttributes = false
        }
        // With no component id, no explicit target and an implicit subject, the output is an empty
        // `Install()` followed by a newline.
        if (!installPoint.isImplicitSubject) {
            if (!alwaysPrintedAttributes) {
                builder.append(", ")
            }
            builder.append("subject").append(" = \"").append(installPoint.subject).append("\"")
        }
        builder.append(")")
        builder.append("\n")
        return builder.toString()
    }

    override fun update(e: AnActionEvent) {
        super.update(e)
        // The base `update` decides visibility and enablement; only the icon is replaced here.
        e.presentation.icon = OVERRIDDEN_METHOD
    }

    override fun getTargetClass(editor: Editor, file: PsiFile): KtClassOrObject? {
        // Target lookup is delegated to `getTargetClassFixed` instead of the base class
        // implementation.
        return getTargetClassFixed(editor, file)
    }

    companion object {
        /**
         * The overridden-method icon is wrapped in a 16×16 `SizedIcon` so it shows at a fixed size
         * in the menu.
         */
        private val OVERRIDDEN_METHOD = SizedIcon(AllIcons.General.OverridenMethod, 16, 16)
    }
}
