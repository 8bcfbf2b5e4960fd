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
    final ProjectWriter projectWriter;

    ReactModuleUpdater(ProjectWriter projectWriter) {
        this.projectWriter = projectWriter;
    }

    /**
     * Only top-level files of the front module whose names start with ".env" are rewritten. An
     * empty or unlistable directory is a no-op.
     */
    public void updateModulePrefix(String newPrefix, String oldPrefixS) {
        Path frontModulePath = FrontDesignHelper.getFrontModulePath(projectWriter.project);
        File[] files = frontModulePath.toFile().listFiles();
        if (files == null || files.length == 0) {
            return;
        }
        for (File file : files) {
            if (file.getName().startsWith(".env")) {
                processEnvFile(file, newPrefix, oldPrefixS);
            }
        }
    }

    private void processEnvFile(File envFile, String newPrefix, String oldPrefix) {
        try {
            Stream<String> oldFIle = Files.lines(envFile.toPath());
            List<String> newFile = oldFIle
                    .map(s -> {
                        // Only REACT_APP_CUBA_URL and PUBLIC_URL lines change, and every literal
                        // occurrence of oldPrefix on them is replaced. For example,
                        // "PUBLIC_URL=/app-front/" with "app" -> "shop" becomes "/shop-front/".
                        if (!s.startsWith("REACT_APP_CUBA_URL") && !s.startsWith("PUBLIC_URL")) {
                            return s;
                        }
                        return s.replace(oldPrefix, newPrefix);
                    })
                    .collect(Collectors.toList());
            Files.write(envFile.toPath(), newFile);
            oldFIle.close();
        } catch (IOException e) {
            // I/O failures are rethrown unchecked to the caller.
            throw new RuntimeException(e);
        }
    }
}
