/*
 * Appends a directory entry to the `.gitignore` in a project's root, writing the result through
 * `FileProc`; it never creates the file.
 */
package com.telsaria.studio.backend.git;

import com.google.common.base.Joiner;
import com.telsaria.studio.backend.FileProc;
import com.telsaria.studio.common.StudioFiles;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class GitWorker {

    private FileProc fileProc;


    public GitWorker(FileProc fileProc) {
        this.fileProc = fileProc;
    }

    /**
     * Returns false only when `.gitignore` is missing, and true when the entry already exists or
     * was added. Existing lines are trimmed before comparing, but `ignoreDir` is not, so " x"
     * never matches.
     */
    public boolean addDirToGitIgnore(String projectPath, String ignoreDir) {
        Path gitIgnoreFile = Paths.get(projectPath, ".gitignore");
        if (!Files.exists(gitIgnoreFile)) {
            return false;
        }

        List<String> gitIgnoreContents = new ArrayList<>(StudioFiles.readLines(gitIgnoreFile));
        for (String content : gitIgnoreContents) {
            if (content.trim().equals(ignoreDir)) {
                return true;
            }
        }

        gitIgnoreContents.add(ignoreDir);
        // Lines are joined with "\n" and no final newline: ["build"] plus ".studio" becomes
        // "build\n.studio".
        String newContents = Joiner.on("\n").join(gitIgnoreContents);
        fileProc.writeString(gitIgnoreFile, newContents);
        return true;
    }
}
