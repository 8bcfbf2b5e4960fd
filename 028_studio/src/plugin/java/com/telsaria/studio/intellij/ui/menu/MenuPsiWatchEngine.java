package com.telsaria.studio.intellij.ui.menu;

import com.telsaria.studio.backend.psi.PsiTreeAnyChangeEvent;
import com.telsaria.studio.host.CurrentCommand;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.ui.update.MergingUpdateQueue;
import com.intellij.util.ui.update.Update;

/**
 * Watches the PSI of a menu file and runs the listener when the file changes. Changes written under
 * the editor's own command group are ignored, so the editor's writes do not rebuild its model.
 */
public class MenuPsiWatchEngine implements Disposable {
    private final MergingUpdateQueue queue;

    public MenuPsiWatchEngine(Project project, VirtualFile menuFile, Disposable parentDisposable,
                              String groupId, Runnable updateListener) {
        Disposer.register(parentDisposable, this);
        // Changes within 300 ms merge into one update, run on the dispatch thread since the
        // listener rebuilds the editor's tree. The queue is disposed with this object.
        queue = new MergingUpdateQueue("MenuUpdateQueue", 300, true, null, this, null, true);
        // The connection ends when the editor is disposed.
        project.getMessageBus().connect(parentDisposable).subscribe(PsiTreeAnyChangeEvent.PSI_TREE_CHANGE_TOPIC,
                new PsiTreeAnyChangeEvent() {
                    @Override
                    public void modified(VirtualFile file) {
                        if (menuFile.equals(file) && !groupId.equals(CurrentCommand.groupId())) {
                            queue.queue(new Update("menu.update") {
                                @Override
                                public void run() {
                                    updateListener.run();
                                }
                            });
                        }
                    }
                });
    }

    @Override
    public void dispose() {
    }
}
