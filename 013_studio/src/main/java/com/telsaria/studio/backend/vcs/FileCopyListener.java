/*
 * Mirrors file additions and removals in a project into its version control system by running the
 * configured VCS command as an external process in the project directory. It can also create a git
 * repository for a downloaded project. addFile and removeFile both do nothing when the project has
 * no VCS, when the file does not exist, or when the path lies outside the project. Otherwise they
 * pass the project-relative path to buildCommand and then to runCommand. Command failures are
 * reported to the OutputSink rather than thrown.
 */
package com.telsaria.studio.backend.vcs;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.io.ByteStreams;
import com.telsaria.studio.common.OutputSink;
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

public class FileCopyListener {

    private Logger log = LoggerFactory.getLogger(getClass());

    private Project project;

    private OutputSink output;

    public FileCopyListener(Project project, OutputSink output) {
        this.project = project;
        this.output = output;
    }

    public void addFile(Path path, boolean force) {
        Vcs vcs = project.getVcs();
        if (vcs == null || !Files.exists(path))
            return;

        // force adds the file even when the VCS does not add existing (not new) files.
        if (force || vcs.addIfNotNew) {
            Path projectPath = Paths.get(project.getPath());
            // startsWith compares whole path elements, not characters, so with project /p a file
            // /p2/x is rejected. Both paths must also have the same form (absolute or relative) to
            // match.
            if (!path.startsWith(projectPath))
                return;

            Path relativize = projectPath.relativize(path);
            String pathString = relativize.toString();

            log.debug("Adding " + pathString + " to " + vcs.name);
            List<String> cmd = buildCommand(vcs.command, vcs.addArguments, pathString);

            runCommand(cmd, projectPath);
        }
    }

    /**
     * Skips the step when a .git entry already exists. git init runs before git add because the
     * add needs the repository. runCommand does not stop on failure, so if init fails the add
     * still runs and reports its own error.
     */
    public void initRepository(Path downloadedProjectPath) {
        if (Files.exists(Paths.get(downloadedProjectPath.toString(), ".git"))) {
            return;
        }
        runCommand(Arrays.asList("git", "init"), downloadedProjectPath);
        runCommand(Arrays.asList("git", "add", "."), downloadedProjectPath);
    }

    /**
     * Must be called while the file still exists, because a missing file makes this return without
     * running anything.
     */
    public void removeFile(Path path) {
        Vcs vcs = project.getVcs();
        if (vcs == null || !Files.exists(path))
            return;

        Path projectPath = Paths.get(project.getPath());
        if (!path.startsWith(projectPath))
            return;

        Path relativize = projectPath.relativize(path);
        String pathString = relativize.toString();

        log.debug("Removing " + pathString + " from " + vcs.name);
        List<String> cmd = buildCommand(vcs.command, vcs.removeArguments, pathString);

        runCommand(cmd, projectPath);
    }

    private List<String> buildCommand(String vcsCommand, String vcsOptions, String relPath) {
        List<String> cmd = new ArrayList<>();
        cmd.add(vcsCommand);

        // The path is appended as one separate element, so spaces inside it survive. Example:
        // command "git" with options "rm  --cached" and path src/A.java gives [git, rm, --cached,
        // src/A.java]; the double space yields no empty argument.
        Iterable<String> split = Splitter.on(' ').trimResults().omitEmptyStrings().split(vcsOptions);
        for (String option : split) {
            cmd.add(option);
        }
        cmd.add(relPath);
        return cmd;
    }

    private void runCommand(List<String> cmd, Path projectPath) {
        try {
            // Stderr is merged into stdout, so reading only the input stream captures all output.
            // Reading it to the end before waitFor keeps the child from blocking on a full pipe.
            Process process = new ProcessBuilder(cmd)
                    .directory(projectPath.toFile())
                    .redirectErrorStream(true)
                    .start();

            byte[] output;
            try (OutputStream in = process.getOutputStream();
                    InputStream out = process.getInputStream();
                    InputStream err = process.getErrorStream()) {
                output = ByteStreams.toByteArray(out);
            }

            int exitValue = process.waitFor();
            if (exitValue != 0) {
                // Output bytes are decoded with the platform default charset and joined to the
                // message with an HTML line break.
                this.output.writeError("'" + Joiner.on(' ').join(cmd) + "' exit code: " + String.valueOf(exitValue) + "<br>"
                        + new String(output));
            }
        } catch (IOException e) {
            this.output.writeError("'" + Joiner.on(' ').join(cmd) + "' launch error:<br>" + String.valueOf(e));
        } catch (InterruptedException e) {
            // Restores the interrupt flag and reports nothing to the sink.
            Thread.currentThread().interrupt();
        }
    }
}
