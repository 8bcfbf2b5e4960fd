/*
 * Keeps a view's PSI and an editor presentation model in step in both directions. A bean property
 * change on the model is copied into the PSI view inside a write command tagged with a fixed group
 * id. PSI changes in the watched file go onto a merging queue; each queued update rebuilds a
 * ViewModel in a non-blocking read action and passes it to model.update on the UI thread. PSI
 * events raised by this object's own tagged commands are ignored, so its writes are not fed back
 * into the model.
 */
package com.telsaria.studio.intellij.ui.view.config;

import com.telsaria.studio.backend.model.ViewModel;
import com.telsaria.studio.backend.model.ViewPsi;
import com.telsaria.studio.intellij.ui.view.ViewEditorPresentationModel;
import com.telsaria.studio.host.CurrentCommand;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiTreeChangeAdapter;
import com.intellij.psi.PsiTreeChangeEvent;
import com.intellij.util.concurrency.AppExecutorUtil;
import com.intellij.util.ui.update.MergingUpdateQueue;
import com.intellij.util.ui.update.Update;

import org.jetbrains.annotations.NotNull;

public class ViewModelSynchronization extends PsiTreeChangeAdapter implements Disposable {
    /**
     * Tags the write commands issued here; onPsiChange compares the current command's group id
     * with it.
     */
    private static final String MY_COMMAND_GROUP = "com.telsaria.studio.intellij.ui.view.config.ViewModelSynchronization.updateView";
    final ViewEditorPresentationModel model;
    final ViewPsi view;
    private final PsiFile file;
    private final MergingUpdateQueue myQueue;
    private final CommandProcessor commandProcessor;
    // kotlin-compiler's Disposer has no isDisposed: the disposal is marked here instead.
    private boolean disposed;

    public ViewModelSynchronization(Project project, VirtualFile viewFile, ViewEditorPresentationModel model, ViewPsi view, Disposable parentDisposable) {
        // Because the PSI listener and the queue both name this as their parent, they are disposed
        // along with parentDisposable.
        Disposer.register(parentDisposable, this);
        this.model = model;
        this.view = view;

        file = PsiManager.getInstance(project).findFile(viewFile);
        // The queue merges over 300 ms and is active at once, with this as its parent. Every
        // ModelUpdate has the identity "view.update", so a burst of PSI events within the span
        // collapses into one rebuild.
        myQueue = new MergingUpdateQueue("ViewModelUpdateQueue", 300, true, null, this, null, false);
        commandProcessor = CommandProcessor.getInstance();
        PsiManager.getInstance(project).addPsiTreeChangeListener(this, this);

        model.addBeanPropertyChangeListener(event -> {
            // After disposal, model changes are no longer written to the PSI.
            if (disposed) return;
            WriteCommandAction.writeCommandAction(project)
                    .withGroupId(MY_COMMAND_GROUP)
                    .withName("Update view")
                    .run(() -> view.copyFrom(model.getBean().getView()));
        });
    }

    /**
     * This and the four callbacks below react only to events whose file is the watched one.
     */
    public void childAdded(@NotNull PsiTreeChangeEvent event) {
        if (file.isEquivalentTo(event.getFile())) {
            onPsiChange();
        }
    }

    public void childRemoved(@NotNull PsiTreeChangeEvent event) {
        if (file.isEquivalentTo(event.getFile())) {
            onPsiChange();
        }
    }

    public void childReplaced(@NotNull PsiTreeChangeEvent event) {
        if (file.isEquivalentTo(event.getFile())) {
            onPsiChange();
        }
    }

    public void childMoved(@NotNull PsiTreeChangeEvent event) {
        if (file.isEquivalentTo(event.getFile())) {
            onPsiChange();
        }
    }

    public void childrenChanged(@NotNull PsiTreeChangeEvent event) {
        if (file.isEquivalentTo(event.getFile())) {
            onPsiChange();
        }
    }

    private void onPsiChange() {
        // Skips events caused by the write command issued from the bean listener.
        if (!MY_COMMAND_GROUP.equals(CurrentCommand.groupId())) {
            myQueue.queue(new ModelUpdate(this));
        }
    }

    public void release() {
        // Runs dispose, which marks the flag, and also disposes the queue and PSI listener
        // registered under this.
        Disposer.dispose(this);
    }

    @Override
    public void dispose() {
        disposed = true;
    }

    static class ModelUpdate extends Update {
        final ViewModelSynchronization owner;

        ModelUpdate(ViewModelSynchronization owner) {
            super("view.update");
            this.owner = owner;
        }

        @Override
        public void run() {
            // The ViewModel is built from the PSI view off the UI thread. model.update then
            // receives it on the UI thread in a non-modal state.
            ReadAction.nonBlocking(() -> new ViewModel(owner.view))
                    .finishOnUiThread(ModalityState.NON_MODAL, owner.model::update)
                    .submit(AppExecutorUtil.getAppExecutorService());
        }
    }
}
