/*
 * Pairs a class-path location with a flag saying whether it is Java; both fixed at construction,
 * no setters.
 */
package com.telsaria.studio.common;

import java.nio.file.Path;

public class ClassPathOptions {
    private final Path classPath;
    private final boolean isJava;

    public ClassPathOptions(Path classPath, boolean isJava) {
        this.classPath = classPath;
        this.isJava = isJava;
    }

    public Path getClassPath() {
        return classPath;
    }

    public boolean isJava() {
        return isJava;
    }
}
