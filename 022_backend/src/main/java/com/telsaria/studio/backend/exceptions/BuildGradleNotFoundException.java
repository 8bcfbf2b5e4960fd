/*
 * Builds a checked exception whose message names the missing build.gradle by absolute path,
 * optionally keeping the underlying cause; a null path throws NullPointerException while the
 * message is built.
 */
package com.telsaria.studio.backend.exceptions;

import java.nio.file.Path;

public class BuildGradleNotFoundException extends Exception {
    public BuildGradleNotFoundException(Path path) {
        super("build.gradle not found: " + path.toAbsolutePath().toString());
    }

    public BuildGradleNotFoundException(Path path, Throwable e) {
        super("build.gradle not found: " + path.toAbsolutePath().toString(), e);
    }
}
