/*
 * Appends a line to an existing .gitignore in a given directory unless an equal line is already
 * present, and writes the result through ProjectFileService.
 */
package com.telsaria.studio.backend.git;

import com.google.common.base.Joiner;
import com.telsaria.studio.backend.ProjectFileService;
import com.telsaria.studio.common.FileUtils2;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class GitIgnoreUpdater {
    private ProjectFileService fileStorage;

    public GitIgnoreUpdater(ProjectFileService fileStorage) {
        this.fileStorage = fileStorage;
    }

    /**
     * Returns false only when the directory has no .gitignore, and such a file is never created.
     * An existing match and a fresh append both return true. Matching trims the file's lines but
     * not the entry.
     */
    public boolean addIgnoreEntry(String directory, String entry) {
        Path gitignore = Paths.get(directory, ".gitignore");
        if (!Files.exists(gitignore))
            return false;

        List<String> lines = new ArrayList<>(FileUtils2.readLines(gitignore));
        for (String line : lines) {
            if (line.trim().equals(entry))
                return true;
        }

        lines.add(entry);
        // The lines are rejoined with \n, so the written file has no trailing newline.
        String content = Joiner.on("\n").join(lines);
        fileStorage.writeFile(gitignore, content);

        return true;
    }
}
