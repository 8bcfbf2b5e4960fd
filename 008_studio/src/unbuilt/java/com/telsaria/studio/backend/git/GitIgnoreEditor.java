/*
 * Appends an entry to an existing .gitignore under basePath unless a line with the same trimmed
 * text is already there. The rewritten file is sent through the injected ManagedFileOperations
 * rather than written directly.
 */
package com.telsaria.studio.backend.git;

import com.google.common.base.Joiner;
import com.telsaria.studio.backend.ManagedFileOperations;
import com.telsaria.studio.common.FileUtils2;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class GitIgnoreEditor {

    private ManagedFileOperations fileWriter;

    public GitIgnoreEditor(ManagedFileOperations fileWriter) {
        this.fileWriter = fileWriter;
    }

    /**
     * Returns false only when no .gitignore exists; a present or newly added entry gives true.
     * Only the stored lines are trimmed before comparing, not ignoreEntry. Lines are rejoined with
     * "\n" and no trailing newline.
     */
    public boolean addIgnoreEntry(String basePath, String ignoreEntry) {
        Path gitIgnorePath = Paths.get(basePath, ".gitignore");
        if (!Files.exists(gitIgnorePath)) {
            return false;
        }

        List<String> currentLines = new ArrayList<>(FileUtils2.readLines(gitIgnorePath));
        for (String entry : currentLines) {
            if (entry.trim().equals(ignoreEntry)) {
                return true;
            }
        }
        currentLines.add(ignoreEntry);

        String content = Joiner.on("\n").join(currentLines);
        fileWriter.writeFile(gitIgnorePath, content);
        return true;
    }
}
