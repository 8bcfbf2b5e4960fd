/*
 * Republishes PSI tree changes in the project on PSI_TREE_CHANGE_TOPIC, throttled per file. The
 * listener is registered in projectOpened and removed in projectClosed. For each childrenChanged
 * event on a non-light file, an event is published only if the last publish for that file was more
 * than DELAY_MILLIS ago. The publish itself is deferred through invokeLaterIfProjectAlive. The
 * listener keeps a map from each file to its last publish time, and optimizeChangesMap prunes that
 * map after every event.
 */
package com.telsaria.studio.backend.psi;

import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiTreeChangeAdapter;
import com.intellij.psi.PsiTreeChangeEvent;
import com.intellij.psi.PsiTreeChangeListener;
import com.intellij.testFramework.LightVirtualFileBase;
import com.intellij.ui.AppUIUtil;
import com.intellij.util.messages.MessageBus;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

public class PsiWatchEngine implements ProjectComponent {
    private static final int DELAY_MILLIS = 500;

    MessageBus messageBus;
    private final Project project;

    /**
     * Removing entries inside the keySet loop works here because the only caller passes a
     * ConcurrentHashMap, whose iterators tolerate concurrent removal. A null time also drops the
     * entry.
     */
    final void optimizeChangesMap(Map<VirtualFile, Long> changesMap) {
        /* Drops entries older than DELAY_MILLIS */
        long optimizeTime = System.currentTimeMillis();
        for (VirtualFile changedFile : changesMap.keySet()) {
            Long time = changesMap.get(changedFile);
            if((time == null) || (optimizeTime - time > DELAY_MILLIS))
                changesMap.remove(changedFile);
        }
    }

    final void sendChangeEvent(Runnable publisher) {
        // The publisher runs later on the UI thread, and it runs only if the project has not been
        // disposed by then.
        AppUIUtil.invokeLaterIfProjectAlive(project, publisher);
    }

    private final PsiTreeChangeListener psiChangeListener = new PsiTreeChangeAdapter() {
        /* Current map of the previous changes */
        private Map<VirtualFile, Long> fileChanges = new ConcurrentHashMap<>();

        @Override
        public void childrenChanged(@NotNull PsiTreeChangeEvent event) {
            PsiFile psiFile = event.getFile();
            if ((psiFile != null) && (psiFile.getVirtualFile() != null)) {
                final VirtualFile psiVFile = psiFile.getVirtualFile();

                // Changes to in-memory light files are ignored.
                if(psiVFile instanceof LightVirtualFileBase) {
                    return;
                }

                Long time = fileChanges.get(psiVFile);
                long timeStamp = System.currentTimeMillis();
                // A file with no recorded time gets Long.MAX_VALUE and always publishes. Example:
                // with a last publish at 1000, a change at 1300 gives a diff of 300 and is
                // suppressed, and the timestamp stays 1000. A change at 1501 gives 501, which
                // publishes and records 1501.
                long diff = time == null ? Long.MAX_VALUE : timeStamp - time;

                if (diff > DELAY_MILLIS) {
                    // syncPublisher calls the subscribers directly when the deferred runnable
                    // runs.
                    sendChangeEvent(() -> messageBus.syncPublisher(PsiTreeAnyChangeEvent.PSI_TREE_CHANGE_TOPIC)
                            .modified(psiVFile));

                    fileChanges.put(psiVFile, timeStamp);

                }
                // Pruning keeps only files published within the last DELAY_MILLIS. A dropped file
                // counts as unseen, which gives the same result as the diff test.
                optimizeChangesMap(fileChanges);

            }
        }
    };

    public PsiWatchEngine(Project project, MessageBus bus) {
        this.project = project;
        messageBus = bus;
    }

    @Override
    public void projectOpened() {
        PsiManager.getInstance(project).addPsiTreeChangeListener(psiChangeListener);
    }

    @Override
    public void projectClosed() {
        PsiManager.getInstance(project).removePsiTreeChangeListener(psiChangeListener);
    }
}
