/*
 * Generates a listener source file from an IDE file template and returns it, or null on failure.
 * createEventListener runs doCreate directly when write access is already held, and otherwise
 * inside a named write command so the file changes are permitted. doCreate finds or creates the
 * package directory in the model's module, defaulting to core, and fills the template with
 * properties that each subclass builds in createTemplateProperties. It then reindexes the new file
 * and optimizes its imports.
 */
package com.telsaria.studio.intellij.action.creation.eventListener;

import com.telsaria.studio.backend.ed.EntityParser;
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
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.indexing.FileBasedIndex;

import java.util.Optional;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class EventListenerCreator<T extends EventListenerModel> {

    protected static final String PROJECT_NAMESPACE = "PROJECT_NAMESPACE";
    private static final String COMMAND_NAME = "Creating Event Listener";

    protected final Project project;
    protected final EntityParser entityParser;

    public EventListenerCreator(Project project, EntityParser entityParser) {
        this.project = project;
        this.entityParser = entityParser;
    }

    @Nullable
    public PsiFile createEventListener(@NotNull T listenerModel) {
        // Checking write access first avoids opening a second write command inside one already
        // running; both branches return doCreate's result unchanged.
        return ApplicationManager.getApplication().isWriteAccessAllowed()
                ? doCreate(listenerModel)
                : WriteCommandAction.writeCommandAction(project).withName(COMMAND_NAME)
                .compute(() -> doCreate(listenerModel));
    }

    @Nullable
    protected PsiFile doCreate(@NotNull T listenerModel) {
        CubaModule cubaModule = Optional.ofNullable(listenerModel.getModule())
                .orElse(CubaModule.CORE);
        PsiDirectory targetDirectory = DirectoryUtil.findOrCreatePackageDirectory(
                project, cubaModule, listenerModel.getPackageFqn());
        // No directory could be found or made for the package, so no file is created and the
        // caller gets null.
        if (targetDirectory == null) {
            return null;
        }

        final FileTemplateManager manager = FileTemplateManager.getInstance(project);
        final Properties properties = createTemplateProperties(listenerModel);
        // The template is looked up by the name the model carries, among the J2EE templates of the
        // project.
        final FileTemplate template = manager.getJ2eeTemplate(listenerModel.getTemplate());
        try {
            PsiElement psiClass = FileTemplateUtil.createFromTemplate(
                    template, listenerModel.getClassName(), properties, targetDirectory);
            PsiFile containingFile = psiClass.getContainingFile();
            VirtualFile virtualFile = containingFile.getVirtualFile();
            // Reindexing lets index-based lookups see the new file at once, before imports are
            // optimized on it.
            FileBasedIndex.getInstance().requestReindex(virtualFile);

            new OptimizeImportsProcessor(project, containingFile).run();

            return containingFile;
        } catch (final Exception ex) {
            // Any failure while creating from the template or processing the file is posted to the
            // project as an ExceptionEvent and turned into a null result, the same as a missing
            // directory.
            new ExceptionEvent(this, ex, true, false).post(project);
            return null;
        }
    }

    /**
     * Supplies the variables substituted into the template; the protected PROJECT_NAMESPACE
     * constant is available to subclasses as a property key.
     */
    @NotNull
    protected abstract Properties createTemplateProperties(@NotNull T listenerModel);
}
