/*
 * Runs a minimal HTTP-style listener on the loopback interface so an external Studio process can
 * drive the IDE. The constructor binds the socket, and run accepts one connection at a time, reads
 * its first request line, parses the query into a map, optionally exports a project model, and
 * then replies. process then opens a file in a matching open project, asks to open a new project,
 * or prints the open CUBA projects as JSON. shutdown clears the enabled flag and closes the
 * socket, which makes a blocked accept fail and ends the loop.
 */
package com.telsaria.studio.intellij.studio;

import com.google.gson.GsonBuilder;
import com.telsaria.studio.backend.export.ProjectModelExporter;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.util.CubaConstants;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.project.ProjectUtil;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

class StudioIntegration$Server implements Runnable {
    /**
     * Null when binding failed in the constructor, in which case run returns at once.
     */
    ServerSocket serverSocket;
    /**
     * Loop flag for run; cleared by shutdown, or by run itself when accept fails on a closed
     * socket.
     */
    boolean enabled;

    StudioIntegration$Server(int port) {
        this.enabled = true;
        try {
            StudioIntegration.log.info("Starting socket " + port);
            // The backlog is 50 pending connections, and binding to the loopback address means
            // only local processes can connect.
            this.serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        }
        catch (IOException e) {
            // On failure the socket stays null, the user sees a warning notification and the
            // listener never serves.
            CubaNotificationsManager.showNotification("CUBA Studio integration", "Can't start socket on " + port + ", " + e.getMessage(), NotificationType.WARNING);
            StudioIntegration.log.warn(e);
        }
    }

    void shutdown() {
        // Clearing the flag stops the loop after the current connection; closing the socket makes
        // a blocked accept throw, and run then also sees isClosed.
        this.enabled = false;
        if (this.serverSocket != null) {
            try {
                StudioIntegration.log.info("Closing socket " + this.serverSocket.getLocalPort());
                this.serverSocket.close();
            }
            catch (IOException iOException) {
                // ignore
            }
        }
    }

    @Override
    public void run() {
        if (this.serverSocket == null) {
            return;
        }
        // Connections are served one after another on this thread, and try-with-resources closes
        // each one after its first request line is handled.
        while (this.enabled) {
            try (Socket socket = this.serverSocket.accept();
                 PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
                 BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                String inputLine;
                // Only the first line is handled: the break below ends reading whatever the
                // outcome, so headers are never read.
                while ((inputLine = in.readLine()) != null) {
                    // request line is expected as "GET /?key=value&... HTTP/1.1"
                    if (inputLine.startsWith("GET ") && inputLine.endsWith(" HTTP/1.1")) {
                        // Strips the 4-character "GET " prefix and the 9-character " HTTP/1.1"
                        // suffix, so "GET /?a=1 HTTP/1.1" gives "/?a=1".
                        String path = inputLine.substring(4, inputLine.length() - 9);
                        // At least three characters are needed so that something follows the
                        // leading "/?", which substring(2) drops without checking.
                        if (path.length() > 2) {
                            String[] arr = path.substring(2).split("&");
                            HashMap<String, String> parsedParams = new HashMap<String, String>();
                            for (String p : arr) {
                                // Each split on "=" keeps only the text up to a second "=", so
                                // "a=b=c" stores a as b, while a bare flag such as
                                // "printCubaProjects" maps to itself. Later duplicates overwrite
                                // earlier ones, and only the export destination is URL-decoded.
                                String[] keyValue = p.split("=");
                                if (keyValue.length > 1) {
                                    parsedParams.put(keyValue[0], keyValue[1]);
                                    continue;
                                }
                                parsedParams.put(keyValue[0], keyValue[0]);
                            }
                            String hash = parsedParams.get("exportModelProjectHash");
                            String dest = parsedParams.get("exportModelProjectDest");
                            // The export does not end the request: process still runs afterwards
                            // with the same parameters.
                            if (dest != null && hash != null) {
                                this.exportProjectFile(out, hash, dest);
                            }
                            // The header text ends with "\n" and println adds another line break,
                            // which gives the blank line between headers and body.
                            this.write(out, "HTTP/1.1 200 OK\nContent-Type: text/plain; charset=utf-8\n");
                            this.process(out, parsedParams);
                        } else {
                            this.write(out, "HTTP/1.1 400 Bad Request\n");
                            this.write(out, "Invalid parameters");
                        }
                    } else {
                        this.write(out, "HTTP/1.1 400 Bad Request\n");
                        this.write(out, "Invalid request");
                    }
                    break;
                }
                out.flush();
            }
            catch (IOException e) {
                // An IOException on an open socket, such as a client disconnecting, is ignored and
                // accepting continues; only a closed socket stops the loop.
                if (this.serverSocket.isClosed()) {
                    this.enabled = false;
                }
            }
        }
    }

    private void exportProjectFile(PrintWriter out, String hash, String dest) {
        String decode = null;
        try {
            decode = URLDecoder.decode(dest, StandardCharsets.UTF_8.name());
        }
        catch (UnsupportedEncodingException ex) {
            this.write(out, "Unable to decode request");
        }
        // If several parsed CUBA projects share the hash, findFirst picks the first in the
        // open-projects order.
        Optional<Project> cubaProject = Arrays.stream(ProjectManager.getInstance().getOpenProjects()).filter(StudioProject::isCubaProjectParsed).filter(openProject -> openProject.getLocationHash().equals(hash)).findFirst();
        // The model is written only inside the project's own folder, to the path checked.
        Path destination = decode == null ? null : Paths.get(decode).toAbsolutePath().normalize();
        // Path.startsWith compares whole name elements, so a base of /work/app accepts
        // /work/app/model.json but not /work/app2/model.json.
        if (cubaProject.isPresent() && destination != null
                && destination.startsWith(Paths.get(cubaProject.get().getBasePath()).toAbsolutePath().normalize())) {
            ProjectModelExporter service = ServiceManager.getService(cubaProject.get(), ProjectModelExporter.class);
            service.exportModel(destination);
        }
    }

    /**
     * Chooses one branch by precedence: a non-empty project parameter first, then
     * printCubaProjects, and otherwise a fallback message.
     */
    void process(PrintWriter out, Map<String, String> parsedParams) {
        final String fileName = parsedParams.get("project");
        String printCubaProjects = parsedParams.get("printCubaProjects");
        if (fileName != null && !"".equals(fileName)) {
            // Backslashes become forward slashes to match VirtualFile paths, and an .ipr path is
            // cut back to its directory, so C:\work\app\app.ipr becomes C:/work/app.
            String actualPath = fileName.replace('\\', '/');
            if (actualPath.endsWith(".ipr")) {
                actualPath = actualPath.substring(0, actualPath.lastIndexOf("/"));
            }
            Project project = null;
            for (Project openProject : ProjectManager.getInstance().getOpenProjects()) {
                VirtualFile projectDir = ProjectUtil.guessProjectDir(openProject);
                // Matching ignores case and uses the guessed project directory; projects for which
                // none is found are skipped.
                if (projectDir == null || !actualPath.equalsIgnoreCase(projectDir.getPath())) continue;
                project = openProject;
                break;
            }
            if (project != null) {
                StudioIntegration$OpenAction action = this.createOpenAction(project, parsedParams);
                if (action != null) {
                    this.write(out, "OK, opening file " + action.name);
                    // The open action runs later on the event dispatch thread, after the reply has
                    // been written.
                    ApplicationManager.getApplication().invokeLater(action);
                } else {
                    this.write(out, "OK, the project is open");
                }
            } else {
                // Uses the original fileName, not the slash-normalized one; a directory is
                // resolved to an .ipr file inside it.
                String fileNameFinal = fileName.endsWith(".ipr") ? fileName : this.findProjectFile(fileName);
                this.write(out, "OK, opening project " + fileNameFinal + ", see IDE log in case of problems");
                ApplicationManager.getApplication().invokeLater(() -> {
                    // Nothing is opened unless the user confirms the dialog.
                    if (Messages.showYesNoDialog("Open project " + fileNameFinal + "?", "CUBA Studio integration", Messages.getQuestionIcon()) != Messages.YES) {
                        return;
                    }
                    try {
                        // A .gradle path is opened or imported without any open action; other
                        // paths are loaded as projects, and the action then runs directly because
                        // this code already runs on the event thread.
                        if (fileNameFinal.endsWith(".gradle")) {
                            Project openedProject = com.intellij.ide.impl.ProjectUtil.openOrImport(fileNameFinal, null, true);
                            if (openedProject == null) {
                                StudioIntegration.log.debug("Error opening project '" + fileName + "'");
                            }
                        } else {
                            Project openedProject = ProjectManager.getInstance().loadAndOpenProject(fileNameFinal);
                            StudioIntegration$OpenAction action = this.createOpenAction(openedProject, parsedParams);
                            if (action != null) {
                                action.run();
                            }
                        }
                    }
                    catch (Exception e) {
                        StudioIntegration.log.warn("Error opening project '" + fileName + "':", e);
                    }
                });
            }
        } else if (printCubaProjects != null) {
            // Each entry carries the project name, base path and location hash, and that hash is
            // the value exportModelProjectHash must match.
            List projectInfos = Arrays.stream(ProjectManager.getInstance().getOpenProjects()).filter(CubaConstants::isCubaProject).map(cubaProject -> new StudioIntegration$ProjectInfo(cubaProject.getName(), cubaProject.getBasePath(), cubaProject.getLocationHash())).collect(Collectors.toList());
            // disableHtmlEscaping keeps characters such as < and = literal in the JSON instead of
            // Unicode escapes.
            String json = new GsonBuilder().disableHtmlEscaping().create().toJson(projectInfos);
            out.println(json);
        } else {
            this.write(out, "No expected request parameters");
        }
    }

    /**
     * Prefers an .ipr file named like its directory, ignoring case, and falls back to the first
     * one listed. Non-directories, unlistable directories and directories with no .ipr file return
     * the input, while /work/app holding other.ipr and App.ipr returns /work/app/App.ipr.
     */
    private String findProjectFile(String fileName) {
        File file = new File(fileName);
        if (file.isDirectory()) {
            File[] files = file.listFiles((dir, name) -> name.endsWith(".ipr"));
            if (files == null) {
                return fileName;
            }
            for (File f : files) {
                if (!f.getName().substring(0, f.getName().lastIndexOf(".")).equalsIgnoreCase(f.getParentFile().getName())) continue;
                return f.getAbsolutePath();
            }
            if (files.length > 0) {
                return files[0].getAbsolutePath();
            }
        }
        return fileName;
    }

    private StudioIntegration$OpenAction createOpenAction(Project project, Map<String, String> parsedParams) {
        String name = parsedParams.get("open");
        if (name != null && name.length() > 0) {
            String[] s = name.split("::");
            return new StudioIntegration$OpenAction(project, s[0], s.length > 1 ? Integer.parseInt(s[1]) : 0);
        }
        return null;
    }

    /**
     * Every reply line is also logged at info level.
     */
    void write(PrintWriter out, String s) {
        StudioIntegration.log.info(s);
        out.println(s);
    }
}
