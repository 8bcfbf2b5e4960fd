package com.telsaria.studio.intellij;

import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.telsaria.studio.host.HostDisposer;
import com.intellij.openapi.util.ThrowableComputable;
import com.intellij.util.ArrayUtil;
import com.intellij.util.concurrency.AppExecutorUtil;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Project service that runs work outside dumb mode and delays editor-tab actions until indexing
 * ends.
 */
public class CubaDumbService {
    private final DumbService dumbService;
    private final Project project;
    private final Application application;

    /**
     * Weak set, so a pending selection never keeps a closed editor reachable.
     */
    private final Set<FileEditor> scheduledToSelect = Collections.newSetFromMap(ContainerUtil.createWeakMap());

    public CubaDumbService(Project project) {
        this.project = project;
        dumbService = DumbService.getInstance(project);
        application = ApplicationManager.getApplication();
    }

    public static CubaDumbService getInstance(Project project) {
        return ServiceManager.getService(project, CubaDumbService.class);
    }

    /**
     * If the caller already holds read access, compute runs at once with no smart-mode wait or
     * guarantee.
     */
    public <E, T extends Throwable> E smartRead(ThrowableComputable<E, T> compute) throws T {
        if (application.isReadAccessAllowed()) {
            return compute.compute();
        }

        AtomicReference<E> ref = new AtomicReference<>();
        // Dumb mode can start again between the wait and taking the read lock, so isDumb is
        // checked again inside the read action and the loop retries.
        do {
            dumbService.waitForSmartMode();
        } while (!ReadAction.compute(() -> {
            // A disposed project ends the loop with cancellation instead of waiting forever.
            if (project.isDisposed()) {
                throw new ProcessCanceledException();
            }
            if (dumbService.isDumb()) {
                return false;
            }
            ref.set(compute.compute());
            return true;
        }));
        return ref.get();
    }

    /**
     * Dispatch thread only. Repeated calls for one editor before smart mode collapse into a single
     * pending task; runnable runs only if the editor is undisposed and still selected.
     */
    public static void selectEditorTabWhenSmart(Project project, FileEditor editor, Runnable runnable) {
        // 1.4.32's Application has no assertIsDispatchThread; the write thread is the event thread.
        ApplicationManager.getApplication().assertIsWriteThread();
        CubaDumbService instance = getInstance(project);
        if (instance.scheduledToSelect.contains(editor)) return;
        instance.scheduledToSelect.add(editor);

        // 1.4.32's DumbService has no runWhenSmart: while indexing, a pooled thread waits for smart
        // mode and hands the task back to the event thread; otherwise it runs at once.
        Runnable whenSmart = () -> {
            // Removed before the checks, so a later call can schedule again even when this run is
            // skipped.
            instance.scheduledToSelect.remove(editor);
            if (HostDisposer.isDisposed(editor)) {
                return;
            }

            if (ArrayUtil.contains(editor, FileEditorManager.getInstance(project).getSelectedEditors())) {
                runnable.run();
            }
        };
        runWhenSmart(project, whenSmart);
    }

    /**
     * 1.4.32's DumbService has no runWhenSmart: while indexing, smartInvokeLater runs it once smart;
     * otherwise it runs at once.
     */
    public static void runWhenSmart(Project project, Runnable runnable) {
        if (DumbService.isDumb(project)) {
            smartInvokeLater(project, runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * 1.4.32's DumbService has no smartInvokeLater: a pooled thread waits for smart mode and hands the
     * runnable to the event thread.
     */
    public static void smartInvokeLater(Project project, Runnable runnable) {
        AppExecutorUtil.getAppExecutorService().execute(() -> {
            DumbService.getInstance(project).waitForSmartMode();
            ApplicationManager.getApplication().invokeLater(runnable);
        });
    }
}
