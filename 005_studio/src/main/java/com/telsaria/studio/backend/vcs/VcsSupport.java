/*
 * Runs the project's configured version-control command as a child process to add or remove single
 * files, and can create a git repository. addFile and removeFile return without doing anything
 * when no Vcs is configured, the path does not exist, or it lies outside the project root;
 * otherwise they pass the path relative to that root, with the root as working directory. No
 * method here throws for a failing command: a nonzero exit code or a launch error is printed to
 * the console together with the command line.
 */
package com.telsaria.studio.backend.vcs;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.io.ByteStreams;
import com.telsaria.studio.common.Console;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Vcs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VcsSupport {
    private Logger log = LoggerFactory.getLogger(getClass());

    private Project project;
    private Console console;

    public VcsSupport(Project project, Console console) {
        this.project = project;
        this.console = console;
    }

    public void addFile(Path path, boolean newFile) {
        Vcs vcs = project.getVcs();
        if (vcs == null || !Files.exists(path)) {
            return;
        }

        // For files that already existed, newFile is false and the add runs only when the Vcs sets
        // addIfNotNew.
        if (!newFile && !vcs.addIfNotNew) {
            return;
        }

        Path projectPath = Paths.get(project.getPath());

        // Path.startsWith compares whole name elements, so /work/app2/x is not inside /work/app.
        // Both paths must be in the same form, because an absolute path never starts with a
        // relative one.
        if (!path.startsWith(projectPath))
            return;

        String file = projectPath.relativize(path).toString();
        log.debug("Adding " + file + " to " + vcs.name);
        List<String> command = createCommand(vcs.command, vcs.addArguments, file);
        executeCommand(command, projectPath);
    }

    /**
     * Does nothing if a .git entry already exists. Otherwise it runs git init and then stages
     * every file; a failing init is only printed, and the add still runs.
     */
    public void initGitRepo(Path projectPath) {
        Path gitPath = Paths.get(projectPath.toString(), ".git");
        if (Files.exists(gitPath)) {
            return;
        }

        executeCommand(Arrays.asList("git", "init"), projectPath);
        executeCommand(Arrays.asList("git", "add", "."), projectPath);
    }

    public void removeFile(Path path) {
        Vcs vcs = project.getVcs();
        if (vcs == null || !Files.exists(path)) {
            return;
        }

        Path projectPath = Paths.get(project.getPath());

        if (!path.startsWith(projectPath))
            return;

        String file = projectPath.relativize(path).toString();
        log.debug("Removing " + file + " from " + vcs.name);
        List<String> command = createCommand(vcs.command, vcs.removeArguments, file);
        executeCommand(command, projectPath);
    }

    private List<String> createCommand(String command, String arguments, String file) {
        List<String> list = new ArrayList<>();
        list.add(command);

        // Arguments are split on single spaces with blanks dropped, and there is no quoting, so no
        // argument can contain a space. Example: command "svn" with arguments " add  --parents "
        // and file "src/A.java" gives [svn, add, --parents, src/A.java].
        for (String arg : Splitter.on(' ').trimResults().omitEmptyStrings().split(arguments)) {
            list.add(arg);
        }

        list.add(file);
        return list;
    }

    private void executeCommand(List<String> command, Path workDir) {
        try {
            // redirectErrorStream merges stderr into stdout, so reading one stream captures all
            // output, and a chatty stderr cannot fill a pipe nobody drains.
            Process process = new ProcessBuilder(command)
                    .directory(workDir.toFile())
                    .redirectErrorStream(true)
                    .start();
            byte[] processOutput;
            // Closing the child's stdin gives it end-of-input, so a command that prompts does not
            // wait forever. Stdout is read to the end before waitFor to avoid a deadlock on a full
            // pipe.
            try (OutputStream in = process.getOutputStream();
                    InputStream out = process.getInputStream();
                    InputStream err = process.getErrorStream()) {
                processOutput = ByteStreams.toByteArray(out);
            }
            int exitCode = process.waitFor();
            if (exitCode != 0) {
                // The output bytes are decoded with the platform default charset and inserted as
                // is into the HTML console line.
                console.printlnHtml("'" + Joiner.on(' ').join(command) + "' exit code: " + String.valueOf(exitCode) + "<br>" + new String(processOutput));
            }
        } catch (IOException e) {
            console.printlnHtml("'" + Joiner.on(' ').join(command) + "' launch error:<br>" + e);
        } catch (InterruptedException e) {
            // Restoring the interrupt flag lets the caller's thread see the interruption; the
            // command's result is then simply dropped.
            Thread.currentThread().interrupt();
        }
    }
}
