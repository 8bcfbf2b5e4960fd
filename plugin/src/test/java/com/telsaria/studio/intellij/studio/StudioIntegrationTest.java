/*
 * Opens an imported project in the host and starts the studio integration server on a port chosen
 * by the system. It then sends two raw HTTP export requests that name the project by its location
 * hash: one with a destination inside the project folder, one with a destination in a separate
 * temporary folder. Only the first may leave a file behind. The server is shut down in a finally
 * block, so a failed assertion does not leave it running.
 */
package com.telsaria.studio.intellij.studio;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.telsaria.studio.host.ImportedProject;
import com.telsaria.studio.host.PluginHost;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The studio integration's local port, asked to export the model of a project open in the host: the model is written
 * to a destination inside the project's folder, and not to one outside it.
 */
@Tag("ide")
class StudioIntegrationTest {
    @TempDir
    Path projectDir;

    @TempDir
    Path elsewhere;

    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    /** Sends the export request to the port and reads the answer to its end. */
    private static void export(StudioIntegration.Server server, String hash, Path dest) throws Exception {
        // Connects over loopback to the port the server socket actually bound, since the server
        // was created with port 0.
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), server.serverSocket.getLocalPort())) {
            OutputStream out = socket.getOutputStream();
            // The destination is URL-encoded so that characters in the path, such as spaces,
            // cannot break the query string. The blank line after the request line ends the
            // headers.
            out.write(("GET /?exportModelProjectHash=" + hash + "&exportModelProjectDest="
                    + URLEncoder.encode(dest.toString(), StandardCharsets.UTF_8) + " HTTP/1.1\r\n\r\n")
                    .getBytes(StandardCharsets.UTF_8));
            out.flush();
            try (InputStream in = socket.getInputStream()) {
                // Blocks until the server closes the connection, so the file checks run after the
                // request has been handled.
                in.readAllBytes();
            }
        }
    }

    @Test
    void exportsTheModelInsideTheProjectFolderOnly() throws Exception {
        ImportedProject.write(projectDir, "global");
        PluginHost host = ImportedProject.open(projectDir, root);
        String hash = host.getProject().getLocationHash();
        // Port 0 lets the operating system pick a free port. The server runs on its own thread so
        // the test thread can act as its client.
        StudioIntegration.Server server = new StudioIntegration.Server(0);
        new Thread(server).start();
        try {
            Path inside = projectDir.resolve("model.json");
            export(server, hash, inside);
            assertTrue(Files.isRegularFile(inside), "the model is exported into the project");
            Path outside = elsewhere.resolve("model.json");
            export(server, hash, outside);
            assertFalse(Files.exists(outside), "the model is written outside the project");
        } finally {
            server.shutdown();
        }
    }
}
