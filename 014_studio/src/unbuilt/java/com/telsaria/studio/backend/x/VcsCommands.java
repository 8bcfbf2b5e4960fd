/*
 * Runs version control commands for project files: add and remove build a command line from the
 * project's VCS configuration with the file's project-relative path as last argument, while
 * initRepository runs fixed git commands. Each command runs synchronously in a given directory,
 * and failures go to the error notifier instead of being thrown.
 */
package com.telsaria.studio.backend.x;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.io.ByteStreams;
import com.telsaria.studio.common.ErrorNotifier;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.VcsConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VcsCommands {
    private Logger logger = LoggerFactory.getLogger(getClass());
    private Project project;
    private ErrorNotifier notifier;

    public VcsCommands(Project project, ErrorNotifier notifier) {
        this.project = project;
        this.notifier = notifier;
    }

    /**
     * Does nothing when the project has no VCS config, the file is missing or outside the project,
     * or copyOriginsPolicy is false and autoAdd is off; copyOriginsPolicy true adds the file
     * regardless of autoAdd.
     */
    public void addFileToVcs(Path path, boolean copyOriginsPolicy) {
        VcsConfig vcsConfig = project.getVcs();
        if (vcsConfig == null || !Files.exists(path))
            return;

        if (!copyOriginsPolicy && !vcsConfig.autoAdd)
            return;

        Path projectPath = Paths.get(project.getPath());
        if (!path.startsWith(projectPath))
            return;

        String relativePath = projectPath.relativize(path).toString();

        logger.debug("Adding " + relativePath + " to " + vcsConfig.name);
        List<String> command = buildCommand(vcsConfig.command, vcsConfig.addArgs, relativePath);
        runCommand(command, projectPath);
    }

    /**
     * A .git entry in the directory marks it as already set up; otherwise git init runs before git
     * add, which needs the repository, though the add still runs if init failed.
     */
    public void initRepository(Path path) {
        if (Files.exists(Paths.get(path.toString(), ".git"))) {
            return;
        }
        // Command for repository initialization
        List<String> command = Arrays.asList("git", "init");
        runCommand(command, path);

        // Now add all files to vcs
        List<String> addCommand = Arrays.asList("git", "add", ".");
        runCommand(addCommand, path);
    }

    /**
     * Unlike adding, removal ignores autoAdd; the file must still exist and lie inside the
     * project.
     */
    public void removeFileFromVcs(Path path) {
        VcsConfig vcsConfig = project.getVcs();
        if (vcsConfig == null || !Files.exists(path))
            return;

        Path projectPath = Paths.get(project.getPath());
        if (!path.startsWith(projectPath))
            return;

        String relativePath = projectPath.relativize(path).toString();
        logger.debug("Removing " + relativePath + " from " + vcsConfig.name);
        List<String> command = buildCommand(vcsConfig.command, vcsConfig.removeArgs, relativePath);
        runCommand(command, projectPath);
    }

    /**
     * Options are split on spaces with empty tokens dropped: cmd "git", options " add  -f " and
     * arg "src/A.java" give [git, add, -f, src/A.java].
     */
    private List<String> buildCommand(String cmd, String options, String arg) {
        List<String> result = new ArrayList<>();
        result.add(cmd);
        for (String token : Splitter.on(' ').trimResults().omitEmptyStrings().split(options))
            result.add(token);
        result.add(arg);
        return result;
    }

    private void runCommand(List<String> command, Path workingDir) {
        try {
            Process process = new ProcessBuilder(command)
                    .directory(workingDir.toFile())
                    .redirectErrorStream(true)
                    .start();
            // Stderr is merged into stdout and read to its end before waitFor, so the child cannot
            // stall on a full pipe while this thread waits.
            byte[] out = ByteStreams.toByteArray(process.getInputStream());
            int exitCode = process.waitFor();
            if (exitCode != 0)
                notifier.showError("'" + Joiner.on(' ').join(command) + "' exit code: " + exitCode + "<br>" + new String(out));
        } catch (IOException e) {
            notifier.showError("'" + Joiner.on(' ').join(command) + "' launch error:<br>" + e);
        } catch (InterruptedException e) {
            // Interruption is not reported to the user; the flag is restored for the caller.
            Thread.currentThread().interrupt();
        }
    }
}
