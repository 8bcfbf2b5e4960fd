/*
 * Walks a directory tree and hands each regular HTML file to the owning loader to be parsed into a
 * component. Each non-null result is appended directly to the project's component list. The raw
 * SimpleFileVisitor type is extended, so visitFile receives an Object and casts it to Path before
 * delegating.
 */
package com.telsaria.studio.backend.polymer;

import com.telsaria.studio.common.model.polymer.PolymerComponent;

import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

class ComponentFileVisitor extends SimpleFileVisitor {

    /**
     * Gives access to both parseComponent and the project whose component list is filled.
     */
    final PolymerProjectLoader owner;

    ComponentFileVisitor(PolymerProjectLoader owner) {
        this.owner = owner;
    }

    public FileVisitResult visitComponent(Path file, BasicFileAttributes attr) {
        // Directories and non-HTML files are skipped, but CONTINUE is still returned so the walk
        // goes on.
        if (attr.isRegularFile() && !Files.isDirectory(file) && PolymerProjectLoader.isHtmlName(file.getFileName().toString())) {
            PolymerComponent component = owner.parseComponent(file);
            if (component != null) {
                owner.app.getPolymerProject().getComponents().add(component);
            }
            return FileVisitResult.CONTINUE;
        }

        return FileVisitResult.CONTINUE;
    }

    @Override
    public FileVisitResult visitFile(Object file, BasicFileAttributes attr) {
        return visitComponent((Path) file, attr);
    }
}
