/*
 * Carries a screen descriptor's text and disk path, plus whether the screen counts as belonging to
 * the current project.
 */
package com.telsaria.studio.backend.screen;

import java.nio.file.Path;

public class ScreenFile {
    public String content;
    public boolean inProject = true;
    public Path path;


    public ScreenFile(String content, boolean inProject, Path path) {
        this.content = content;
        this.inProject = inProject;
        this.path = path;
    }
}
