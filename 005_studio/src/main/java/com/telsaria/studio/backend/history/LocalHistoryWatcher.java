/*
 * Records local-history snapshots for one project in the background. The constructor registers the
 * watcher on the event bus. `start` takes an "Open project" snapshot, and each `NewCommitEvent`
 * takes another with the event's message, both only while the project's remember-local-changes
 * setting is on. All commits run one at a time on a single-thread executor, so they never touch
 * the repository at the same moment. `stop` unregisters the watcher and shuts the executor down.
 */
package com.telsaria.studio.backend.history;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.settings.SettingsHelper;
import com.telsaria.studio.common.StudioExecutors;
import com.telsaria.studio.common.events.NewCommitEvent;
import com.telsaria.studio.common.events.NotificationEvent;
import com.telsaria.studio.common.model.Project;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.ExecutorService;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.eclipse.jgit.api.errors.GitAPIException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalHistoryWatcher {

    private final Logger log = LoggerFactory.getLogger(LocalHistoryFacade.class);

    private final Project project;
    private EventEngine eventEngine;
    private final LocalHistoryFacade localHistoryFacade;
    private final ExecutorService executor;

    public LocalHistoryWatcher(Project project, EventEngine eventEngine, LocalHistoryFacade localHistoryFacade) {
        this.project = project;
        this.eventEngine = eventEngine;
        this.localHistoryFacade = localHistoryFacade;
        this.executor = StudioExecutors.newSingleThreadExecutor("LocalHistoryWatcherExecutor");
        eventEngine.register(this);
    }


    @PostConstruct
    public void start() {
        if (SettingsHelper.isRememberLocalChanges(project)) {
            safeCommit("Open project: " + new Date());
        }
    }

    @PreDestroy
    public void stop() {
        eventEngine.unregister(this);
        // `shutdownNow` interrupts a commit in progress and drops queued ones.
        executor.shutdownNow();
    }

    @Subscribe
    public void onNewCommit(NewCommitEvent event) {
        if (SettingsHelper.isRememberLocalChanges(project)) {
            safeCommit(event.getCommitMessage());
        }
    }

    /**
     * Runs the commit without `force`, so a snapshot with nothing changed adds no commit. Git and
     * IO failures are logged and shown to the user as a notification instead of being thrown to
     * the caller.
     */
    private void safeCommit(String commitMsg) {
        executor.submit(() -> {
            try {
                localHistoryFacade.commit(project, commitMsg, false);
            } catch (IOException | GitAPIException e) {
                String errorMsg = "Impossible to save revision in local history.";
                log.error(errorMsg, e);
                eventEngine.post(new NotificationEvent(errorMsg, e.getMessage()));
            }
        });
    }
}
