/*
 * Watches PSI changes in one file and runs a given callback on the UI thread. Each child-change
 * event in that file queues an Update on a MergingUpdateQueue. All updates share one identity and
 * the queue waits 300 ms, so a burst of edits inside that window collapses into a single callback
 * run.
 */
package com.telsaria.studio.intellij.ui.enumeration;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiTreeChangeAdapter;
import com.intellij.psi.PsiTreeChangeEvent;
import com.intellij.util.ui.update.MergingUpdateQueue;
import com.intellij.util.ui.update.Update;

import org.jetbrains.annotations.NotNull;

public class EnumModelUpdater extends PsiTreeChangeAdapter implements Disposable {
    private final Project project;
    private final PsiFile file;
    final Runnable update;
    private final MergingUpdateQueue myQueue;

    public EnumModelUpdater(Project project, VirtualFile file, Runnable update) {
        this.project = project;
        this.file = PsiManager.getInstance(project).findFile(file);
        this.update = update;

        // The arguments are a 300 ms merge span, active from the start, no modality component,
        // this as parent disposable, no activation component, and execution on the event dispatch
        // thread.
        myQueue = new MergingUpdateQueue("EnumModelUpdateQueue",
                300, true, null, this, null, true);

        // Passing this as the parent disposable removes the listener when the updater is disposed.
        PsiManager.getInstance(project).addPsiTreeChangeListener(this, this);
        // Queues an initial run, so the callback fires once after construction even without edits.
        onChange();
    }

    @Override
    public void childAdded(@NotNull PsiTreeChangeEvent event) {
        // Events from other files are ignored. The comparison is against the PSI file found at
        // construction.
        if (file.isEquivalentTo(event.getFile()))
            onChange();
    }

    @Override
    public void childRemoved(@NotNull PsiTreeChangeEvent event) {
        if (file.isEquivalentTo(event.getFile()))
            onChange();
    }

    @Override
    public void childReplaced(@NotNull PsiTreeChangeEvent event) {
        if (file.isEquivalentTo(event.getFile()))
            onChange();
    }

    @Override
    public void childMoved(@NotNull PsiTreeChangeEvent event) {
        if (file.isEquivalentTo(event.getFile()))
            onChange();
    }

    @Override
    public void childrenChanged(@NotNull PsiTreeChangeEvent event) {
        if (file.isEquivalentTo(event.getFile()))
            onChange();
    }

    /**
     * Property events are ignored; only child changes queue an update.
     */
    @Override
    public void propertyChanged(@NotNull PsiTreeChangeEvent event) {

    }

    private void onChange() {
        myQueue.queue(new MyUpdate());
    }

    @Override
    public void dispose() {

    }

    /**
     * Every MyUpdate carries the same identity object, so the queue merges them and keeps only one
     * pending.
     */
    class MyUpdate extends Update {
        MyUpdate() {
            super("enum.update");
        }

        @Override
        public void run() {
            update.run();
        }
    }
}
