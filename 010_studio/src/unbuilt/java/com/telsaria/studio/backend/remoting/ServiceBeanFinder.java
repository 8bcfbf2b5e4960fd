/*
 * Finds, for each candidate service definition, the class that implements its interface by
 * scanning source files, and collects a map from definition to implementing class name.
 * ServiceGenerator.findServiceBeans passes it to Files.walkFileTree over the core module sources
 * and then reads getMatches.
 */
package com.telsaria.studio.backend.remoting;

import com.telsaria.studio.backend.ast.AstUtils;
import com.telsaria.studio.common.ClassNames;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.Patterns;
import com.telsaria.studio.common.model.BeanDefinition;
import com.telsaria.studio.common.model.CoreModule;
import com.telsaria.studio.common.model.Language;

import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

class ServiceBeanFinder extends SimpleFileVisitor{
    private Collection<BeanDefinition> candidates;
    /**
     * Filled during the walk; a later matching file replaces an earlier one for the same
     * definition.
     */
    private Map<BeanDefinition, ClassNames> matchedServices = new HashMap<>();
    final ServiceGenerator generator;
    private Path sourceRoot;

    public ServiceBeanFinder(ServiceGenerator generator, Collection candidates) {
        super();
        this.generator = generator;

        this.candidates = candidates;
        sourceRoot = generator.project.getModule(CoreModule.class).getSrcPath();
    }

    public FileVisitResult visitSourceFile(Path path, BasicFileAttributes attrs) {
        if (!attrs.isRegularFile() || Files.isDirectory(path))
            return FileVisitResult.CONTINUE;

        if (!AstUtils.endsWithAny(path, Language.JAVA.getExt(), Language.GROOVY.getExt())) {
            return FileVisitResult.CONTINUE;
        }

        String str = FileUtils2.readFile(path);
        // Text matching Patterns.commentPattern is stripped first, so an implementing clause found
        // only inside it does not count as a match.
        str = Patterns.commentPattern.matcher(str).replaceAll("");

        for (BeanDefinition bd : candidates) {
            Pattern handlerPattern = Patterns.serviceImplementingPattern(bd.getInterfaceClassName().getSimpleName());
            if (handlerPattern.matcher(str).find()) {
                // Stored relative to the core source root: with root .../src and file
                // .../src/com/a/FooBean.java, fromPath receives com/a/FooBean.java.
                matchedServices.put(bd, ClassNames.fromPath(sourceRoot.relativize(path)));
            }
        }

        return FileVisitResult.CONTINUE;
    }

    public Map<BeanDefinition, ClassNames> getMatches() {
        return matchedServices;
    }

    @Override
    public FileVisitResult visitFile(Object file, BasicFileAttributes attrs) {
        // Entry point used by the walker; the raw visitor type makes the cast to Path necessary.
        return visitSourceFile((Path) file, attrs);
    }
}
