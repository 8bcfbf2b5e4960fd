/*
 * Runs an HTTP-like listener on a background thread, bound to the loopback address, so local tools
 * can drive the IDE through one-line GET requests. The listener exists only while the persistent
 * config has studioIntegration on. Each connection sends one request line, whose query parameters
 * pick a single action: open a project or file, list the open parsed CUBA projects as JSON, or
 * export a project model to a path inside that project. Each call to applyConfig, including the
 * one made when the platform restores saved state through loadState, shuts down the current server
 * before it starts a new one. Editor and dialog work is passed to the UI thread with invokeLater.
 */
package com.telsaria.studio.intellij.studio;

import com.google.gson.GsonBuilder;
import com.telsaria.studio.backend.export.ProjectModelExporter;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ApplicationComponent;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.LogicalPosition;
import com.intellij.openapi.editor.ScrollType;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.project.ProjectUtil;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.WindowManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.FilenameIndex;
import com.intellij.psi.search.ProjectScope;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.FilenameFilter;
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
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The platform saves this state to cuba.xml through getState and restores it through loadState.
 */
@State(
        name = "CubaStudioIntegrationConfig",
        storages = {
                @Storage("cuba.xml")}
)
public class StudioIntegration implements ApplicationComponent, PersistentStateComponent<StudioIntegrationConfig> {
    // Shared with the nested classes, which log through it from the server thread.
    static Logger log = Logger.getInstance(StudioIntegration.class);

    // Null while integration is off. Otherwise it is the server whose thread is accepting
    // connections.
    private Server server;

    // Defaults apply until the platform calls loadState. applyConfig reads studioIntegration and
    // listeningPort from this object.
    private StudioIntegrationConfig config = new StudioIntegrationConfig();

    // Starts listening with the default config at once. If loadState later supplies stored values,
    // applyConfig replaces this server.
    public StudioIntegration() {
        applyConfig();
    }

    public static StudioIntegration getInstance() {
        return ApplicationManager.getApplication().getComponent(StudioIntegration.class);
    }

    @Override
    public void initComponent() {

    }

    @Override
    public void disposeComponent() {

    }

    @NotNull
    @Override
    public String getComponentName() {
        return "telsaria.cuba.StudioIntegration";
    }

    @Nullable
    @Override
    public StudioIntegrationConfig getState() {
        return config;
    }

    @Override
    public void loadState(final StudioIntegrationConfig config) {
        this.config = config;

        // applyConfig closes the previous server first, so one component never keeps two
        // listeners.
        applyConfig();
    }

    public void applyConfig() {
        // Closing the socket makes the old thread's blocked accept throw an exception, and run
        // then ends its loop because the socket is closed.
        if (server != null) {
            server.shutdown();
        }

        if (config.studioIntegration) {
            // The constructor already opens the socket. If binding fails, the failure is reported
            // there and run returns at once.
            server = new Server(config.listeningPort);
            Thread thread = new Thread(server);
            thread.setPriority(Thread.NORM_PRIORITY);
            thread.start();
        } else {
            server = null;
        }
    }

    public StudioIntegrationConfig getConfig() {
        return config;
    }

    // Opens one file in the project's editor with the caret on a line. The line is zero-based,
    // because it feeds OpenFileDescriptor and LogicalPosition unchanged.
    static class OpenAction implements Runnable {
        Project project;
        String name;
        int line;

        OpenAction(Project project, String name, int line) {
            this.project = project;
            // Backslashes become slashes, so the split by "/" below and the path comparison also
            // work for Windows paths. For example, "C:\p\Foo.java" becomes "C:/p/Foo.java".
            this.name = name.replace("\\", "/");
            this.line = line;
        }

        @Override
        public void run() {
            if (!project.isInitialized()) {
                log.warn("Project disposed");
                return;
            }

            // Only the base name goes to the index lookup, so "src/a/Foo.java" gives "Foo.java".
            // The full path is checked in the loop below.
            String s = name.substring(name.lastIndexOf("/") + 1);
            PsiFile[] elements = FilenameIndex.getFilesByName(project, s,
                    ProjectScope.getProjectScope(project));
            Set<VirtualFile> files = new HashSet<>();
            if (elements.length == 0) {
                // Not indexed in the project: fall back to the local file system
                VirtualFile virtualFile = LocalFileSystem.getInstance().refreshAndFindFileByPath(name);
                if (virtualFile != null) {
                    files.add(virtualFile);
                }
            } else {
                for (PsiFile psiFile : elements) {
                    files.add(psiFile.getVirtualFile());
                }
            }

            // Several indexed files can share one base name. Only the file whose full path equals
            // name is opened, and the loop stops at the first match.
            for (VirtualFile virtualFile : files) {
                if (virtualFile == null)
                    continue;
                if (FileUtil.filesEqual(new File(virtualFile.getPath()), new File(name))) {
                    OpenFileDescriptor ofd = new OpenFileDescriptor(project, virtualFile, line, 0);
                    Editor editor = FileEditorManager.getInstance(project).openTextEditor(ofd, true);

                    if (editor != null) {
                        // Puts the caret at column 0 of the line and scrolls so that the line sits
                        // in the middle of the view.
                        LogicalPosition logicalPosition = new LogicalPosition(line, 0);
                        editor.getCaretModel().moveToLogicalPosition(logicalPosition);
                        editor.getScrollingModel().scrollTo(logicalPosition, ScrollType.CENTER);
                    }
                    // Shows the project's frame so the user can see the opened file.
                    Window window = WindowManager.getInstance().suggestParentWindow(project);
                    if (window != null) {
                        window.setVisible(true);
                    }
                    break;
                }
            }
        }
    }

    // Gson serializes a list of these objects for the printCubaProjects reply, and the field names
    // become the JSON keys.
    static class ProjectInfo {
        String name;
        String path;
        String locationHash;

        public ProjectInfo(String name, String path, String locationHash) {
            this.name = name;
            this.path = path;
            this.locationHash = locationHash;
        }
    }

    // shutdown is called from another thread and clears enabled. Closing the socket is what
    // actually wakes the thread that is blocked in accept.
    static class Server implements Runnable {
        ServerSocket serverSocket;
        boolean enabled = true;

        Server(int port) {
            try {
                log.info("Starting socket " + port);
                // The backlog is 50 and the socket is bound to the loopback address, so only local
                // processes can connect. If binding fails, serverSocket stays null.
                serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
            } catch (IOException e) {
                CubaNotificationsManager.showNotification("CUBA Studio integration",
                        "Can't start socket on " + port + ", " + e.getMessage(),
                        NotificationType.WARNING);
                log.warn(e);
            }
        }

        void shutdown() {
            enabled = false;
            if (serverSocket != null) {
                try {
                    log.info("Closing socket " + serverSocket.getLocalPort());
                    serverSocket.close();
                } catch (IOException ignored) {
                }
            }
        }

        @Override
        public void run() {
            if (serverSocket == null) {
                return;
            }

            // Handles one request per connection. The try-with-resources block closes the socket
            // after each reply.
            while (enabled) {
                try (Socket socket = serverSocket.accept()) {

                    PrintWriter writer = new PrintWriter(
                            new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));

                    String line = reader.readLine();
                    if (line != null) {
                        // Accepts only GET lines that end exactly in " HTTP/1.1". For example,
                        // "GET /?project=C:/p HTTP/1.1" gives the query "/?project=C:/p" through
                        // substring(4, length - 9).
                        if (line.startsWith("GET ") && line.endsWith(" HTTP/1.1")) {
                            String query = line.substring(4, line.length() - 9);
                            // A bare "/" or "/?" is at most two characters long and gets a 400
                            // reply.
                            if (query.length() > 2) {
                                // Skip the leading "/?" and split the query string into parameters
                                String[] params = query.substring(2).split("&");

                                Map<String, String> requestParams = new HashMap<>();
                                for (String param : params) {
                                    // For "a=b=c", split gives ["a","b","c"], so the value is "b".
                                    // A key with no "=" maps to itself; for example,
                                    // "printCubaProjects" is then non-null, and that is all
                                    // process checks.
                                    String[] p = param.split("=");
                                    if (p.length > 1) {
                                        requestParams.put(p[0], p[1]);
                                    } else {
                                        requestParams.put(p[0], p[0]);
                                    }
                                }

                                // The trailing "\n" plus the line end that println adds make the
                                // blank line that ends the header block.
                                write(writer, "HTTP/1.1 200 OK\nContent-Type: text/plain; charset=utf-8\n");
                                process(writer, requestParams);
                            } else {
                                write(writer, "HTTP/1.1 400 Bad Request\n");
                                write(writer, "Invalid parameters");
                            }
                        } else {
                            write(writer, "HTTP/1.1 400 Bad Request\n");
                            write(writer, "Invalid request");
                        }
                    }
                    writer.flush();
                    writer.close();
                    reader.close();
                } catch (IOException e) {
                    // After shutdown closes the socket, accept throws an exception. A closed
                    // socket ends the loop instead of being logged.
                    if (serverSocket.isClosed()) {
                        enabled = false;
                    } else {
                        log.warn(e);
                    }
                } catch (RuntimeException e) {
                    // A runtime failure in one request is logged, and the loop goes on serving.
                    log.warn(e);
                }
            }
        }

        @SuppressWarnings("ConstantConditions")
        void process(PrintWriter writer, Map<String, String> params) {
            // Only one action runs per request, tried in this order: project, then
            // printCubaProjects, then export.
            String openProject = params.get("project");
            String printProjects = params.get("printCubaProjects");
            String exportModelProjectHash = params.get("exportModelProjectHash");
            String exportModelProjectDest = params.get("exportModelProjectDest");

            if (openProject != null && !"".equals(openProject)) {
                String projectDir = openProject.replace('\\', '/');
                // A path to a .ipr file is cut back to its directory, so "C:/w/app/app.ipr"
                // becomes "C:/w/app". The result is compared without case to the directory of each
                // open project.
                if (projectDir.endsWith(".ipr")) {
                    projectDir = projectDir.substring(0, projectDir.lastIndexOf("/"));
                }

                Project openedProject = null;
                for (Project project : ProjectManager.getInstance().getOpenProjects()) {
                    VirtualFile projectDirFile = ProjectUtil.guessProjectDir(project);
                    if (projectDirFile != null && projectDir.equalsIgnoreCase(projectDirFile.getPath())) {
                        openedProject = project;
                        break;
                    }
                }
                if (openedProject != null) {

                    // This is null when the request has no "open" parameter, and then only the
                    // project match is confirmed.
                    OpenAction action = createOpenAction(openedProject, params);
                    if (action != null) {
                        write(writer, "OK, opening file " + action.name);
                        // The reply is written before the file opens, because the open runs later
                        // on the UI thread.
                        ApplicationManager.getApplication().invokeLater(action);
                    } else {
                        write(writer, "OK, the project is open");
                    }
                } else {
                    // A directory is resolved to a .ipr file through findProjectFile. A path that
                    // already ends in .ipr is used as it is.
                    final String projectFile = openProject.endsWith(".ipr") ?
                            openProject : findProjectFile(openProject);

                    write(writer, "OK, opening project " + projectFile + ", see IDE log in case of problems");
                    ApplicationManager.getApplication().invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            // The user must confirm. Any answer other than Yes cancels the open.
                            if (Messages.showYesNoDialog("Open project " + projectFile + "?", "CUBA Studio integration", Messages.getQuestionIcon()) != Messages.YES) {
                                return;
                            }
                            try {
                                // A .gradle path is opened or imported through the platform's
                                // ProjectUtil. On this branch the "open" parameter is not applied.
                                if (projectFile.endsWith(".gradle")) {
                                    Project p = com.intellij.ide.impl.ProjectUtil.openOrImport(projectFile,
                                            null, true);
                                    if (p == null) {
                                        log.debug("Error opening project '" + openProject + "'");
                                    }
                                } else {
                                    // Other paths are loaded as project files. Because this code
                                    // already runs on the UI thread, the file action is run
                                    // directly.
                                    Project p = ProjectManager.getInstance().loadAndOpenProject(projectFile);
                                    OpenAction action = createOpenAction(p, params);
                                    if (action != null) {
                                        action.run();
                                    }
                                }
                            } catch (Exception e) {
                                log.warn("Error opening project '" + openProject + "':", e);
                            }
                        }
                    });
                }

            } else if (printProjects != null) {

                // Lists only the open projects that StudioProject reports as parsed CUBA projects.
                // Their locationHash is the value that exportModelProjectHash must match.
                List<ProjectInfo> projects = Arrays.stream(ProjectManager.getInstance().getOpenProjects())
                        .filter(StudioProject::isCubaProjectParsed)
                        .map(p -> new ProjectInfo(p.getName(), p.getBasePath(), p.getLocationHash()))
                        .collect(Collectors.toList());

                writer.println(new GsonBuilder()
                        .disableHtmlEscaping()
                        .create().toJson(projects));

            } else if (exportModelProjectDest != null && exportModelProjectHash != null) {
                String decodedDest = null;
                try {
                    // The destination arrives URL-encoded in the query and is decoded as UTF-8.
                    decodedDest = URLDecoder.decode(exportModelProjectDest, StandardCharsets.UTF_8.name());
                } catch (UnsupportedEncodingException e) {
                    write(writer, "Unable to decode request");
                }

                // The first parsed CUBA project whose location hash equals the parameter is the
                // export target.
                Optional<Project> first = Arrays.stream(ProjectManager.getInstance().getOpenProjects())
                        .filter(StudioProject::isCubaProjectParsed)
                        .filter(p -> p.getLocationHash().equals(exportModelProjectHash))
                        .findFirst();

                // The model is written only inside the project's own folder, to the path checked.
                Path destination = Paths.get(decodedDest).toAbsolutePath().normalize();
                // The export runs only when a project matched and the normalized destination lies
                // under that project's normalized base path. Normalizing removes "..", so
                // "base/../x" is rejected. If either check fails, nothing is written and no reply
                // line is sent.
                if (first.isPresent()
                        && destination.startsWith(Paths.get(first.get().getBasePath()).toAbsolutePath().normalize())) {
                    ProjectModelExporter modelExporter = ServiceManager.getService(first.get(), ProjectModelExporter.class);
                    modelExporter.exportModel(destination);
                }

            } else {
                write(writer, "No expected request parameters");
            }
        }

        /**
         * Finds a .ipr file inside a directory, preferring the one named after the directory: for
         * directory "app" holding "app.ipr" and "x.ipr", it picks app.ipr. If the path is not a
         * directory or holds no .ipr file, the input comes back unchanged.
         */
        private String findProjectFile(String openProject) {
            File file = new File(openProject);
            if (file.isDirectory()) {
                File[] files = file.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        return name.endsWith(".ipr");
                    }
                });
                // Prefer the .ipr file named after its directory
                for (File f : files) {
                    // Drops the extension, so "app.ipr" becomes "app" for the name comparison,
                    // which ignores case.
                    String fName = f.getName().substring(0, f.getName().lastIndexOf("."));
                    if (fName.equalsIgnoreCase(f.getParentFile().getName())) {
                        return f.getAbsolutePath();
                    }
                }
                // If no .ipr file matches the directory name, the first listed file is used.
                if (files.length > 0) {
                    return files[0].getAbsolutePath();
                }
            }
            return openProject;
        }

        @Nullable
        final OpenAction createOpenAction(Project project, Map<String, String> params) {
            String param = params.get("open");
            OpenAction action = null;
            if (param != null && param.length() > 0) {
                // Format: <path>[::<line>]
                String[] split = param.split("::");
                int line = split.length > 1 ? Integer.parseInt(split[1]) : 0;
                action = new OpenAction(project, split[0], line);
            }
            return action;
        }

        /**
         * Every reply line is also logged at info level.
         */
        void write(PrintWriter writer, String string) {
            log.info(string);
            writer.println(string);
        }
    }
}
