/*
 * Records a local-history snapshot of one project once at init and again on every TitleHolder
 * event from the event hub, in each case only while the project settings have local history
 * enabled. Commits run on a single named background thread, so they happen one at a time in
 * submission order and never on the posting thread. Commit failures are logged and reposted to the
 * hub as a LogMessage.
 */
package com.telsaria.studio.backend.history;

import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.telsaria.studio.backend.EventHub;
import com.telsaria.studio.backend.settings.ProjectSettings;
import com.telsaria.studio.common.events.TitleHolder;
import com.telsaria.studio.common.events.LogMessage;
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

    private final Logger logger = LoggerFactory.getLogger(GitLocalHistory.class);
    private final Project project;
    private EventHub eventBus;
    private final GitLocalHistory historyManager;
    private final ExecutorService executor;

    public LocalHistoryWatcher(Project project, EventHub eventBus, GitLocalHistory historyManager) {
        this.project = project;
        this.eventBus = eventBus;
        this.historyManager = historyManager;
        // With one worker thread, snapshots from this watcher never run at the same time against
        // the same index.
        this.executor = Executors.newSingleThreadExecutor(new ThreadFactoryBuilder()
                .setNameFormat("LocalHistoryWatcherExecutor")
                .build());
        // Registration happens in the constructor, so events can arrive before init runs.
        eventBus.register(this);
    }

    @PostConstruct
    public void init() {
        if (ProjectSettings.isLocalHistoryEnabled(project)) {
            saveRevisionAsync("Open project: " + new Date());
        }
    }

    @PreDestroy
    public void destroy() {
        // shutdownNow interrupts a commit that is in progress and drops any queued snapshots.
        executor.shutdownNow();
    }


    @Subscribe
    public void onProjectChanged(TitleHolder event) {
        // The setting is checked on every event, so turning local history on or off takes effect
        // without re-registering.
        if (ProjectSettings.isLocalHistoryEnabled(project)) {
            saveRevisionAsync(event.getTitle());
        }
    }


    private void saveRevisionAsync(String msg) {
        executor.submit(() -> {
            try {
                // Passing false for revert means an event with no file changes produces no commit.
                historyManager.commitAll(project, msg, false);
            } catch (IOException | GitAPIException e) {
                String errorMessage = "Impossible to save revision in local history.";
                logger.error(errorMessage, e);
                eventBus.post(new LogMessage(errorMessage, e.getMessage()));
            }
        });
    }

}
