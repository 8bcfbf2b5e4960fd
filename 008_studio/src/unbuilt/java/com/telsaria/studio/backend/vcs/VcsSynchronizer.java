/*
 * Runs version-control commands on project files as external processes. addToVcs and removeFromVcs
 * build each command from the project's VcsSettings: the executable, then the words of the
 * configured add or remove command, then the path relative to the project root. initRepository
 * runs git init and git add . in a directory that has no .git entry. A non-zero exit code or a
 * failed launch is reported through the ErrorNotifier, with the process output included for a
 * non-zero exit.
 */
package com.telsaria.studio.backend.vcs;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.io.ByteStreams;
import com.telsaria.studio.common.ErrorNotifier;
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

public class VcsSynchronizer {

    private Logger log = LoggerFactory.getLogger(getClass());

    private Project project;
    private ErrorNotifier notifier;

    public VcsSynchronizer(Project project, ErrorNotifier notifier) {
        this.project = project;
        this.notifier = notifier;
    }

    public void addToVcs(Path path, boolean delayed) {
        VcsSettings vcs = project.getVcs();
        // Nothing runs when the project has no VCS settings or the path does not exist.
        if (vcs == null || !Files.exists(path))
            return;
        // A delayed add runs even with autoAdd off; an immediate add needs autoAdd.
        if (!delayed && !vcs.autoAdd)
            return;
        Path projectPath = Paths.get(project.getPath());
        // Paths outside the project are skipped; e.g. project /p and path /p/src/A.java give the
        // name src/A.java.
        if (!path.startsWith(projectPath))
            return;

        String name = projectPath.relativize(path).toString();
        log.debug("Adding " + name + " to " + vcs.name);
        runGit(buildCommand(vcs.executable, vcs.addCommand, name), projectPath);
    }

    public void initRepository(Path loadedProjectDir) {
        // An existing .git entry means the repository is already there, so neither command runs.
        if (Files.exists(Paths.get(loadedProjectDir.toString(), ".git"))) {
            return;
        }
        runGit(Arrays.asList("git", "init"), loadedProjectDir);
        runGit(Arrays.asList("git", "add", "."), loadedProjectDir);
    }

    public void removeFromVcs(Path path) {
        VcsSettings vcs = project.getVcs();
        if (vcs == null || !Files.exists(path))
            return;
        Path projectPath = Paths.get(project.getPath());
        if (!path.startsWith(projectPath))
            return;
        String name = projectPath.relativize(path).toString();

        log.debug("Removing " + name + " from " + vcs.name);
        runGit(buildCommand(vcs.executable, vcs.removeCommand, name), projectPath);
    }

    private List<String> buildCommand(String vcs, String command, String filename) {
        List<String> commandBuilder = new ArrayList<>();
        commandBuilder.add(vcs);
        // Example: executable "git" and command "add  -f" give [git, add, -f, src/A.java]; the
        // empty word between the two spaces is dropped.
        for (String cmd : Splitter.on(' ').trimResults().omitEmptyStrings().split(command)) {
            commandBuilder.add(cmd);
        }
        commandBuilder.add(filename);
        return commandBuilder;
    }

    private void runGit(List<String> command, Path dir) {
        try {
            // Error output is merged into standard output, and all of it is read before waitFor,
            // so the output shown covers both streams.
            Process p = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
            byte[] output = ByteStreams.toByteArray(p.getInputStream());
            int exitCode = p.waitFor();
            if (exitCode != 0) {
                // The output bytes are decoded with the platform default charset and follow an
                // HTML line break.
                notifier.showError("'" + Joiner.on(' ').join(command) + "'" + " exit code: " + exitCode + "<br>"
                        + new String(output));
            }
        } catch (IOException e) {
            notifier.showError("'" + Joiner.on(' ').join(command) + "'" + " launch error:<br>" + e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag; no error is shown in this case.
            Thread.currentThread().interrupt();
        }
    }
}
