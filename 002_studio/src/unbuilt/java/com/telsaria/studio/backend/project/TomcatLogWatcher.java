/*
 * Keeps a name-to-file map of the project's Tomcat log directory and pushes the tail of one
 * selected log, or its path if missing, to a listener. The constructor registers on the event bus
 * and does a first scan; startPolling schedules ScheduledRefreshTask every two seconds on a daemon
 * timer and stopPolling undoes both. The file map, selected name and listener are shared, and the
 * shown code changes them inside executor.withLock; every scan ends by pushing the selected log
 * again, so the listener is refreshed on each scan and each ProjectRefreshEvent.
 */
package com.telsaria.studio.backend.project;

import com.google.common.base.Predicate;
import com.telsaria.studio.backend.AppLock;
import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.common.LogFileReader;
import com.telsaria.studio.common.StudioUtils;
import com.telsaria.studio.common.event.ProjectRefreshEvent;
import com.telsaria.studio.common.model.Project;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TomcatLogWatcher {

    private static final int POLL_INTERVAL_MS = 2000;
    /**
     * The tail read is capped at 50 KiB (51,200 bytes).
     */
    private static final long MAX_READ_BYTES = 50 * 1024;

    private static final String STUDIO_LOG_FILE = "studio.log";

    private EventBus eventBus;
    private Project project;
    AppLock executor;
    private Timer pollTimer;

    /**
     * Replaced whole on each successful listing, so deleted files vanish; when the folder is
     * missing or cannot be listed, the previous map is kept.
     */
    private Map<String, File> logFiles = new HashMap<>();

    private String selectedLogName;
    private VersionListener logView;

    private Logger logger = LoggerFactory.getLogger(TomcatLogWatcher.class);

    public TomcatLogWatcher(EventBus eventBus, Project project, AppLock executor) {
        this.eventBus = eventBus;
        this.project = project;
        this.executor = executor;

        eventBus.register(this);

        scanLogDirectory();
    }

    @PostConstruct
    public void startPolling() {
        // A daemon timer does not keep the JVM running; the first run is after 2000 ms, then every
        // 2000 ms.
        pollTimer = new Timer("TomcatLogWatcherTimer", true);
        pollTimer.schedule(new ScheduledRefreshTask(this), POLL_INTERVAL_MS, POLL_INTERVAL_MS);
    }

    @PreDestroy
    public void stopPolling() {
        eventBus.unregister(this);
        if (pollTimer != null) {
            pollTimer.cancel();
        }
    }

    @com.google.common.eventbus.Subscribe
    public void onRefreshEvent(ProjectRefreshEvent event) {
        scanLogDirectory();
    }

    public List<String> listLogFiles(Predicate<File> predicate) {
        // Scans and copies the files under the lock, then checks existence and the predicate
        // outside it; the returned names are sorted.
        List<File> logs = executor.withLock(() -> {
            scanLogDirectory();
            return new ArrayList<>(logFiles.values());
        });
        List<String> names = new ArrayList<>(logFiles.size());
        for (File file : logs) {
            if (file.exists() && predicate.apply(file)) {
                names.add(file.getName());
            }
        }
        Collections.sort(names);
        return names;
    }


    public void selectLog(String name, VersionListener view) {
        executor.withLock(() -> {
            selectedLogName = name;
            logView = view;
            // Pushed at once, so the view gets content without waiting for the next scan.
            pushLogContent();
        });
    }

    public void deselectLog() {
        executor.withLock(() -> {
            selectedLogName = null;
            logView = null;
        });
    }

    /**
     * Expects the caller to hold the lock. Nothing happens without both a selected name and a
     * view. studio.log is always read from the Studio home logs folder; other names are looked up
     * in the map only when the Tomcat path is not "<unknown>". An existing file sends its tail
     * lines to handleVersions, a missing one sends its path to handlePath.
     */
    final void pushLogContent() {
        if (selectedLogName == null || logView == null) return;

        String basePath = project.getTomcatPath();
        File logFile = null;

        if (STUDIO_LOG_FILE.equals(selectedLogName)) {
            logFile = StudioUtils.getStudioHome().resolve("logs").resolve(STUDIO_LOG_FILE).toFile();
        } else if (!"<unknown>".equals(basePath)) {
            logFile = logFiles.get(selectedLogName);
        }

        if (logFile == null) return;

        if (logFile.exists()) {
            List<String> lines = readLogTail(logFile);
            logView.handleVersions(lines);
        } else {
            logView.handlePath(logFile.toPath());
        }
    }

    private void scanLogDirectory() {
        executor.withLock(() -> {
            String tomcatDir = project.getTomcatPath();
            // A blank or "<unknown>" Tomcat path skips the listing but still pushes content below.
            if (StringUtils.isNotBlank(tomcatDir) && !"<unknown>".equals(tomcatDir)){
                File logsDir = Paths.get(tomcatDir, "logs").toFile();

                if (logsDir.exists() && logsDir.isDirectory()) {
                    // Only names ending in .log or .txt are kept.
                    File[] files = logsDir.listFiles((dir, name) ->
                            name.endsWith(".log") || name.endsWith(".txt"));
                    if (files != null) {
                        logFiles = Arrays.stream(files).collect(Collectors.toMap(File::getName, it -> it));
                    }
                }
            }
            pushLogContent();
        });
    }

    public List<String> readLogTail(File logFile) {
        List<String> lines = new ArrayList<>(400);
        try (RandomAccessFile raf = new RandomAccessFile(logFile, "r")) {
            long fileLength = raf.length();
            // For a 120,000-byte file the read starts at 68,800, and the partial first line there
            // is skipped.
            if (fileLength >= MAX_READ_BYTES) {
                raf.seek(fileLength - MAX_READ_BYTES);
                LogFileReader.skipLine(raf);
            }
            // Reading one byte tests for end of file; stepping back one byte lets readLine start
            // at the line's first byte.
            while (raf.read() != -1) {
                raf.seek(raf.getFilePointer() - 1);
                String line = LogFileReader.readLine(raf);

                if (line != null) {
                    // The line's chars are turned back into single bytes via ISO-8859-1 and those
                    // bytes are decoded as UTF-8.
                    lines.add(new String(line.getBytes(StandardCharsets.ISO_8859_1), "UTF-8"));
                }
            }
        } catch (IOException e) {
            // On a read error the lines collected so far are still returned.
            logger.error("Error while reading log file", e);
        }
        return lines;
    }

}
