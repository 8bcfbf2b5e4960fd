/*
 * Records local-history snapshots for one project when it opens and whenever a NameBox event
 * arrives on the project event bus, but only while the project's remember-local-changes setting is
 * on. Each snapshot is passed to LocalHistoryService.commitChanges on a single background thread,
 * so commits run one at a time and off the caller's thread. The constructor registers the watcher
 * on the bus, and onClose unregisters it and stops the executor.
 */
package com.telsaria.studio.backend.history;

import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.telsaria.studio.backend.ProjectEventBus;
import com.telsaria.studio.backend.settings.SettingsFlags;
import com.telsaria.studio.common.events.NameBox;
import com.telsaria.studio.common.events.Notice;
import com.telsaria.studio.common.model.Project;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.eclipse.jgit.api.errors.GitAPIException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalHistoryWatcher {

    private final Logger log = LoggerFactory.getLogger(LocalHistoryService.class);

    private final Project project;
    private ProjectEventBus eventBus;
    private final LocalHistoryService history;
    private final ExecutorService executor;

    public LocalHistoryWatcher(
            Project project,
            ProjectEventBus eventBus,
            LocalHistoryService history
    ) {
        this.project = project;
        this.eventBus = eventBus;
        this.history = history;
        // One named worker thread keeps queued commits in submission order and stops them from
        // competing for the history repository's index lock.
        this.executor = Executors.newSingleThreadExecutor(new ThreadFactoryBuilder()
                .setNameFormat("LocalHistoryWatcherExecutor")
                .build());
        eventBus.register(this);
    }

    @PostConstruct
    public void onOpen() {
        if (SettingsFlags.isRememberLocalChanges(project)) {
            saveRevision("Open project: " + new Date());
        }
    }

    @PreDestroy
    public void onClose() {
        eventBus.unregister(this);
        // shutdownNow interrupts a running commit and discards queued snapshots.
        executor.shutdownNow();
    }

    @Subscribe
    public void onCommitEvent(NameBox event) {
        if (SettingsFlags.isRememberLocalChanges(project)) {
            saveRevision(event.getName());
        }
    }

    /**
     * Uses force false, so a snapshot with no changes is skipped except when the history has no
     * commits yet. Failures are logged and posted as a Notice carrying the exception message,
     * since nothing waits on the submitted task.
     */
    private void saveRevision(String label) {
        executor.submit(() -> {
            try {
                history.commitChanges(project, label, false);
            } catch (IOException | GitAPIException ex) {
                String msg = "Impossible to save revision in local history.";
                log.error(msg, ex);
                eventBus.post(new Notice(msg, ex.getMessage()));
            }
        });
    }
}
