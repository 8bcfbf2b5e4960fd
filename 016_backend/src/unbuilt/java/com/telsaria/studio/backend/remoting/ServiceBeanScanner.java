/*
 * Walks a source tree as a file visitor. For every Java or Groovy file, it checks which of the
 * given services' interface simple names appear in the text once comments are stripped. Each hit
 * maps the service to the class name derived from the file's path relative to the project source
 * root. The caller reads the finished map after the walk.
 */
package com.telsaria.studio.backend.remoting;

import com.telsaria.studio.backend.visit.SourceLanguages;
import com.telsaria.studio.common.ClassName;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.SourcePatterns;
import com.telsaria.studio.common.model.SourceLanguage;
import com.telsaria.studio.common.model.SourceRoot;
import com.telsaria.studio.common.model.ServiceDescriptor;

import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

// Finds the source files that reference each service interface
class ServiceBeanScanner extends SimpleFileVisitor {

    /**
     * Holds one entry per service. If several files reference the same interface, the file visited
     * last wins, so the result depends on walk order.
     */
    private Map<ServiceDescriptor, ClassName> matches = new HashMap<>();
    private Path sourceRoot;
    private Collection<ServiceDescriptor> services;

    final ServiceSourceManager manager;

    public ServiceBeanScanner(ServiceSourceManager manager, Collection services) {
        this.manager = manager;
        this.services = services;
        this.sourceRoot = manager.project.getFolder(SourceRoot.class).getSrcPath();
    }

    @Override
    public FileVisitResult visitFile(Object path, BasicFileAttributes attributes) {
        return visitSourceFile((Path) path, attributes);
    }

    public FileVisitResult visitSourceFile(Path file, BasicFileAttributes attrs) {
        if (!attrs.isRegularFile() || Files.isDirectory(file)) {
            return FileVisitResult.CONTINUE;
        }
        if (SourceLanguages.isSourceFile(file, SourceLanguage.JAVA.getExt(), SourceLanguage.GROOVY.getExt())) {
            String content = FileUtils2.read(file);
            // Comments are removed first, so an interface mentioned only in a comment does not
            // count as a reference.
            content = SourcePatterns.COMMENTS.matcher(content).replaceAll("");
            for (ServiceDescriptor serviceDescriptor: services) {
                Pattern pattern = SourcePatterns.forClass(serviceDescriptor.getInterfaceClassName().getSimpleName());
                if (pattern.matcher(content).find()) {
                    // The path is relativized against the source root taken in the constructor, so
                    // the walk must stay inside that root for the derived class name to hold.
                    matches.put(serviceDescriptor,
                            ClassName.fromPath(sourceRoot.relativize(file)));
                }
            }
        }
        return FileVisitResult.CONTINUE;
    }

    public Map<ServiceDescriptor, ClassName> getMatches() {
        return matches;
    }
}
