/*
 * Adds an editor generate action for Kotlin screen controllers that inserts `@Subscribe` event
 * handler methods. `invoke` checks that the document can be written, resolves the class and
 * commits the document. It then scans existing subscriptions and shows a wizard later on the UI
 * thread. Accepted subscriptions go to the Kotlin `generate`, which, inside one write command,
 * moves the caret, builds a live template through `buildTemplate` and starts it, reformatting just
 * before the template finishes. For each subscription, `buildTemplate` either annotates a matching
 * existing method or appends a new method to the template. The `PsiClass` overloads from
 * `EventHandlerGenerator` reach the same path through the class's navigation element.
 */
package com.telsaria.studio.intellij.action.insight

import com.telsaria.studio.host.HostFileDocuments
import com.telsaria.studio.backend.metadata.CubaWindows
import com.telsaria.studio.backend.util.PlatformVersion
import com.telsaria.studio.intellij.CubaIcons
import com.telsaria.studio.intellij.action.GenerationSurrounding
import com.telsaria.studio.intellij.action.getTargetClassFixed
import com.telsaria.studio.intellij.action.moveToBestGenerationPosition
import com.telsaria.studio.intellij.action.reformatCode
import com.telsaria.studio.intellij.action.events.EventHandlerGenerator
import com.telsaria.studio.intellij.generator.ui.EventSubscriptionsScanner
import com.telsaria.studio.intellij.generator.ui.Subscription
import com.telsaria.studio.intellij.ui.codegeneration.subscribeevent.SubscribeEventWizard
import com.telsaria.studio.intellij.util.toJavaPsi
import com.intellij.codeInsight.intention.HighPriorityAction
import com.intellij.codeInsight.template.Template
import com.intellij.codeInsight.template.TemplateEditingAdapter
import com.intellij.codeInsight.template.TemplateManager
import com.intellij.codeInsight.template.impl.TemplateState
import com.intellij.codeInsight.template.impl.TextExpression
import com.intellij.codeInsight.template.impl.VariableNode
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElementFactory
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiMethod
import com.intellij.psi.PsiType
import com.intellij.util.ThrowableRunnable
import org.apache.commons.lang3.StringEscapeUtils
import org.apache.commons.lang3.StringUtils
import org.jetbrains.kotlin.idea.actions.generate.KotlinGenerateActionBase
import org.jetbrains.kotlin.psi.KtClassOrObject

class KtGenerateEventAction : KotlinGenerateActionBase(), EventHandlerGenerator, HighPriorityAction {

    /**
     * Offered only when the class has a Java PSI view, that view is a screen controller, and the
     * project's platform is 7.0 or newer.
     */
    override fun isValidForClass(targetClass: KtClassOrObject): Boolean {
        val pc = targetClass.toJavaPsi()
        return pc != null && CubaWindows.isScreenController(pc) && PlatformVersion.platform_7_0_plus(pc.project)
    }

    override fun invoke(project: Project, editor: Editor, file: PsiFile) {
        // Stops before any work if the document cannot be made writable.
        if (!HostFileDocuments.requestWriting(editor.document, project)) return

        val ktClass = getTargetClass(editor, file) ?: return
        val pc = ktClass.toJavaPsi() ?: return
        if (pc.isInterface) {
            return
        }
        // Committing makes the PSI match the editor text, so the scanner below sees unsaved edits.
        PsiDocumentManager.getInstance(project).commitDocument(editor.document)

        val subscriptions = EventSubscriptionsScanner.scanAllSubscriptionsForClass(pc)

        // The wizard runs later on the UI thread; its result is generated with no fixed method
        // name and without forcing last-member placement.
        ApplicationManager.getApplication().invokeLater {
            val wizard = SubscribeEventWizard(project, subscriptions)
            wizard.show()
            if (wizard.isOK) {
                val subscriptionCandidates = wizard.subscriptions
                generate(project, editor, ktClass, subscriptionCandidates, null, wizard.isUseProtectedModifiers, false)
            }
        }
    }

    override fun generate(
        project: Project,
        editor: Editor,
        targetClass: PsiClass,
        subscriptions: List<Subscription>?,
        methodName: String?,
        protectedModifiers: Boolean,
        asLastMember: Boolean
    ) {
        // Assumes the navigation element is a Kotlin class or object; the cast throws otherwise,
        // and a null subscription list throws at `!!`.
        val ktClass = targetClass.navigationElement as KtClassOrObject
        generate(project, editor, ktClass, subscriptions!!, methodName, protectedModifiers, asLastMember)
    }

    override fun generate(
        project: Project,
        editor: Editor,
        targetClass: PsiClass,
        subscriptions: List<Subscription>?,
        protectedModifiers: Boolean,
        asLastMember: Boolean
    ) {
        // Passes a null method name, so `buildTemplate` derives a default name for each
        // subscription.
        generate(project, editor, targetClass, subscriptions, null, protectedModifiers, asLastMember)
    }

    fun generate(
        project: Project,
        editor: Editor,
        targetClass: KtClassOrObject,
        subscriptions: List<Subscription>,
        methodName: String?,
        protectedModifiers: Boolean,
        asLastMember: Boolean
    ) {
        // All edits form one undoable command with this name.
        WriteCommandAction.writeCommandAction(project)
            .withName("Generate Event handler")
            .run(
                ThrowableRunnable<RuntimeException> {
                    // The caret is placed before the template is built; the returned surrounding
                    // is kept so the listener can reformat that region.
                    val surrounding: GenerationSurrounding = moveToBestGenerationPosition(targetClass, project, editor, asLastMember)
                    val template = buildTemplate(project, targetClass, subscriptions, methodName, protectedModifiers)
                    // A null template means nothing is left to insert, so no template session
                    // starts.
                    if (template != null) {
                        TemplateManager.getInstance(project)
                            .startTemplate(editor, template, object : TemplateEditingAdapter() {
                                override fun beforeTemplateFinished(state: TemplateState, template: Template?) {
                                    reformatCode(surrounding)
                                }
                            })
                    }
                }
            )
    }

    fun buildTemplate(
        project: Project,
        targetClass: KtClassOrObject,
        subscriptionCandidates: List<Subscription>,
        methodName: String?,
        protectedModifiers: Boolean
    ): Template? {
        val template = TemplateManager.getInstance(project).createTemplate("", "")
        // Gives each editable name variable a distinct name, e.g. `methodName0`, `methodName1`.
        var methodVariableIndex = 0

        for (subscriptionCandidate in subscriptionCandidates) {
            // Strips generics, then a trailing `Event`, then a trailing `ActionPerformed`; e.g.
            // `ClickEvent<Button>` becomes `Click`, and `ActionPerformedEvent` becomes
            // `ActionPerformed` and then an empty string.
            val eventName = subscriptionCandidate.eventShortClassName
                .replace("<.*>".toRegex(), "")
                .replace("Event\\Z".toRegex(), "")
                .replace("ActionPerformed\\Z".toRegex(), "")
            val componentId = subscriptionCandidate.componentId

            // `isEmpty` treats both null and "" as absent, so either falls back to the default
            // name.
            val prototypeMethodName = if (StringUtil.isEmpty(methodName)) {
                getDefaultMethodName(eventName, componentId)
            } else {
                StringUtil.sanitizeJavaIdentifier(methodName!!)
            }

            // When an existing method was annotated instead, nothing is emitted for this
            // subscription.
            if (processMethodByName(targetClass.toJavaPsi(), subscriptionCandidate, prototypeMethodName)) continue

            val orderedMethodName = CodeGenerationUtils.getOrderedMethodName(targetClass.toJavaPsi(), prototypeMethodName)

            template.addTextSegment("\n")
            template.addTextSegment(
                generateSubscriptionAnnotation(subscriptionCandidate)
            )
            template.addTextSegment(if (protectedModifiers) "protected " else "private ")
            template.addTextSegment("fun ")

            // Only a caller-supplied name that comes back unchanged is written as fixed text;
            // otherwise the name becomes a template variable that the user can edit, prefilled
            // with `orderedMethodName`.
            if (methodName == orderedMethodName) {
                template.addTextSegment(orderedMethodName)
            } else {
                template.addVariable(VariableNode("methodName${methodVariableIndex++}", TextExpression(orderedMethodName)), true)
            }

            // The parameter uses the event's full class name; `isToShortenLongNames` below lets
            // the template shorten it.
            val methodBeginning = String.format("(event: %s) {\n", subscriptionCandidate.eventClassName)

            template.addTextSegment(methodBeginning)
            // After the user finishes editing, the caret lands inside the new method body.
            template.addEndVariable()
            template.addTextSegment("\n}")
        }

        // The text is empty when the list was empty or every subscription matched an existing
        // method.
        if (StringUtil.isEmpty(template.templateText)) {
            return null
        }
        template.isToIndent = true
        template.isToShortenLongNames = true
        template.isToReformat = true
        return template
    }

    /**
     * Works on the Java PSI view. It returns true only after adding the annotation to a method
     * with this name, exactly one parameter of the event's type, and no `Subscribe` annotation
     * yet. `addAfter(annotation, null)` puts the annotation first in the modifier list. A null
     * class yields false.
     */
    private fun processMethodByName(targetClass: PsiClass?, subscription: Subscription, methodName: String): Boolean {
        if (targetClass == null) {
            return false
        }
        val methods = targetClass.findMethodsByName(methodName)
        for (el in methods) {
            if(el !is PsiMethod) continue
            val method: PsiMethod = el
            val parameterList = method.parameterList
            val parameters = parameterList.parameters
            if (parameters.size == 1) {
                val parameter = parameters[0]
                val type: PsiType = parameter.type
                // Already-annotated or differently typed methods are skipped, so the caller then
                // generates a new method under an ordered name.
                if (type.equalsToText(subscription.eventClassName) && method.getAnnotation("com.telsaria.cuba.gui.screen.Subscribe") == null) {
                    val annotationText = generateSubscriptionAnnotation(subscription)
                    val annotation = PsiElementFactory.SERVICE.getInstance(targetClass.project)
                        .createAnnotationFromText(annotationText, method)
                    val modifierList = method.modifierList
                    modifierList.addAfter(annotation, null)
                    return true
                }
            }
        }
        return false
    }

    /**
     * A null component id becomes "", so the name is `on` plus the event name. Each run of
     * non-word characters becomes a dot before camel-casing, e.g. `ok-btn` is passed on as
     * `ok.btn`.
     */
    private fun getDefaultMethodName(eventName: String, componentId: String?): String {
        var componentId = componentId
        componentId = StringUtils.defaultString(componentId)
        val component = CodeGenerationUtils.pathToUpperCamelCase(componentId.replace("[^\\w]+".toRegex(), "."))
        return "on$component$eventName"
    }

    /**
     * Builds the annotation text, ending in a newline so the modifier starts on the next line. For
     * example, id `okBtn` with a non-explicit target gives `@...Subscribe("okBtn")`. With an
     * explicit target it gives `@...Subscribe(id = "okBtn", target = FQN)`. With neither, it gives
     * a bare `@...Subscribe`.
     */
    private fun generateSubscriptionAnnotation(subscriptionCandidate: Subscription): String {
        val sb = StringBuilder()
        sb.append("@")
        sb.append("com.telsaria.cuba.gui.screen.Subscribe")
        if (subscriptionCandidate.componentId != null || subscriptionCandidate.target.isExplicit) {
            sb.append("(")
        } else {
            sb.append("\n")
            return sb.toString()
        }
        val target = subscriptionCandidate.target
        val addIdKeyword = target.isExplicit
        if (subscriptionCandidate.componentId != null) {
            if (addIdKeyword) {
                sb.append("id = ")
            }
            sb.append("\"")
            //noinspection deprecation
            sb.append(StringEscapeUtils.escapeJava(subscriptionCandidate.componentId))
            sb.append("\"")
        }
        if (target.isExplicit) {
            if (subscriptionCandidate.componentId != null) {
                sb.append(", ")
            }
            sb.append("target = ")
            sb.append(target.fqn)
        }
        sb.append(")")
        sb.append("\n")
        return sb.toString()
    }

    /**
     * Keeps the base class's enablement logic and only swaps in the event icon.
     */
    override fun update(e: AnActionEvent) {
        super.update(e)
        val presentation = e.presentation
        presentation.icon = CubaIcons.EVENT_ICON
    }

    override fun getTargetClass(editor: Editor, file: PsiFile): KtClassOrObject? = getTargetClassFixed(editor, file)
    /**
     * Returning false keeps `invoke` out of a write action; the edits happen in `generate`'s own
     * write command after the wizard closes.
     */
    override fun startInWriteAction(): Boolean {
        return false
    }
}
