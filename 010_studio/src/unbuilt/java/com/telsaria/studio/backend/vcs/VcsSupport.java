/*
 * Runs version-control commands for project files as external processes in the project directory.
 * addToVcs and removeFromVcs read the project's VCS settings, turn the file into a path relative
 * to the project root, and build a command from the configured executable, its space-separated
 * argument string and that path. initRepository instead runs git init then git add in a directory
 * without a .git entry. Launch errors and non-zero exit codes go to the error reporter with the
 * command line and any output.
 */
package com.telsaria.studio.backend.vcs;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.io.ByteStreams;
import com.telsaria.studio.common.ErrorReporter;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.VcsSettings;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VcsSupport {
    private Logger log = LoggerFactory.getLogger(this.getClass());
    private Project project;
    private ErrorReporter notifier;

    public VcsSupport(Project project, ErrorReporter notifier) {
        this.project = project;
        this.notifier = notifier;
    }

    public void addToVcs(Path file, boolean force) {
        VcsSettings vcs = project.getVcs();
        // Nothing happens without VCS settings or when the file is not on disk.
        if (vcs == null || !Files.exists(file)) {
            return;
        }

        // Runs only when forced or when the settings enable auto-add.
        if (force || vcs.autoAdd) {
            Path projectPath = Paths.get(project.getPath());
            // Files outside the project root are skipped, since the relative path handed to the
            // tool is resolved from the project directory.
            if (!file.startsWith(projectPath)) {
                return;
            }
            String relativePath = projectPath.relativize(file).toString();
            log.debug("Adding " + relativePath + " to " + vcs.name);

            // e.g. command "git", add arguments "add" and path "src/A.java" give the list git,
            // add, src/A.java.
            List<String> command = buildCommand(vcs.command, vcs.addArgs, relativePath);
            runCommand(command, projectPath);
        }
    }

    public void initRepository(Path projectPath) {
        // A directory that already has .git is left alone, so repeated calls do not reinitialize.
        if (Files.exists(Paths.get(projectPath.toString(), ".git"))) {
            return;
        }

        List<String> initCommand = Arrays.asList("git", "init");
        List<String> addCommand = Arrays.asList("git", "add", ".");

        // Init runs before add; add still runs if init failed, because runCommand only reports
        // failures and returns nothing.
        runCommand(initCommand, projectPath);
        runCommand(addCommand, projectPath);
    }

    public void removeFromVcs(Path file) {
        VcsSettings vcs = project.getVcs();
        if (vcs == null || !Files.exists(file)) {
            return;
        }

        // Unlike addToVcs there is no force or auto flag: removal runs whenever settings exist and
        // the file is inside the project.
        Path projectPath = Paths.get(project.getPath());
        if (!file.startsWith(projectPath)) {
            return;
        }
        String relativePath = projectPath.relativize(file).toString();
        log.debug("Removing " + relativePath + " from " + vcs.name);

        List<String> command = buildCommand(vcs.command, vcs.removeArgs, relativePath);
        runCommand(command, projectPath);
    }

    private List<String> buildCommand(String vcsCmd, String argStr, String relativePath) {
        List<String> command = new ArrayList<>();
        command.add(vcsCmd);
        // Trimming and dropping empties means runs of spaces yield no empty arguments, e.g. " rm
        // --cached " gives rm and --cached.
        for (String arg : Splitter.on(' ').trimResults().omitEmptyStrings().split(argStr)) {
            command.add(arg);
        }
        command.add(relativePath);
        return command;
    }

    private void runCommand(List<String> command, Path dir) {
        try {
            ProcessBuilder pb = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true);

            Process process = pb.start();
            // Output is read to the end before waitFor so the child cannot stall on a full pipe.
            byte[] bytes = ByteStreams.toByteArray(process.getInputStream());
            int exitCode = process.waitFor();

            if (exitCode != 0) {
                // The report joins the command with spaces and appends the captured output after
                // an HTML line break.
                notifier.report("'" + Joiner.on(' ').join(command) + "' exit code: " + exitCode
                        + "<br>" + new String(bytes));
            }
        } catch (IOException e) {
            notifier.report("'" + Joiner.on(' ').join(command) + "' launch error:<br>" + e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag; nothing is reported in this case.
            Thread.currentThread().interrupt();
        }
    }
}
