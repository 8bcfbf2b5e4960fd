/*
 * Walks a directory tree and adds each directory that directly contains the settings file to a
 * list supplied by the caller, in the order the walk reaches them.
 */
package com.telsaria.studio.backend.templates;

import com.telsaria.studio.backend.template.ApplicationTemplateLoader;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.List;

public class TemplateDirVisitor extends SimpleFileVisitor {

    /**
     * Shared with the caller, which reads the collected paths once the walk ends; this class only
     * appends to it.
     */
    final List foundDirs;
    final ApplicationTemplateLoader owner;

    public TemplateDirVisitor(ApplicationTemplateLoader owner, List foundDirs) {
        super();
        this.owner = owner;
        this.foundDirs = foundDirs;
    }

    public FileVisitResult collectTemplateDir(Path dir, BasicFileAttributes attrs)
            throws IOException
    {
        Path settings = dir.resolve(ApplicationTemplateLoader.SETTINGS_FILE_NAME);
        if (Files.exists(settings)) {
            foundDirs.add(dir);
        }

        // The base visitor returns CONTINUE, so the walk still enters a matched directory and can
        // find template directories nested inside it.
        return super.preVisitDirectory(dir, attrs);
    }

    @Override
    public FileVisitResult preVisitDirectory(Object dir, BasicFileAttributes attrs)
            throws IOException
    {
        // The raw SimpleFileVisitor type passes the directory as Object, so it is cast to Path
        // here.
        return collectTemplateDir((Path) dir, attrs);
    }

}
