/*
 * File visitor that, walked over the core module's source tree, records for each given service
 * descriptor a class that implements its interface. Each .java or .groovy file has its comments
 * stripped and is then tested against an implements pattern built from each descriptor's interface
 * simple name. A hit maps the descriptor to a TypeName built from the file's path relative to the
 * source root. The results collect in one map, which getMatches returns after the walk.
 */
package com.telsaria.studio.backend.service;

import com.telsaria.studio.backend.ast.SourceEditUtils;
import com.telsaria.studio.common.EntityPatterns;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.TypeName;
import com.telsaria.studio.common.model.CoreModule;
import com.telsaria.studio.common.model.ServiceDescriptor;
import com.telsaria.studio.common.model.SourceLanguage;

import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

class BeanClassFinder extends SimpleFileVisitor {

    private Map<ServiceDescriptor, TypeName> classByBean = new HashMap<>();
    private Path srcRoot;
    private Collection<ServiceDescriptor> beans;
    final ServiceSourceSync owner;

    public BeanClassFinder(ServiceSourceSync owner, Collection beans) {
        this.owner = owner;
        this.beans = beans;
        srcRoot = owner.project.getModule(CoreModule.class).getSrcPath();
    }

    /**
     * The raw SimpleFileVisitor passes an Object, so the file is cast to Path here.
     */
    @Override
    public FileVisitResult visitFile(Object file, BasicFileAttributes attrs) {
        return scanFile((Path) file, attrs);
    }

    public FileVisitResult scanFile(Path file, BasicFileAttributes attrs) {
        // Entries that are not regular files are skipped, but the walk continues.
        if (!attrs.isRegularFile() || Files.isDirectory(file))
            return FileVisitResult.CONTINUE;

        if (SourceEditUtils.endsWithAny(file, SourceLanguage.JAVA.getExt(), SourceLanguage.GROOVY.getExt())) {
            String txt = FileUtils2.readFile(file);
            // Comments are removed first so that an implements clause inside a comment does not
            // count.
            String content = EntityPatterns.COMMENTS.matcher(txt).replaceAll("");

            for (ServiceDescriptor bean : beans) {
                // Matching uses only the simple name, so interfaces with the same name in
                // different packages both match. When several files match one descriptor, put
                // keeps the last file visited.
                Matcher m = EntityPatterns.implementsPattern(bean.getInterfaceClassName().getSimpleName()).matcher(content);
                if (m.find()) {
                    // For example, a src root of core/src and a file at
                    // core/src/com/x/FooBean.java give com/x/FooBean.java for TypeName.fromPath.
                    Path path = srcRoot.relativize(file);
                    classByBean.put(bean, TypeName.fromPath(path));
                }
            }
        }

        return FileVisitResult.CONTINUE;
    }

    public Map<ServiceDescriptor, TypeName> getMatches() {
        return classByBean;
    }
}
