/*
 * Tails log files for registered sinks. A daemon timer fires every two seconds, and each tick
 * queues a notification pass on the async runner that reads up to the last 50 KB of each existing
 * log and hands the lines to the sinks registered under that file name. Sinks whose name matches
 * no existing file receive the expected path in the logs folder instead. The logFiles array is
 * refilled through the async runner at construction and on each project event, and adding and
 * removing sinks also go through that runner.
 */
package com.telsaria.studio.backend.project;

import com.google.common.base.Predicate;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.AsyncRunner;
import com.telsaria.studio.backend.EventHub;
import com.telsaria.studio.common.RandomAccessUtils;
import com.telsaria.studio.common.Studio;
import com.telsaria.studio.common.events.SourceHolder;
import com.telsaria.studio.common.model.Project;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TomcatLogWatcher {

    /**
     * Used both as the first delay and as the period between polls.
     */
    private static final int POLL_INTERVAL_MS = 2 * 1000;
    /**
     * Files of 51200 bytes or more are read only from their last 51200 bytes.
     */
    private static final long MAX_TAIL_BYTES = 50 * 1024;

    Project project;
    AsyncRunner taskExecutor;

    private Timer pollTimer;

    File[] logFiles;
    /**
     * Keyed by plain file name; HashMultimap keeps each name-sink pair once, so adding the same
     * sink twice for a name does not double its output.
     */
    Multimap<String, ScriptSink> listenersByName = HashMultimap.create();
    private Logger log = LoggerFactory.getLogger(TomcatLogWatcher.class);

    public TomcatLogWatcher(EventHub eventHub, Project project, AsyncRunner taskExecutor) {
        this.project = project;
        this.taskExecutor = taskExecutor;
        // Registration lets onProjectEvent receive SourceHolder events from the hub.
        eventHub.register(this);

        refreshLogFiles();
    }

    @PostConstruct
    public void start() {
        // Daemon thread, so the timer does not keep the JVM running.
        pollTimer = new Timer("TomcatLogWatcherTimer", true);
        pollTimer.schedule(new LogPollTask(this), POLL_INTERVAL_MS, POLL_INTERVAL_MS);
    }

    @PreDestroy
    public void stop() {
        if (pollTimer != null) {
            pollTimer.cancel();
        }
    }

    @Subscribe
    public void onProjectEvent(SourceHolder event) {
        refreshLogFiles();
    }

    public List<String> listLogFiles(Predicate<File> filter) {
        List<File> existingFiles = taskExecutor.callAsync(new LogFilesCallable(this));

        List<String> fileNames = new ArrayList<>(logFiles.length);
        for (File existingFile : existingFiles) {
            // Only files that still exist and pass the filter are kept, and the names are then
            // sorted alphabetically.
            if (existingFile.exists() && filter.apply(existingFile)) {
                fileNames.add(existingFile.getName());
            }
        }
        Collections.sort(fileNames);
        return fileNames;
    }

    public void addListener(String fileName, ScriptSink sink) {
        taskExecutor.runAsync(new AddListenerTask(this, fileName, sink));
    }

    public boolean hasAppLog() {
        // True when some sink is registered for app.log, whether or not that file exists.
        return listenersByName.containsKey("app.log");
    }

    public void removeListener(ScriptSink sink) {
        taskExecutor.runAsync(new RemoveListenerTask(this, sink));
    }

    final void notifyListeners() {
        String tomcatPath = project.getTomcatPath();
        if ("<unknown>".equals(tomcatPath)) {
            // No Tomcat structure - no logs
            return;
        }

        // Starts as every registered name; each name whose file is found and read is removed,
        // leaving the names that get a path instead of lines.
        Set<String> logNamesToRead = new HashSet<>(listenersByName.keySet());
        File studioLogFile = Studio.getConfPath().resolve("logs").resolve("studio.log").toFile();

        File[] logFilesToRead = logFiles;
        if (studioLogFile.exists()) {
            // The studio log is appended as an extra candidate, so a sink registered as studio.log
            // receives its lines too.
            logFilesToRead = Arrays.copyOf(logFiles, logFiles.length + 1);
            logFilesToRead[logFilesToRead.length - 1] = studioLogFile;
        }

        for (File logFile : logFilesToRead) {
            String logName = logFile.getName();

            if (logFile.exists()) {
                List<String> lines = readTail(logFile);

                Collection<ScriptSink> scriptSinks = listenersByName.get(logName);
                for (ScriptSink sink : scriptSinks) {
                    sink.writeLines(lines);
                }

                logNamesToRead.remove(logName);
            }
        }

        Path logsDirPath = Paths.get(tomcatPath, "logs");

        // Passes paths of log files that currently do not exist
        for (String name : logNamesToRead) {
            for (ScriptSink sink : listenersByName.get(name)) {
                sink.writeFile(logsDirPath.resolve(name));
            }
        }
    }

    final void refreshLogFiles() {
        taskExecutor.runAsync(new TomcatLogsLister(this));
    }

    public List<String> readTail(File logFile) {
        List<String> readLines = new ArrayList<>(400);

        try (RandomAccessFile file = new RandomAccessFile(logFile, "r")) {
            long fileLength = file.length();

            // Large files are read only from the last MAX_TAIL_BYTES bytes
            if (fileLength >= MAX_TAIL_BYTES) {
                // Example: a 60000-byte file seeks to offset 8800, then skips the rest of that
                // partial line so output starts on a whole line.
                file.seek(fileLength - MAX_TAIL_BYTES);
                RandomAccessUtils.skipFirstLine(file);
            }

            // Reading one byte tests for end of file; stepping back one byte restores the position
            // so readUtf8Line starts at the line's first byte.
            while (file.read() != -1) {
                file.seek(file.getFilePointer() - 1);
                String line = RandomAccessUtils.readUtf8Line(file);
                if (line != null) {
                    readLines.add(line);
                }
            }
        } catch (IOException e) {
            // On a read failure, the lines gathered so far are still returned.
            log.error("Error while reading log file", e);
        }

        return readLines;
    }
}
