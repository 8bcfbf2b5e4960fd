/*
 * Checks that a RunningProjectWatcher stopped right after construction no longer connects to the
 * project's Tomcat port when a ProjectReadyEvent is posted. Each test opens a local server socket
 * on a free port, sets that port on the project, and expects no connection within half a second.
 * The watcher classes of this package and of backend.project are checked the same way.
 */
package com.telsaria.studio.backend.pm;

import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.common.events.ProjectReadyEvent;
import com.telsaria.studio.common.model.Project;

import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertThrows;

/** A watcher stopped with its project no longer probes the project's port on the project's events. */
class RunningProjectWatcherTest {

    @TempDir
    Path dir;

    @Test
    void stoppedWatcherIgnoresProjectReady() throws Exception {
        // Port 0 lets the system pick a free port, and try-with-resources closes the socket after
        // the check.
        try (ServerSocket server = new ServerSocket(0)) {
            Project project = projectOnPort(server);
            EventEngine eventEngine = new EventEngine(project);
            new RunningProjectWatcher(eventEngine, null, project).stop();

            // Posted after stop, so a watcher still subscribed would try to reach the socket.
            eventEngine.post(new ProjectReadyEvent());

            assertNoConnection(server);
        }
    }

    @Test
    void stoppedWatcherOfPart002IgnoresProjectReady() throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            Project project = projectOnPort(server);
            EventEngine eventEngine = new EventEngine(project);
            new com.telsaria.studio.backend.project.RunningProjectWatcher(eventEngine, null, project).stop();

            eventEngine.post(new ProjectReadyEvent());

            assertNoConnection(server);
        }
    }

    private Project projectOnPort(ServerSocket server) {
        Project project = ProjectWriterTest.newProject(dir, "6.9.2");
        project.setTomcatPort(String.valueOf(server.getLocalPort()));
        return project;
    }

    private static void assertNoConnection(ServerSocket server) throws Exception {
        // The half-second timeout turns the absence of a connection into a SocketTimeoutException;
        // if a connection came, accept would return instead and the assertion would fail.
        server.setSoTimeout(500);
        assertThrows(SocketTimeoutException.class, server::accept, "the stopped watcher connected to the project's port");
    }
}
