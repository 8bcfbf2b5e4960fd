/*
 * Serves as a file visitor over core module sources to find the Java or Groovy class that
 * implements a given interface name. Files.walkFileTree calls visitFile for each file, which
 * delegates to checkFile; the first match is kept in foundClassName and read back through
 * getFoundClassName after the walk. The walk is never stopped early, but once a match exists every
 * later file is skipped.
 */
package com.telsaria.studio.backend.service;

import com.telsaria.studio.backend.ast.SourceLanguages;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.QualifiedName;
import com.telsaria.studio.common.StudioPatterns;
import com.telsaria.studio.common.model.CoreModule;
import com.telsaria.studio.common.model.Language;

import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.regex.Matcher;

class ServiceClassFinder extends SimpleFileVisitor {
    private Path sourceRoot;
    private String targetClassName;
    private QualifiedName foundClassName;
    final ServiceGenerator generator;

    public ServiceClassFinder(ServiceGenerator generator, String interfaceClassName) {
        this.generator = generator;
        this.targetClassName = interfaceClassName;
        // This root must be the same directory the walk starts from, since a match's path is
        // relativised against it to build the class name.
        this.sourceRoot = generator.project.getModule(CoreModule.class).getSrcPath();
    }

    @Override
    public FileVisitResult visitFile(Object o, BasicFileAttributes basicFileAttributes) {
        return checkFile((Path) o, basicFileAttributes);
    }

    public FileVisitResult checkFile(Path path, BasicFileAttributes basicFileAttributes) {
        boolean process = basicFileAttributes.isRegularFile()
                && !Files.isDirectory(path)
                && foundClassName == null;
        if (!process) {
            return FileVisitResult.CONTINUE;
        }
        Matcher matcher;
        String fileContent;

        if (!SourceLanguages.endsWithAny(path, Language.JAVA.getExt(), Language.GROOVY.getExt())) {
            return FileVisitResult.CONTINUE;
        }

        fileContent = FileUtils2.readFile(path);

        // remove all comments
        fileContent = StudioPatterns.SERVICE_COMMENT_PATTERN.matcher(fileContent).replaceAll("");
        // search for a class implementing the interface
        matcher = StudioPatterns.serviceImplementsPattern(targetClassName).matcher(fileContent);
        // Comments are stripped before matching, so an implements clause inside a comment does not
        // count as a match.
        boolean find = matcher.find();
        if (!find) {
            return FileVisitResult.CONTINUE;
        }

        // The class name is built from the file's path relative to the core source root.
        foundClassName = QualifiedName.fromPath(sourceRoot.relativize(path));
        return FileVisitResult.CONTINUE;
    }

    public QualifiedName getFoundClassName() {
        return this.foundClassName;
    }
}
