/*
 * Opens a session with statistics sending enabled and polls the statistics folder until it holds
 * both a project element and a projectInfo element. After each test, every file in that folder is
 * deleted so later runs start empty.
 */
package com.telsaria.studio.backend.statistics;

import com.telsaria.studio.common.Studio;
import com.telsaria.studio.ui.app.StudioSessionFixture;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * With usage statistics on, opening a project writes the project-open event and, once both the
 * project and its views are loaded, the project-info event into the statistics file.
 */
class SetProjectReadyTaskTest {

    @TempDir
    Path dir;

    @Test
    void openedProjectIsRecorded() throws Exception {
        try (StudioSessionFixture studio = new StudioSessionFixture(dir, config -> config.setSendStatistics(true), true)) {
            // Both checks read the text of all files together, so the two events may be in one
            // file or in separate ones.
            studio.await(() -> statistics().contains("<project ") && statistics().contains("<projectInfo "));
        }
    }

    /**
     * The statistics folder comes from Studio.getStatPath rather than the test's temp dir, so it
     * is cleared here.
     */
    @AfterEach
    void removeStatistics() throws IOException {
        try (Stream<Path> files = Files.list(Studio.getStatPath())) {
            // The cast lets a for-each loop walk the stream, and try-with-resources closes the
            // directory listing afterwards.
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.deleteIfExists(file);
            }
        }
    }

    /**
     * Joins the text of every file in the statistics folder; an IOException is rethrown unchecked.
     */
    private static String statistics() {
        try (Stream<Path> files = Files.list(Studio.getStatPath())) {
            StringBuilder text = new StringBuilder();
            for (Path file : (Iterable<Path>) files::iterator) {
                text.append(Files.readString(file));
            }
            return text.toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
