/*
 * Builds a URL that asks an IDE listening on localhost to open a project file at a given line, and
 * passes it to the owner's sendRequest. It is a Runnable, so the owner can run it on an executor.
 */
package com.telsaria.studio.common;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;

class IdeOpenTask implements Runnable {

    final Path relativePath;
    final int line;

    final IdeIntegration owner;

    IdeOpenTask(IdeIntegration owner, Path relativePath, int line) {
        this.owner = owner;
        this.relativePath = relativePath;
        this.line = line;
    }

    @Override
    @Background
    public void run() {
        // Resolving against the project directory makes the open parameter an absolute path,
        // followed by '::' and the line.
        Path fullPath = Paths.get(owner.project.getPath()).resolve(relativePath);

        try {
            URL url = new URL("http://localhost:" + owner.port + "/?" +
                    "project=" + owner.project.getPath() + "/" + owner.project.getName() + ".ipr" + "&" +
                    "open=" + fullPath + "::" + line);
            owner.sendRequest(url);
        } catch (MalformedURLException e) {
            // The exception surfaces through the Future of whoever submitted this task.
            throw new RuntimeException(e);
        }
    }
}
