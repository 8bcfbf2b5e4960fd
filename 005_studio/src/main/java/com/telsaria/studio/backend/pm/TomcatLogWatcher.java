/*
 * Every two seconds, sends one subscriber the tail of a chosen log file. The logs map holds .log
 * and .txt files from the logs directory under the project's Tomcat path. It is refreshed at
 * construction, on TomcatPathChangeEvent and in getAvailableNames. The name studio.log instead
 * reads the studio's own log under the configuration path. The map, logName and subscriber are
 * changed inside appLock.execute, and timer ticks also run under that lock.
 */
package com.telsaria.studio.backend.pm;

import com.google.common.base.Predicate;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.AppLock;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.common.NewBackgroundThread;
import com.telsaria.studio.common.RandomAccessUtils;
import com.telsaria.studio.common.Studio;
import com.telsaria.studio.common.events.TomcatPathChangeEvent;
import com.telsaria.studio.common.model.Project;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TomcatLogWatcher {
    private static final int DELAY = 2000;
    /**
     * 50 * 1024 = 51200 bytes read from the end of large files.
     */
    private static final long LOG_TAIL_AMOUNT_BYTES = 50 * 1024;
    private static final String STUDIO_LOG = "studio.log";

    private EventEngine events;
    private Project project;
    private AppLock appLock;

    private Timer timer;
    /**
     * Keyed by file name and replaced as a whole on each refresh, never merged.
     */
    private Map<String, File> logs = new HashMap<>();

    /**
     * Together with subscriber, null when nobody is subscribed, which makes notifySubscriber a
     * no-op.
     */
    private String logName;
    private Subscriber subscriber;

    private Logger logger = LoggerFactory.getLogger(TomcatLogWatcher.class);

    public TomcatLogWatcher(EventEngine events, Project project, AppLock appLock) {
        this.events = events;
        this.project = project;
        this.appLock = appLock;
        events.register(this);
        // Fills the log map right away, before start schedules the timer.
        actualizePaths();
    }

    @PostConstruct
    public void start() {
        // A daemon timer, so its thread does not keep the JVM alive.
        timer = new Timer("TomcatLogWatcherTimer", true);
        timer.schedule(new TimerTask() {
            @Override
            @NewBackgroundThread
            public void run() {
                // Runs under the same appLock as subscribe and unsubscribe, so a tick never sees a
                // half-replaced subscriber.
                appLock.execute(() -> {
                    notifySubscriber();
                });
            }
        }, DELAY, DELAY);
    }

    @PreDestroy
    public void stop() {
        events.unregister(this);
        if (timer != null) {
            timer.cancel();
        }
    }

    @Subscribe
    public void onTomcatPathChanged(TomcatPathChangeEvent event) {
        actualizePaths();
    }

    /**
     * Refreshes the map and copies its values under the lock. The existence check and the
     * predicate run outside it. Returns matching file names sorted alphabetically.
     */
    public List<String> getAvailableNames(Predicate<File> predicate) {
        List<File> files = appLock.execute(() -> {
            actualizePaths();
            return new ArrayList<>(logs.values());
        });

        List<String> names = new ArrayList<>(logs.size());
        for (File log : files) {

            // Files deleted since the last listing are skipped.
            if (log.exists() && predicate.apply(log)) {
                names.add(log.getName());
            }
        }
        Collections.sort(names);
        return names;
    }

    /**
     * Only one subscriber is kept; a new call replaces the previous one. The current tail is
     * pushed at once instead of waiting for the next tick.
     */
    public void subscribe(String log, Subscriber subscriber) {
        appLock.execute(() -> {
            logName = log;
            this.subscriber = subscriber;
            notifySubscriber();
        });
    }

    public void unsubscribe() {
        appLock.execute(() -> {
            logName = null;
            subscriber = null;
        });
    }

    /**
     * Every caller in this class runs it inside appLock.execute.
     */
    private void notifySubscriber() {
        if (logName == null || subscriber == null) {
            return;
        }

        String tomcatPath = project.getTomcatPath();
        File logFile = null;
        if (STUDIO_LOG.equals(logName)) {
            logFile = Studio.getConfPath().resolve("logs").resolve(STUDIO_LOG)
                    .toFile();
        } else if (!"<unknown>".equals(tomcatPath)) {
            logFile = logs.get(logName);
        }

        // An unknown name sends nothing, not even notAvailable.
        if (logFile == null) {
            return;
        }

        if (logFile.exists()) {
            List<String> tail = getLogTail(logFile);
            subscriber.update(tail);
        } else {
            // Reached for a known name whose file is gone, or when studio.log does not exist yet.
            subscriber.notAvailable(logFile.toPath());
        }
    }

    private void actualizePaths() {
        appLock.execute(() -> {
            String path = project.getTomcatPath();
            // A blank or "<unknown>" path leaves the previous map in place.
            if (StringUtils.isNotBlank(path) && !"<unknown>".equals(path)) {
                File logsDirectory = Paths.get(path, "logs").toFile();

                if (logsDirectory.exists() && logsDirectory.isDirectory()) {
                    // listFiles returns null on an I/O error, in which case the map is left
                    // unchanged.
                    File[] logFiles = logsDirectory.listFiles((dir, name) -> name.endsWith(".log") || name.endsWith(".txt"));

                    if (logFiles != null) {
                        // Names are unique within one directory, so toMap cannot hit a duplicate
                        // key.
                        logs = Arrays.stream(logFiles).collect(Collectors.toMap(File::getName, file -> file));
                    }
                }
            }

            // Pushes to the subscriber after every refresh, even when the file list did not
            // change.
            notifySubscriber();
        });
    }

    /**
     * Reads file from the end to limited size, if file size bigger than 50 KB
     * skip first line, cause it could be partial
     *
     * @return read result as string list
     */
    public List<String> getLogTail(File logfile) {
        List<String> entries = new ArrayList<>(400);
        try (RandomAccessFile fileHandler = new RandomAccessFile(logfile, "r")) {
            long lengthFile = fileHandler.length();

            // Example: for a 200000-byte file it seeks to 148800 and discards the rest of the line
            // it lands in. A file under 51200 bytes is read from the start.
            if (lengthFile >= LOG_TAIL_AMOUNT_BYTES) {
                fileHandler.seek(lengthFile - LOG_TAIL_AMOUNT_BYTES);
                RandomAccessUtils.skipFirstLine(fileHandler);
            }

            // Reading one byte detects the end of the file. Stepping back then makes the line read
            // start at that byte.
            while (fileHandler.read() != -1) {
                fileHandler.seek(fileHandler.getFilePointer() - 1);
                String line = RandomAccessUtils.readUtf8Line(fileHandler);
                if (line != null) {
                    entries.add(line);
                }
            }
        } catch (IOException e) {
            // On an IOException the lines read so far are still returned.
            logger.error("Error while reading log file", e);
        }

        return entries;
    }

    /**
     * update receives the whole tail on every tick, not just new lines. notAvailable receives the
     * path of the missing file.
     */
    public interface Subscriber {
        void update(List<String> lines);

        void notAvailable(Path path);
    }
}
