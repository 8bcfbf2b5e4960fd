/*
 * Generates Java event handler methods from event subscriptions. invoke finds the class around the
 * caret, scans the subscriptions it already has, lets the user choose in a wizard, and passes the
 * choice to generate. generate moves the caret to an insertion point and, inside one write
 * command, builds a live template holding one annotated method per subscription and starts it at
 * the caret. Before a method is templated, an existing method with the same name and a single
 * matching event parameter gets the Subscribe annotation instead, so no duplicate is written.
 */
package com.telsaria.studio.intellij.action.events;

import com.telsaria.studio.host.HostFileDocuments;
import com.telsaria.studio.intellij.action.insight.CodeGenerationUtils;
import com.telsaria.studio.intellij.action.insight.LiveTemplatePositionUtils;
import com.telsaria.studio.intellij.generator.ui.EventSubscriptionsScanner;
import com.telsaria.studio.intellij.generator.ui.Subscription;
import com.telsaria.studio.intellij.ui.codegeneration.subscribeevent.SubscribeEventWizard;
import com.intellij.codeInsight.generation.OverrideImplementUtil;
import com.intellij.codeInsight.template.Template;
import com.intellij.codeInsight.template.TemplateManager;
import com.intellij.codeInsight.template.impl.TextExpression;
import com.intellij.codeInsight.template.impl.VariableNode;
import com.intellij.lang.jvm.JvmMethod;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElementFactory;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiParameter;

import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JavaEventHandlerGenerator implements EventHandlerGenerator {

    @Override
    public void invoke(@NotNull Project project, @NotNull Editor editor, @NotNull PsiFile file) {
        FileDocumentManager documentManager = FileDocumentManager.getInstance();
        // Stops before anything else if the document cannot be made writable.
        if (!HostFileDocuments.requestWriting(editor.getDocument(), project)) return;

        PsiClass locationClass = OverrideImplementUtil.getContextClass(project, editor, file, false);
        // A caret outside any class, or inside an interface, ends the action without any change.
        if (locationClass == null || locationClass.isInterface()) return;

        // Committing makes the PSI reflect unsaved editor text, so the scan sees subscriptions the
        // user has just typed.
        PsiDocumentManager.getInstance(project).commitDocument(editor.getDocument());
        List<Subscription> subscriptionList = EventSubscriptionsScanner.scanAllSubscriptionsForClass(locationClass);

        SubscribeEventWizard dlg = new SubscribeEventWizard(project, subscriptionList);
        dlg.show();
        // Cancelling the wizard leaves the file unchanged.
        if (!dlg.isOK())
            return;

        generate(project,
                editor,
                locationClass,
                dlg.getSubscriptions(),
                dlg.isUseProtectedModifiers(),
                false);
    }

    @Override
    public void generate(@NotNull Project project,
                         @NotNull Editor editor,
                         PsiClass psiClass,
                         List<Subscription> subscriptions,
                         @Nullable String methodName,
                         boolean useProtectedModifiers,
                         boolean moveToLastMember) {

        // The caret must be placed before the write command because the template is inserted at
        // the caret position.
        if (moveToLastMember)
            LiveTemplatePositionUtils.moveToLastMember(editor, psiClass);
        else
            LiveTemplatePositionUtils.moveToOptimalPosition(editor, psiClass);

        TemplateManager instance = TemplateManager.getInstance(project);
        // Building the template can add annotations to existing methods, so it runs inside the
        // write command, giving one undo step named Generate Event handler.
        WriteCommandAction.runWriteCommandAction(project, "Generate Event handler", null, () -> {
            final Template template = buildTemplate(project, psiClass, subscriptions, methodName, useProtectedModifiers);
            // A null template means no new method is needed, for example when every subscription
            // was satisfied by an existing method, so no template starts.
            if (template != null)
                instance.startTemplate(editor, template);
        });
    }

    @Override
    public void generate(@NotNull Project project,
                         @NotNull Editor editor,
                         PsiClass psiClass, List<Subscription> subscriptions,
                         boolean useProtectedModifiers,
                         boolean moveToLastMember) {
        // A null name makes buildTemplate derive a default name separately for each subscription.
        generate(project,
                editor,
                psiClass,
                subscriptions,
                null,
                useProtectedModifiers,
                moveToLastMember);
    }

    /***
     * Try to find existing method and add @Subscribe annotation
     * @param psiClass - psi class
     * @param subscription - Subscription info
     * @param methodName - method Name
     * @return true if method processed
     */
    private boolean processMethodByName(PsiClass psiClass, Subscription subscription, @NotNull String methodName) {
        JvmMethod[] existingMethods = psiClass.findMethodsByName(methodName);
        for (JvmMethod existingMethod : existingMethods) {
            if (!(existingMethod instanceof PsiMethod))
                continue;

            PsiMethod psiMethod = (PsiMethod) existingMethod;
            PsiParameter[] parameters = psiMethod.getParameterList().getParameters();
            // Only a method with exactly one parameter whose type text equals the event class name
            // qualifies; a same-named method taking two parameters is skipped.
            if (parameters.length != 1 ||
                    !parameters[0].getType().equalsToText(subscription.getEventClassName())) {
                continue;
            }

            PsiAnnotation alreadyExistingAnnotation = psiMethod.getAnnotation("com.telsaria.cuba.gui.screen.Subscribe");
            // A method that already has Subscribe is skipped so it is not annotated twice, and the
            // search moves on to other same-named methods.
            if (alreadyExistingAnnotation != null) {
                continue;
            }

            String annotationText = generateSubscriptionAnnotation(subscription);
            PsiElementFactory psiElementFactory = PsiElementFactory.SERVICE.getInstance(psiClass.getProject());
            PsiAnnotation psiAnnotation = psiElementFactory.createAnnotationFromText(annotationText, psiMethod);
            // A null anchor makes addAfter insert the annotation as the first element of the
            // modifier list.
            psiMethod.getModifierList().addAfter(psiAnnotation, null);

            // Stops at the first match; true tells buildTemplate to skip creating a new method for
            // this subscription.
            return true;
        }
        return false;
    }

    @Nullable
    private Template buildTemplate(Project project,
                                   PsiClass psiClass,
                                   List<Subscription> subscriptions,
                                   @Nullable String methodName,
                                   boolean useProtectedModifiers) {
        Template template = TemplateManager.getInstance(project).createTemplate("", "");
        // Gives each editable name variable a unique name, such as methodName0 and then
        // methodName1.
        int methodVariableIndex = 0;
        for (Subscription subscription : subscriptions) {
            // An explicit name is reused for every subscription after being sanitized into a legal
            // identifier; otherwise each subscription gets its own default name.
            final String finalMethodName = StringUtil.isEmpty(methodName)
                    ? getDefaultMethodName(subscription)
                    : StringUtil.sanitizeJavaIdentifier(methodName);
            if (processMethodByName(psiClass, subscription, finalMethodName))
                continue;

            String orderedMethodName = CodeGenerationUtils.getOrderedMethodName(psiClass, finalMethodName);
            template.addTextSegment(generateSubscriptionAnnotation(subscription));
            template.addTextSegment(useProtectedModifiers ? "protected " : getPublicModifier(psiClass));
            template.addTextSegment("void ");
            // Fixed text only when the caller's name comes back unchanged; otherwise the name
            // becomes an editable variable pre-filled with the computed name. With no explicit
            // name, Objects.equals(null, name) is false, so every default name is editable.
            if (Objects.equals(methodName, orderedMethodName)) {
                template.addTextSegment(orderedMethodName);
            } else {
                VariableNode methodNameVariable = new VariableNode("methodName" + methodVariableIndex++, new TextExpression(orderedMethodName));
                template.addVariable(methodNameVariable, true);
            }
            template.addTextSegment(String.format("(%s event) {\n", subscription.getEventClassName()));
            // The end variable leaves the caret inside the empty method body once the template
            // finishes.
            template.addEndVariable();
            template.addTextSegment("\n}");
        }

        // Empty text means no segment was added, because the list was empty or every subscription
        // matched an existing method.
        if (StringUtil.isEmpty(template.getTemplateText()))
            return null;

        template.setToIndent(true);
        // Shortening turns fully qualified names, such as the Subscribe annotation and the target
        // class, into short names with imports.
        template.setToShortenLongNames(true);
        template.setToReformat(true);

        return template;
    }

    @NotNull
    private String getPublicModifier(PsiClass psiClass) {
        // Groovy methods are public by default, so the keyword is omitted in Groovy files.
        return psiClass.getContainingFile().getLanguage().getID().equals("Groovy") ? "" : "public ";
    }

    @NotNull
    private String getDefaultMethodName(Subscription subscription) {
        // Generic arguments are stripped, then a trailing Event, then a trailing ActionPerformed:
        // AfterShowEvent<T> gives AfterShow, and ActionPerformedEvent gives an empty string,
        // leaving just on plus the component part.
        String shortClassName = subscription.getEventShortClassName().replaceAll("<.*>", "")
                .replaceAll("Event\\Z", "")
                .replaceAll("ActionPerformed\\Z", "");
        // A null component id becomes empty, and runs of non-word characters become dots before
        // the id is converted into the name part.
        String componentIdPart = CodeGenerationUtils.pathToUpperCamelCase(StringUtils.defaultString(subscription.getComponentId()).replaceAll("[^\\w]+", "."));

        return "on" + componentIdPart + shortClassName;
    }

    @NotNull
    private String generateSubscriptionAnnotation(Subscription subscription) {
        StringBuilder annotationBuilder = new StringBuilder("@com.telsaria.cuba.gui.screen.Subscribe");
        // Arguments are written only when there is a component id or an explicit target; otherwise
        // the bare annotation is emitted.
        if (subscription.getComponentId() != null || subscription.getTarget().isExplicit()) {
            annotationBuilder.append("(");
            boolean targetExplicit = subscription.getTarget().isExplicit();

            if (subscription.getComponentId() != null) {
                // With an explicit target both arguments must be named, giving (id = "ok", target
                // = X); with an id alone the shorthand ("ok") is used.
                if (targetExplicit)
                    annotationBuilder.append("id = ");
                annotationBuilder.append("\"");
                // Escaping keeps quotes or backslashes in the id valid inside the Java string
                // literal.
                annotationBuilder.append(StringEscapeUtils.escapeJava(subscription.getComponentId()));
                annotationBuilder.append("\"");
            }
            if (subscription.getTarget().isExplicit()) {
                if (subscription.getComponentId() != null)
                    annotationBuilder.append(", ");
                annotationBuilder.append("target = ");
                annotationBuilder.append(subscription.getTarget().getFqn());
            }
            annotationBuilder.append(")");
        }
        // The trailing newline puts the method declaration on the line after the annotation.
        return annotationBuilder.append("\n").toString();
    }


    @Override
    public boolean startInWriteAction() {
        // False so the wizard can be shown outside a write action; the actual edits run in
        // generate's own write command.
        return false;
    }
}
