/*
 * Rewrites the URL prefix in the front module's .env files after the module prefix changes.
 * updateModulePrefix lists the front module directory and hands each file whose name starts with
 * .env to processEnvFile. That method reads all lines, swaps the prefix only on lines starting
 * with the two URL keys, and writes the whole file back in place.
 */
package com.telsaria.studio.backend.pm;

import com.telsaria.studio.backend.polymer.FrontDesignHelper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

class ReactModuleUpdater {
    final ProjectWriter projectWriter;

    ReactModuleUpdater(ProjectWriter projectWriter) {
        this.projectWriter = projectWriter;
    }

    public void updateModulePrefix(String newModulePrefix, String oldModulePrefix) {

        File[] frontFiles = FrontDesignHelper.getFrontModulePath(projectWriter.project)
                .toFile()
                .listFiles();

        // listFiles gives null when the directory is missing or unreadable, and an empty array
        // when it holds nothing; in both cases no file is changed.
        if (frontFiles == null || frontFiles.length == 0) {
            return;
        }

        for (File frontFile : frontFiles) {
            if (!frontFile.getName()
                    .startsWith(".env")) {
                continue;
            }

            processEnvFile(frontFile, newModulePrefix, oldModulePrefix);
        }
    }

    private void processEnvFile(File file, String newModulePrefix, String oldModulePrefix) {
        try (Stream<String> lines = Files.lines(file.toPath())) {
            List<String> replaced = lines
                    .map(line -> {
                        if (line.startsWith("REACT_APP_CUBA_URL") || line.startsWith("PUBLIC_URL")) {
                            // This is a literal replacement of every occurrence in the line. For
                            // example, with old prefix app and new prefix shop, PUBLIC_URL=/app/
                            // becomes PUBLIC_URL=/shop/.
                            return line.replace(oldModulePrefix, newModulePrefix);
                        }

                        return line;
                    }).collect(Collectors.toList());

            Files.write(file.toPath(), replaced);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
