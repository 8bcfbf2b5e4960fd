/*
 * Generates event handler methods into a screen controller. invoke gathers candidate HandlerInfo
 * entries from every generator applicable to the controller, lets the user choose in a wizard, and
 * passes the choice to generate. generate places the caret and preprocesses column generator
 * install points against their table tags in the screen's XML descriptor. It then has each info's
 * generator add text to one shared live template and starts that template inside a single write
 * command. startInWriteAction returns false, so the modal wizard runs outside a write action and
 * writing happens only in that later command.
 */
package com.telsaria.studio.intellij.action.handler;

import com.telsaria.studio.host.HostFileDocuments;
import com.telsaria.studio.intellij.action.insight.LiveTemplatePositionUtils;
import com.telsaria.studio.intellij.generator.ui.HandlerInfo;
import com.telsaria.studio.intellij.generator.ui.InjectableObject;
import com.telsaria.studio.intellij.generator.ui.InstallPoint;
import com.telsaria.studio.intellij.generator.ui.InstallPointPreprocessor;
import com.telsaria.studio.intellij.generator.ui.InstallPointsScanner;
import com.telsaria.studio.intellij.metadata.screen.WindowDescriptorService;
import com.telsaria.studio.intellij.ui.codegeneration.HandlerGenerationWizard;
import com.telsaria.studio.intellij.util.WindowDescriptorElementSearch;
import com.intellij.codeInsight.generation.OverrideImplementUtil;
import com.intellij.codeInsight.template.Template;
import com.intellij.codeInsight.template.TemplateManager;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiModifier;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;

import java.util.ArrayList;
import java.util.List;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

class JavaGenerateHandlerActionHandler implements GenerateHandlerActionHandler {

    @Override
    public boolean startInWriteAction() {
        return false;
    }

    @Override
    public void invoke(@NotNull Project project, @NotNull Editor editor, @NotNull PsiFile file) {
        // Stops when requestWriting refuses, so nothing is scanned or shown for a document that
        // may not be edited.
        if (!HostFileDocuments.requestWriting(editor.getDocument(), project)) return;

        // The class at the caret is the target; null and interfaces end the action silently.
        PsiClass controllerClass = OverrideImplementUtil.getContextClass(project, editor, file, false);
        if (controllerClass == null || controllerClass.isInterface()) return;

        // Committing makes the PSI reflect unsaved typing before the generators scan the class.
        PsiDocumentManager.getInstance(project).commitDocument(editor.getDocument());

        List<HandlerInfo> infos = new ArrayList<>();
        // Results of all available generators are concatenated in generator order into one list
        // for the wizard.
        for (HandlerGenerator generator : HandlerGenerator.getAvailableGenerators(controllerClass)) {
            infos.addAll(generator.scan(controllerClass));
        }

        HandlerGenerationWizard wizard = new HandlerGenerationWizard(project, infos, controllerClass);
        // showAndGet is true only when the user confirms. The template name is null and lastMember
        // is false, so the caret goes to the optimal position rather than after the last member.
        if (wizard.showAndGet()) {
            generate(project, editor, controllerClass, wizard.getHandlerInfos(), null, wizard.isUseProtectedModifiers(), false);
        }
    }

    @Override
    public void generate(@NotNull Project project, @NotNull Editor editor, @NotNull PsiClass targetClass,
                         @NotNull List<? extends HandlerInfo> infos, String templateName, boolean usePropected,
                         boolean lastMember) {
        // The template is inserted at the caret, so the caret is positioned before anything else.
        moveToOptimalPosition(lastMember, editor, targetClass);

        //Preprocess column generator install points before generating handlers
        List<InstallPoint> columnInstallPoints = StreamEx.of(infos).select(InstallPoint.class)
                .filter(ip -> ip.getSubject().equals(InstallPointsScanner.COLUMN_GENERATOR))
                .toList();

        // Without a descriptor there are no table tags to resolve, so preprocessing is skipped and
        // handlers are still generated.
        if (columnInstallPoints.size() > 0) {
            WindowDescriptorElementSearch search = new WindowDescriptorElementSearch();
            WindowDescriptorService wdService = WindowDescriptorService.getInstance(project);
            XmlFile descriptor = wdService.findDescriptor(targetClass);

            if (descriptor != null) {
                for (InstallPoint ip : columnInstallPoints) {
                    // Each install point's component id is resolved as a component in the
                    // descriptor. For every table found, the preprocessor receives the whole
                    // column list, not just this point. Because it is handed the editor and the
                    // class, the caret is repositioned after each call.
                    XmlTag table = search.findReferencedElement(ip.getComponentId(), InjectableObject.Type.COMPONENT, descriptor);
                    if (table != null) {
                        InstallPointPreprocessor.getInstance(project)
                                .process(table, columnInstallPoints, targetClass, editor);
                        moveToOptimalPosition(lastMember, editor, targetClass);
                    }
                }
            }
        }

        // A single unnamed template collects the text of all selected handlers, so they are
        // inserted as one block.
        Template template = TemplateManager.getInstance(project).createTemplate("", "");

        for (HandlerInfo info : infos) {
            // Protected modifiers are used only when requested and the class is not final. A final
            // class has no subclasses that could use protected access.
            HandlerGenerator.getAcceptableGenerator(targetClass, info)
                    .contributeToTemplate(info, template, templateName, targetClass
                            , usePropected && !targetClass.hasModifierProperty(PsiModifier.FINAL));
        }

        // When no generator contributed text, no write command is started.
        if (StringUtil.isEmpty(template.getTemplateText())) {
            return;
        }

        // The inserted text is indented, fully qualified names are shortened to imports, and the
        // result is reformatted.
        template.setToIndent(true);
        template.setToShortenLongNames(true);
        template.setToReformat(true);


        final TemplateManager templateManager = TemplateManager.getInstance(project);
        WriteCommandAction.runWriteCommandAction(project, "Generate handler", null,
                () -> {
                    Document document = editor.getDocument();
                    PsiDocumentManager docManager = PsiDocumentManager.getInstance(project);
                    // Any pending PSI-driven changes, such as those from preprocessing, are
                    // flushed so the document is unblocked before the template edits it.
                    // Committing afterwards brings the PSI in line with the inserted text.
                    docManager.doPostponedOperationsAndUnblockDocument(document);
                    templateManager.startTemplate(editor, template);
                    docManager.commitDocument(document);
                });

    }

    /**
     * lastMember chooses between placing the caret after the last member and the utility's optimal
     * position.
     */
    private void moveToOptimalPosition(boolean lastMember, Editor editor, PsiClass targetClass) {
        if (lastMember) {
            LiveTemplatePositionUtils.moveToLastMember(editor, targetClass);
        } else {
            LiveTemplatePositionUtils.moveToOptimalPosition(editor, targetClass);
        }
    }
}
