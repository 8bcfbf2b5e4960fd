/*
 * Checked exception whose message names the absolute form of the given path, optionally with a
 * cause; a relative path is resolved against the working directory.
 */
package com.telsaria.studio.common.exceptions;

import java.nio.file.Path;

public class BuildGradleNotFoundException extends Exception {
    public BuildGradleNotFoundException(Path path) {
        super("build.gradle not found: " + path.toAbsolutePath().toString());
    }

    public BuildGradleNotFoundException(Path path, Throwable cause) {
        super("build.gradle not found: " + path.toAbsolutePath().toString(), cause);
    }
}
