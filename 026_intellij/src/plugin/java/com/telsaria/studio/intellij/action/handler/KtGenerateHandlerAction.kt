/*
 * Runs the Kotlin action that generates event handlers for screen controllers. invoke collects
 * candidate HandlerInfo entries from every available HandlerGenerator and lets the user pick some
 * in HandlerGenerationWizard. generate first preprocesses column-generator install points against
 * the screen's XML descriptor. It then has each accepting generator append to one live template
 * and inserts that template inside a single write command.
 */
package com.telsaria.studio.intellij.action.handler

import com.telsaria.studio.backend.metadata.CubaWindows
import com.telsaria.studio.backend.util.PlatformVersion
import com.telsaria.studio.host.HostFileDocuments
import com.telsaria.studio.intellij.CubaIcons
import com.telsaria.studio.intellij.action.moveToBestGenerationPosition
import com.telsaria.studio.intellij.action.reformatCode
import com.telsaria.studio.intellij.generator.ui.HandlerInfo
import com.telsaria.studio.intellij.generator.ui.InjectableObject.Type
import com.telsaria.studio.intellij.generator.ui.InstallPoint
import com.telsaria.studio.intellij.generator.ui.InstallPointPreprocessor
import com.telsaria.studio.intellij.generator.ui.InstallPointsScanner
import com.telsaria.studio.intellij.metadata.screen.WindowDescriptorService
import com.telsaria.studio.intellij.ui.codegeneration.HandlerGenerationWizard
import com.telsaria.studio.intellij.util.toJavaPsi
import com.telsaria.studio.intellij.util.WindowDescriptorElementSearch
import com.intellij.codeInsight.template.Template
import com.intellij.codeInsight.template.TemplateEditingAdapter
import com.intellij.codeInsight.template.TemplateManager
import com.intellij.codeInsight.template.impl.TemplateState
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiModifier
import com.intellij.ui.SizedIcon
import org.jetbrains.kotlin.idea.actions.generate.KotlinGenerateActionBase
import org.jetbrains.kotlin.idea.refactoring.isInterfaceClass
import org.jetbrains.kotlin.psi.KtClassOrObject

class KtGenerateHandlerAction : KotlinGenerateActionBase(), GenerateHandlerActionHandler {

    /**
     * The icon is set after super.update so that it replaces the icon the base action applied.
     */
    override fun update(e: AnActionEvent) {
        super.update(e)
        e.presentation.icon = ICON
    }

    override fun invoke(project: Project, editor: Editor, file: PsiFile) {

        // If requestWriting returns false, nothing is scanned or written.
        if (!HostFileDocuments.requestWriting(editor.document, project)) {
            return
        }
        val ktClass = getTargetClass(editor, file)
        if (ktClass == null || ktClass.isInterfaceClass()) {
            return
        }
        // Commits pending editor changes so that the Java PSI view built next matches the current
        // text.
        PsiDocumentManager.getInstance(project).commitDocument(editor.document)
        val psiClass = ktClass.toJavaPsi() ?: return
        val infos: ArrayList<HandlerInfo> = arrayListOf()
        HandlerGenerator.getAvailableGenerators(psiClass).forEach {
            infos.addAll(it.scan(psiClass))
        }
        val wizard = HandlerGenerationWizard(project, infos, psiClass)
        // Generation runs only when the dialog is confirmed, with no forced method name and no
        // pinning to the end of the class.
        if (wizard.showAndGet()) {
            generate(project, editor, psiClass, wizard.handlerInfos!!, null, wizard.isUseProtectedModifiers, false)
        }
    }

    /**
     * The action is offered only when CubaWindows.isScreenController and
     * PlatformVersion.platform_7_0_plus both hold.
     */
    override fun isValidForClass(targetClass: KtClassOrObject): Boolean {
        val psiClass = targetClass.toJavaPsi() ?: return false
        return CubaWindows.isScreenController(psiClass) && PlatformVersion.platform_7_0_plus(psiClass.project)
    }

    override fun generate(project: Project, editor: Editor, targetClass: PsiClass, infos: List<HandlerInfo>,
                          methodName: String?, useProtectedModifiers: Boolean, asLastMember: Boolean) {
        // Maps the Java-facing class back to its source element; if that is not a Kotlin class or
        // object, nothing is generated.
        val psiTargetClass: PsiElement? = targetClass.navigationElement
        val ktClass = psiTargetClass as? KtClassOrObject ?: return

        // The cast holds because the first filter keeps only InstallPoint items; only those whose
        // subject is COLUMN_GENERATOR need preprocessing.
        val generators = (infos.filter { it is InstallPoint } as List<InstallPoint>)
                .filter { it.subject == InstallPointsScanner.COLUMN_GENERATOR }
        if (generators.isNotEmpty()) {
            val searchService = WindowDescriptorElementSearch()
            val xmlDescriptor = WindowDescriptorService.getInstance(project).findDescriptor(targetClass)
            // Without a descriptor this step is skipped. For each point whose componentId resolves
            // to a component, the preprocessor receives the full list of column-generator points.
            xmlDescriptor?.let {
                generators.forEach { point ->
                    searchService.findReferencedElement(point.componentId, Type.COMPONENT, it)?.let { element ->
                        InstallPointPreprocessor.getInstance(project).process(element, generators, targetClass, editor)
                    }
                }
            }
        }


        // One empty template is shared by all generators, and each appends its handler text in the
        // order of infos.
        val template = TemplateManager.getInstance(project).createTemplate("", "")
        infos.forEach {
            val generator = HandlerGenerator.getAcceptableGenerator(targetClass, it)
            generator.contributeToTemplate(it, template, methodName, targetClass,
                    useProtectedModifiers && !targetClass.hasModifierProperty(PsiModifier.FINAL))
        }

        // If no generator added text, nothing is inserted and no write command starts.
        if (StringUtil.isEmpty(template.templateText)) {
            return
        }

        template.isToIndent = true
        template.isToShortenLongNames = true
        template.isToReformat = true

        // Positioning and template start share one named write command, so the insertion is
        // applied as a single undoable edit.
        WriteCommandAction.writeCommandAction(project).withName("Generate Event handler").run<RuntimeException> {
            val surrounding = moveToBestGenerationPosition(ktClass, project, editor, asLastMember)
            TemplateManager.getInstance(project).startTemplate(editor, template, object : TemplateEditingAdapter() {
                // Reformats the region returned by moveToBestGenerationPosition when template
                // editing ends.
                override fun beforeTemplateFinished(state: TemplateState, template: Template?) {
                    reformatCode(surrounding)
                }
            })
        }
    }

    companion object {
        private val ICON = SizedIcon(CubaIcons.EVENT_ICON, 16, 16)
    }
}
