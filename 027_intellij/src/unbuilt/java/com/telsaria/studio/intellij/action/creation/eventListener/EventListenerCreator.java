/*
 * Generates an event listener source file from an IDE file template, using a model supplied by the
 * caller. createEventListener makes sure the work runs with write access, then doCreate resolves
 * the target package directory, fills the template with properties from the subclass hook, and
 * creates the file. The new file is then reindexed and has its imports optimized. Each subclass
 * only decides which properties the template receives; the model decides which template is used.
 */
package com.telsaria.studio.intellij.action.creation.eventListener;

import com.telsaria.studio.backend.events.ExceptionEvent;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.DirectoryUtil;
import com.intellij.codeInsight.actions.OptimizeImportsProcessor;
import com.intellij.ide.fileTemplates.FileTemplate;
import com.intellij.ide.fileTemplates.FileTemplateManager;
import com.intellij.ide.fileTemplates.FileTemplateUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import com.intellij.util.indexing.FileBasedIndex;

import java.util.Optional;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class EventListenerCreator<T extends EventListenerModel> {

    private static final String COMMAND_NAME = "Creating Event Listener";
    /**
     * Property key shared with subclasses so they can put the project namespace into the template
     * properties under one name.
     */
    protected static final String PROJECT_NAMESPACE = "PROJECT_NAMESPACE";

    protected final Project project;

    public EventListenerCreator(Project project) {
        this.project = project;
    }

    @Nullable
    public PsiFile createEventListener(@NotNull T listenerModel) {
        // If the caller already holds write access, a nested write command is not needed and
        // doCreate runs directly; otherwise the same work is wrapped in a write command named
        // COMMAND_NAME.
        return ApplicationManager.getApplication().isWriteAccessAllowed() ?
                doCreate(listenerModel) :
                WriteCommandAction.writeCommandAction(project).withName(COMMAND_NAME).compute(() -> doCreate(listenerModel));
    }

    @Nullable
    protected PsiFile doCreate(@NotNull T listenerModel) {
        // A model with no module set targets the CORE module.
        CubaModule module = Optional.ofNullable(listenerModel.getModule())
                .orElse(CubaModule.CORE);
        PsiDirectory packageDir = DirectoryUtil.findOrCreatePackageDirectory(project, module, listenerModel.getPackageFqn());

        // Without a package directory there is nowhere to create the file, so no template is
        // loaded and null is returned.
        if (packageDir == null)
            return null;

        FileTemplateManager fileTemplateManager = FileTemplateManager.getInstance(project);
        Properties defaultProperties = createTemplateProperties(listenerModel);
        FileTemplate template = fileTemplateManager.getJ2eeTemplate(listenerModel.getTemplate());

        try {
            // createFromTemplate returns the created element, and getContainingFile turns it into
            // its file so it can be reindexed and have its imports optimized before being
            // returned.
            PsiFile resultedElement = FileTemplateUtil.createFromTemplate(template, listenerModel.getClassName(),
                    defaultProperties, packageDir).getContainingFile();
            FileBasedIndex.getInstance().requestReindex(resultedElement.getVirtualFile());
            new OptimizeImportsProcessor(project, resultedElement).run();
            return resultedElement;
        } catch (Exception e) {
            new ExceptionEvent(this, e, true, false).post(project);
        }
        return null;
    }

    /**
     * Called before the template is loaded, so the properties cannot depend on the template.
     */
    @NotNull
    protected abstract Properties createTemplateProperties(@NotNull T listenerModel);
}
