/*
 * Walks a layouts folder and adds one ValuePath for each .html file to the caller's collection.
 * Each entry pairs the file's path with its name relative to the walk root, minus the .html
 * suffix.
 */
package com.telsaria.studio.ui.sd.layout.components.htmltemplate;

import com.telsaria.studio.common.FileUtils;
import com.telsaria.studio.common.model.ValuePath;
import lombok.SneakyThrows;

import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Collection;

class TemplateFileVisitor extends SimpleFileVisitor<Path> {
    private ChoiceTemplateWindow window;

    private Path templatePath;
    private Collection<ValuePath> result;
    public TemplateFileVisitor(ChoiceTemplateWindow window, Path templatePath, Collection<ValuePath> result) {
        super();

        this.window = window;
        this.templatePath = templatePath;
        this.result = result;
    }

    @Override
    @SneakyThrows
    public FileVisitResult visitFile(Path path, BasicFileAttributes attrs) {
        super.visitFile(path, attrs);
        if (!attrs.isDirectory()) {
            String fileName = path.getFileName().toString();
            if (fileName.endsWith(".html")) {
                // Drops the root's name elements, so with root layouts the file
                // layouts/sub/main.html gives sub/main.html, and then sub/main once the suffix is
                // cut.
                Path relative = path.subpath(templatePath.getNameCount(), path.getNameCount());
                String relativePath = FileUtils.asString(relative);
                if (relativePath.endsWith(".html"))
                    relativePath = relativePath.substring(0, relativePath.length() - ".html".length());
                result.add(new ValuePath(relativePath, path));
            }
        }
        return FileVisitResult.CONTINUE;
    }
}
