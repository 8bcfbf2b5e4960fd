/*
 * Checked exception whose message names the missing build.gradle path, with an optional cause.
 */
package com.telsaria.studio.common.exceptions;

import java.nio.file.Path;

public class BuildGradleNotFoundException extends Exception {

    public BuildGradleNotFoundException(Path buildGradlePath) {
        // The path is made absolute first, so a relative build.gradle is reported in full,
        // resolved against the working directory.
        super("build.gradle not found: " + buildGradlePath.toAbsolutePath().toString());
    }

    public BuildGradleNotFoundException(Path buildGradlePath, Throwable cause) {
        super("build.gradle not found: " + buildGradlePath.toAbsolutePath().toString(), cause);
    }
}
