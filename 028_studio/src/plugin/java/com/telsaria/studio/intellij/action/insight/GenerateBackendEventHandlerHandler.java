/*
 * Generates event handler methods in the Java class open in the editor, after the user picks
 * events in SubscribeToEventWizard. invoke shows the wizard later on the event thread. On
 * confirmation, generate positions the caret and starts a live template inside a write command.
 * buildTemplate emits one method per active event type. Entity listener models get a
 * TransactionalEventListener with the chosen phase and an EntityChangedEvent argument typed by the
 * entity; other models get a plain EventListener that takes the event class. Method names combine
 * the entity and event names and are made unique against the class's existing methods.
 */
package com.telsaria.studio.intellij.action.insight;

import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.intellij.action.creation.entitylistener.EntityListenerModel;
import com.telsaria.studio.intellij.action.creation.eventListener.EventListenerModel;
import com.telsaria.studio.intellij.action.creation.eventListener.SubscribeToEventWizard;
import com.intellij.codeInsight.CodeInsightActionHandler;
import com.intellij.codeInsight.template.Template;
import com.intellij.codeInsight.template.TemplateManager;
import com.intellij.codeInsight.template.impl.TextExpression;
import com.intellij.codeInsight.template.impl.VariableNode;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtil;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaFile;

import org.apache.commons.lang.WordUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class GenerateBackendEventHandlerHandler implements CodeInsightActionHandler {

    @Override
    public void invoke(@NotNull Project project, @NotNull Editor editor, @NotNull PsiFile file) {
        // Only the first class of a Java file is used; for any other file type the wizard receives
        // null.
        PsiClass aClass = file instanceof PsiJavaFile ? ((PsiJavaFile) file).getClasses()[0] : null;
        final Module module = ModuleUtil.findModuleForFile(file);
        SubscribeToEventWizard wizard = new SubscribeToEventWizard(project, aClass, CubaModule.fromModule(module));
        // The dialog is shown through invokeLater, so generation happens after invoke has
        // returned.
        ApplicationManager.getApplication().invokeLater(() -> {
            if (wizard.showAndGet()) {
                generate(project, editor, aClass, wizard.getModel(), false);
            }
        });
    }

    public void generate(@NotNull Project project, @NotNull Editor editor, PsiClass aClass, EventListenerModel model, boolean toCopyJavaDoc) {
        // The flag only chooses where the caret goes before the template starts: after the last
        // member, or where moveToOptimalPosition places it.
        if (toCopyJavaDoc) {
            LiveTemplatePositionUtils.moveToLastMember(editor, aClass);
        } else {
            LiveTemplatePositionUtils.moveToOptimalPosition(editor, aClass);
        }

        final TemplateManager manager = TemplateManager.getInstance(project);

        Runnable command = () -> manager.startTemplate(editor, buildTemplate(project, aClass, model));

        WriteCommandAction.runWriteCommandAction(
                project, "Generate Event handler", null, command);
    }

    private Template buildTemplate(Project project, PsiClass aClass, EventListenerModel model) {
        // One empty ad-hoc template holds all generated methods, so the user edits them in a
        // single template session.
        Template template = TemplateManager.getInstance(project).createTemplate("", "");

        Boolean isEntityListener = model instanceof EntityListenerModel;

        for (EventListenerModel.EventListenerType type : model.getActiveEventTypes()) {

            // Example: type SavedEvent<T> loses its generic part and the Event suffix, giving
            // Saved. With entity app$Order, the non-word character becomes a dot, so the name is
            // onAppOrderSaved, or onAppOrderSaved1 if that is taken.
            String methodName = CodeGenerationUtils.getOrderedMethodName(aClass, getDefaultMethodName(
                    getEventNameInCamelcase(type.getName().replaceAll("<.*>", "")
                            .replaceAll("Event\\Z", "")
                            .replaceAll("ActionPerformed\\Z", "")),
                            isEntityListener ? ((EntityListenerModel) model).getEntity().getName() : ""));

            template.addTextSegment(
                    isEntityListener ? generateSubscriptionAnnotation((EntityListenerModel.Phase) type) : "@org.springframework.context.event.EventListener ");

            template.addTextSegment("public ");
            template.addTextSegment("void ");
            // methodName is an editable template variable seeded with the computed name, and the
            // end variable leaves the caret inside the method body.
            template.addVariable(new VariableNode("methodName", new TextExpression(methodName)), true);
            template.addTextSegment(String.format("(%s event) {\n", isEntityListener ? generateArgumentType((EntityListenerModel) model) : type.getFqn()));
            template.addEndVariable();
            template.addTextSegment("\n}");
        }

        // Shortening long names replaces the fully qualified annotation and type names with
        // imports, and reformatting tidies the inserted layout.
        template.setToIndent(true);
        template.setToShortenLongNames(true);
        template.setToReformat(true);

        return template;
    }

    private String getEventNameInCamelcase(String eventName) {
        // capitalizeFully lowercases all but the first letter of each space-separated word before
        // the spaces are removed, so Saved stays Saved.
        return WordUtils.capitalizeFully(eventName).replace(" ", "");
    }

    private String generateArgumentType(EntityListenerModel model) {
        StringBuilder rc = new StringBuilder();
        rc.append("com.telsaria.cuba.core.app.events.EntityChangedEvent");
        // The argument type is EntityChangedEvent parameterised by the entity's qualified class
        // name and UUID.
        rc.append("<").append(model.getEntity().getFqn()).append(", java.util.UUID>");
        return rc.toString();
    }

    @NotNull
    private String getDefaultMethodName(String eventName, String entityName) {
        // Runs of non-word characters in the entity name become dots, so that pathToUpperCamelCase
        // capitalises each part; an empty or null entity name adds nothing.
        String methodNameStart = CodeGenerationUtils.pathToUpperCamelCase(StringUtils.defaultString(entityName).replaceAll("[^\\w]+", "."));
        return "on" + methodNameStart + eventName;
    }

    @NotNull
    private String generateSubscriptionAnnotation(EntityListenerModel.Phase phase) {
        StringBuilder sb = new StringBuilder();

        sb.append("@org.springframework.transaction.event.TransactionalEventListener");
        sb.append("(");
        sb.append("phase = org.springframework.transaction.event.TransactionPhase." + phase.name());
        sb.append(")");
        sb.append("\n");

        return sb.toString();
    }
}
