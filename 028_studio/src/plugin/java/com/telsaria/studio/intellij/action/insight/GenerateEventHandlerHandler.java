/*
 * Collects the event subscriptions open to the class at the caret, lets the user choose some in a
 * wizard, and inserts one annotated handler method per chosen subscription as a live template.
 * invoke checks that the file can be written, finds the class and commits the document, then scans
 * and queues the wizard. generate moves the caret and starts the template inside a write command.
 * buildTemplate, getDefaultMethodName and generateSubscriptionAnnotation build the text of each
 * method.
 */
package com.telsaria.studio.intellij.action.insight;

import com.telsaria.studio.host.HostFileDocuments;
import com.telsaria.studio.intellij.generator.ui.EventSubscriptionsScanner;
import com.telsaria.studio.intellij.generator.ui.Subscription;
import com.telsaria.studio.intellij.ui.codegeneration.subscribeevent.SubscribeEventWizard;
import com.intellij.codeInsight.CodeInsightActionHandler;
import com.intellij.codeInsight.generation.OverrideImplementUtil;
import com.intellij.codeInsight.template.Template;
import com.intellij.codeInsight.template.TemplateManager;
import com.intellij.codeInsight.template.impl.TextExpression;
import com.intellij.codeInsight.template.impl.VariableNode;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class GenerateEventHandlerHandler implements CodeInsightActionHandler {

    @Override
    public void invoke(@NotNull Project project, @NotNull final Editor editor, @NotNull PsiFile file) {
        // If the document cannot be made writable, the action stops before any scanning.
        if (!HostFileDocuments.requestWriting(editor.getDocument(), project)) {
            return;
        }

        final PsiClass psiClass = OverrideImplementUtil.getContextClass(project, editor, file, false);
        // With no enclosing class, or with an interface, there is nowhere to add handlers, so
        // nothing happens.
        if (psiClass == null || psiClass.isInterface()) {
            return;
        }

        // Committing first makes the PSI match the latest typed text, so the scanners see current
        // fields and methods.
        PsiDocumentManager.getInstance(project).commitDocument(editor.getDocument());

        EventSubscriptionsScanner scanner = EventSubscriptionsScanner.getInstance(project);
        // The order of the addAll calls fixes the order the wizard receives, and duplicates
        // between scanners are kept.
        final List<Subscription> subscriptions = new ArrayList<>();
        subscriptions.addAll(scanner.scanControllerEvents(psiClass));
        subscriptions.addAll(scanner.scanComponentsEvents(psiClass));
        subscriptions.addAll(scanner.scanActionEvents(psiClass));
        subscriptions.addAll(scanner.scanParentWindowEvents());
        subscriptions.addAll(scanner.scanDataContextEvents());
        subscriptions.addAll(scanner.scanDataContainerEvents(psiClass));
        subscriptions.addAll(scanner.scanLoaderEvents(psiClass));

        final Application application = ApplicationManager.getApplication();
        // invokeLater shows the wizard after invoke has returned, and the lambda captures the
        // already filled list.
        application.invokeLater(() -> {
            SubscribeEventWizard wizard = new SubscribeEventWizard(project, subscriptions);
            wizard.show();
            if (wizard.isOK()) {
                generate(project, editor, psiClass, wizard.getSubscriptions(), wizard.isUseProtectedModifiers(), false);
            }
        });
    }

    public void generate(@NotNull Project project, @NotNull Editor editor,
                         PsiClass psiClass, List<Subscription> subscriptions,
                         boolean protectedModifier, boolean atCursor) {
        // atCursor selects moveToLastMember and otherwise moveToOptimalPosition, and the template
        // starts wherever the caret ends up.
        if (atCursor) {
            LiveTemplatePositionUtils.moveToLastMember(editor, psiClass);
        } else {
            LiveTemplatePositionUtils.moveToOptimalPosition(editor, psiClass);
        }

        final TemplateManager manager = TemplateManager.getInstance(project);
        // Running inside a named write command makes the whole insertion a single undoable step.
        WriteCommandAction.runWriteCommandAction(project, "Generate Event handler", null,
                () -> manager.startTemplate(editor, buildTemplate(project, psiClass, subscriptions, protectedModifier)));
    }

    private Template buildTemplate(Project project, PsiClass psiClass, List<Subscription> subscriptions,
                                   boolean protectedModifier) {
        Template template = TemplateManager.getInstance(project).createTemplate("", "");
        for (Subscription subscription : subscriptions) {
            // The greedy generic strip runs first, then the two suffixes are removed in order.
            // "ValueChangeEvent<String>" becomes "ValueChangeEvent" and then "ValueChange", while
            // "ActionPerformedEvent" loses "Event" and then "ActionPerformed", leaving "".
            String eventName = subscription.getEventShortClassName().replaceAll("<.*>", "");
            String defaultName = eventName
                    .replaceAll("Event\\Z", "")
                    .replaceAll("ActionPerformed\\Z", "");

            String methodName = CodeGenerationUtils.getOrderedMethodName(psiClass,
                    getDefaultMethodName(defaultName, subscription.getComponentId()));

            template.addTextSegment(generateSubscriptionAnnotation(subscription));
            template.addTextSegment(protectedModifier ? "protected " : "private ");
            template.addTextSegment("void ");
            template.addVariable(new VariableNode("methodName", new TextExpression(methodName)), true);
            template.addTextSegment(String.format("(%s event) {\n", subscription.getEventClassName()));
            // The end variable leaves the caret inside the empty method body once the template is
            // finished.
            template.addEndVariable();
            template.addTextSegment("\n}");
        }

        // Shortening long names turns the fully qualified Subscribe annotation and event types
        // into imports, and indentation plus reformatting then lay out the joined segments.
        template.setToIndent(true);
        template.setToShortenLongNames(true);
        template.setToReformat(true);

        return template;
    }

    @NotNull
    private String getDefaultMethodName(String eventName, String componentId) {
        // A null componentId becomes an empty id part, so eventName "Init" with no id gives
        // "onInit".
        String idPart = CodeGenerationUtils.pathToUpperCamelCase(StringUtils.defaultString(componentId));
        return "on" + idPart + eventName;
    }

    @NotNull
    private String generateSubscriptionAnnotation(Subscription subscription) {
        StringBuilder sb = new StringBuilder("@com.telsaria.cuba.gui.screen.Subscribe");
        // Arguments are written only when there is an id or an explicit target. An id alone gives
        // ("okBtn"), both give (id = "okBtn", target = X), a target alone gives (target = X), and
        // neither gives the bare annotation.
        if (subscription.getComponentId() != null || subscription.getTarget().isExplicit()) {
            sb.append("(");
            boolean idSpecified = subscription.getTarget().isExplicit();
            if (subscription.getComponentId() != null) {
                if (idSpecified) {
                    sb.append("id = ");
                }
                sb.append("\"").append(subscription.getComponentId()).append("\"");
            }
            if (subscription.getTarget().isExplicit()) {
                if (subscription.getComponentId() != null)
                    sb.append(", ");
                sb.append("target = ").append(subscription.getTarget().getFqn());
            }
            sb.append(")");
        }
        // The trailing newline puts the modifier and method signature on the line after the
        // annotation.
        sb.append("\n");
        return sb.toString();
    }

}
