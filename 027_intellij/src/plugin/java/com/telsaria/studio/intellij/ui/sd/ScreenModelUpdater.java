/*
 * Turns PSI edits to one screen descriptor into a single deferred refresh through the supplied
 * UpdateModelAction. Tree changes on that file pass through onChange, which replaces any pending
 * update with a new non-forced one. A failed commit of the screen write command for this file
 * skips the queue and forces an immediate refresh instead. The queue, the PSI listener and the
 * message bus connection all use this object as their parent disposable.
 */
package com.telsaria.studio.intellij.ui.sd;

import com.telsaria.studio.backend.FailedCommitListener;
import com.telsaria.studio.backend.util.CubaConstants;
import com.telsaria.studio.host.CurrentCommand;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiTreeChangeAdapter;
import com.intellij.psi.PsiTreeChangeEvent;
import com.intellij.util.ui.update.MergingUpdateQueue;
import com.intellij.util.ui.update.Update;

import org.jetbrains.annotations.NotNull;

public class ScreenModelUpdater extends PsiTreeChangeAdapter implements Disposable {

    private final PsiFile file;
    final UpdateModelAction update;
    private final MergingUpdateQueue myQueue;
    private Project project;

    public ScreenModelUpdater(Project project, VirtualFile file, UpdateModelAction update) {
        this.project = project;

        this.file = PsiManager.getInstance(project).findFile(file);
        this.update = update;
        // Updates merge over 500 ms and run on the event dispatch thread.
        myQueue = new MergingUpdateQueue("ScreenModelUpdateQueue", 500, true, null, this, null, true);
        PsiManager.getInstance(project).addPsiTreeChangeListener(this,  this);
        project.getMessageBus().connect(this).subscribe(FailedCommitListener.TOPIC, (command, files) -> {
            // Here file is the constructor's VirtualFile parameter, not the PSI field.
            if (command.equals("Screen write command action") && files.contains(file)) {
                // Cancelling first keeps a queued non-forced update from running after the forced
                // one.
                myQueue.cancelAllUpdates();
                update.update(true);
            }
        });
    }

    @Override
    public void dispose() {
    }

    @Override
    public void childrenChanged(@NotNull PsiTreeChangeEvent event) {
        // Events for other files are ignored.
        if (file.isEquivalentTo(event.getFile())) onChange();
    }

    private void onChange() {
        if (DumbService.isDumb(project) || !CubaConstants.isCubaProject(project)) return;
        if (!update.isNeedToChange()) return;

        Object commandGroupId = CurrentCommand.groupId();

        //ignore our write command
        if ( "Screen write command action".equals(commandGroupId) ) return;
        // Cancel then queue, so in a burst of edits only the last one's update runs, 500 ms after
        // it.
        myQueue.cancelAllUpdates();
        myQueue.queue(new MyUpdate(false));
    }

    class MyUpdate extends Update {
        private boolean force;

        MyUpdate(boolean b) {
            super("screen.update");
            force = b;
        }

        public void run() {
            update.update(force);
        }
    }

    public interface UpdateModelAction {
        void update(boolean force);
        boolean isNeedToChange();
    }
}
