/*
 * Turns PSI tree callbacks into project-level notifications: an anonymous PsiTreeChangeAdapter
 * sorts each callback into a directory change or a file change and hands a publish task to
 * sendChangeEvent, which defers it. Two timestamp maps inside the adapter keep state across
 * callbacks: one holds files with added children until the deferred flush runs, the other
 * throttles the per-file modified notification. optimizeChangesMap prunes both maps of entries
 * older than DELAY_MILLIS.
 */
package com.telsaria.studio.backend.psi;

import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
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

/**
 * Listens to PSI tree changes between projectOpened and projectClosed and republishes them on
 * ProjectChangeListener.TOPIC, and a file's changed children on PSI_TREE_CHANGE_TOPIC (at most one per
 * file per DELAY_MILLIS). Every publish goes through sendChangeEvent.
 */
public class PsiWatchEngine implements ProjectComponent {
    /**
     * Window in milliseconds used both to throttle PSI_TREE_CHANGE_TOPIC and to prune the
     * timestamp maps.
     */
    private static final int DELAY_MILLIS = 500;
    MessageBus messageBus;
    private final Project project;
    /**
     * Registered in projectOpened and removed in projectClosed; the same instance is passed to
     * both, so removal finds it.
     */
    private final PsiTreeChangeListener psiChangeListener = new PsiTreeChangeAdapter() {
        // Files with added children, stamped with the time of the add; filled by childAdded and
        // emptied by flushEvents.
        private final Map<VirtualFile, Long> events = new ConcurrentHashMap<>();

        // Prefers the event's child over its element: a file yields its containing directory, a
        // directory yields itself, and anything else yields null, which publishDirectoryChanged
        // then publishes as is.
        private PsiDirectory getParentDirectory(@NotNull PsiTreeChangeEvent e) {
            PsiElement element = e.getChild() != null ? e.getChild() : e.getElement();
            if (element instanceof PsiFile) {
                return ((PsiFile) element).getParent();
            } else if (element instanceof PsiDirectory) {
                return (PsiDirectory) element;
            }
            return null;
        }

        private void publishDirectoryChanged(@NotNull PsiTreeChangeEvent e) {
            PsiDirectory directory = getParentDirectory(e);
            sendChangeEvent(() -> messageBus.
                    syncPublisher(ProjectChangeListener.TOPIC).
                    directoryStructureChanged(project, directory));
        }

        private void publishFileChanged(@NotNull PsiTreeChangeEvent e) {
            PsiFile psiFile = e.getFile();
            VirtualFile file = psiFile != null ? psiFile.getVirtualFile() : null;
            // Events with no backing virtual file publish nothing.
            if (file == null) {
                return;
            }
            sendChangeEvent(() -> messageBus.
                    syncPublisher(ProjectChangeListener.TOPIC).
                    filePsiStructureChanged(project, file));
        }

        // publishes the files changed within the last DELAY_MILLIS
        private void flushEvents() {
            if (events.isEmpty()) {
                return;
            }
            optimizeChangesMap(events);

            for (VirtualFile file : events.keySet()) {
                messageBus.
                        syncPublisher(ProjectChangeListener.TOPIC).
                        filePsiStructureChanged(project, file);
            }

            events.clear();
        }

        @Override
        public void propertyChanged(@NotNull PsiTreeChangeEvent e) {
            // Only file-type and file-name property changes count as directory structure changes;
            // other properties are ignored.
            if (PsiTreeChangeEvent.PROP_FILE_TYPES.equals(e.getPropertyName())
                    || PsiTreeChangeEvent.PROP_FILE_NAME.equals(e.getPropertyName())) {
                publishDirectoryChanged(e);
            }
        }

        @Override
        public void childAdded(@NotNull PsiTreeChangeEvent e) {
            PsiFile psiFile = e.getFile();
            VirtualFile file = psiFile != null ? psiFile.getVirtualFile() : null;
            if (file == null) {
                return;
            }
            // Every add schedules a flush, but the first flush to run publishes all pending files
            // and clears the map, so later flushes from the same burst find it empty and return.
            events.put(file, System.currentTimeMillis());
            sendChangeEvent(this::flushEvents);
        }

        @Override
        public void childRemoved(@NotNull PsiTreeChangeEvent e) {
            publishFileChanged(e);
        }

        @Override
        public void childReplaced(@NotNull PsiTreeChangeEvent e) {
            publishFileChanged(e);
        }

        @Override
        public void childMoved(@NotNull PsiTreeChangeEvent e) {
            publishDirectoryChanged(e);
        }

        /* Current map of the previous changes */
        private Map<VirtualFile, Long> fileChanges = new ConcurrentHashMap<>();

        @Override
        public void childrenChanged(@NotNull PsiTreeChangeEvent e) {
            // The ProjectChangeListener notification goes out on every call; only the
            // PSI_TREE_CHANGE_TOPIC notification below is throttled.
            publishFileChanged(e);

            PsiFile psiFile = e.getFile();
            if ((psiFile != null) && (psiFile.getVirtualFile() != null)) {
                final VirtualFile psiVFile = psiFile.getVirtualFile();

                // In-memory light files get no modified notification.
                if(psiVFile instanceof LightVirtualFileBase) {
                    return;
                }

                Long time = fileChanges.get(psiVFile);
                long timeStamp = System.currentTimeMillis();
                // A file never seen or already pruned gets Long.MAX_VALUE, so it always passes the
                // check. Example: after a send at 1000 ms, a change at 1300 (diff 300) is dropped,
                // and one at 1600 (diff 600) is sent and restamps the entry.
                long diff = time == null ? Long.MAX_VALUE : timeStamp - time;

                if (diff > DELAY_MILLIS) {
                    sendChangeEvent(() -> messageBus.syncPublisher(PsiTreeAnyChangeEvent.PSI_TREE_CHANGE_TOPIC)
                            .modified(psiVFile));

                    fileChanges.put(psiVFile, timeStamp);

                }
                optimizeChangesMap(fileChanges);
            }
        }
    };

    /**
     * Removes every entry with a null stamp or one older than DELAY_MILLIS. It removes while
     * iterating the key set, which the ConcurrentHashMaps passed in allow.
     */
    final void optimizeChangesMap(Map<VirtualFile, Long> changesMap) {
        final long currentTimestamp = System.currentTimeMillis();
        for(VirtualFile file : changesMap.keySet()) {
            final Long eventTimestamp = changesMap.get(file);
            if (eventTimestamp == null || (currentTimestamp - eventTimestamp) > DELAY_MILLIS) {
                changesMap.remove(file);
            }
        }
    }

    /**
     * All publishes pass through here and are deferred with invokeLaterIfProjectAlive instead of
     * running inside the PSI callback.
     */
    final void sendChangeEvent(final Runnable task) {
        AppUIUtil.invokeLaterIfProjectAlive(project, task);
    }

    public PsiWatchEngine(Project project) {
        this.project = project;
        this.messageBus = project.getMessageBus();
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
