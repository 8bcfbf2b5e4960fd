/*
 * Points a front module's .env files at a new module prefix. updateModulePrefix lists the files
 * directly inside the front module directory and passes each one whose name starts with ".env" to
 * processEnvFile. That method replaces the old module name in REACT_APP_CUBA_URL and PUBLIC_URL
 * lines and rewrites the file.
 */
package com.telsaria.studio.backend.pm;

import com.telsaria.studio.backend.polymer.FrontDesignHelper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

class ReactModuleUpdater {

    final ProjectWriter writer;

    ReactModuleUpdater(ProjectWriter writer) {
        this.writer = writer;
    }

    public void updateModulePrefix(String newPrefix, String restartedModuleName) {
        Path frontModulePath = FrontDesignHelper.getFrontModulePath(writer.project);
        File dir = frontModulePath.toFile();

        // listFiles returns null when the path is not a readable directory; that case and an empty
        // directory both change nothing.
        File[] files = dir.listFiles();
        if (files == null || files.length == 0)
            return;

        for (File dotEnvFile : files) {
            if (dotEnvFile.getName().startsWith(".env")) {
                processEnvFile(dotEnvFile, newPrefix, restartedModuleName);
            }
        }
    }

    private void processEnvFile(File file, String newPrefix, String restartedModuleName) {
        try {
            try (Stream<String> stream = Files.lines(file.toPath())) {
                List<String> replaced = stream.map(line -> {
                    if (line.startsWith("REACT_APP_CUBA_URL") || line.startsWith("PUBLIC_URL")) {
                        // String.replace changes every occurrence in the line. For example,
                        // "PUBLIC_URL=/app-front/" with name "app" and prefix "shop" becomes
                        // "PUBLIC_URL=/shop-front/".
                        line = line.replace(restartedModuleName, newPrefix);
                    }
                    return line;
                }).collect(Collectors.toList());
                // The file is rewritten in UTF-8 even if no line changed. An IOException is
                // rethrown unchecked, so it stops the loop over any remaining .env files.
                Files.write(file.toPath(), replaced);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
