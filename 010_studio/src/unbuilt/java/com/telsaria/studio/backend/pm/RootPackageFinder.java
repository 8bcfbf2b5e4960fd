/*
 * Walks a source tree looking for a file named metadata.xml and reads the root-package attribute
 * of its metadata-model element. It stops the walk at the first non-empty value; if none is found,
 * getRootPackage returns null.
 */
package com.telsaria.studio.backend.pm;

import com.telsaria.studio.common.XmlUtils;

import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Objects;

import lombok.SneakyThrows;

import net.sf.practicalxml.xpath.XPathWrapper;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;

class RootPackageFinder extends SimpleFileVisitor<Path> {
    private String rootPackage;

    final ProjectService projectService;

    RootPackageFinder(ProjectService projectService) {
        this.projectService = projectService;
    }

    @Override
    @SneakyThrows
    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
        super.visitFile(file, attrs);

        if (Objects.equals(file.getFileName().toString(), "metadata.xml")) {
            Document metadata = XmlUtils.readDocument(file, "metadata");
            // The XPath matches on local name, so the element is found whatever namespace it uses.
            String rootPackage = new XPathWrapper("//*[local-name() = 'metadata-model']/@root-package").evaluateAsString(metadata);
            // An empty attribute does not count, and the walk goes on to the next file.
            if (StringUtils.isNotEmpty(rootPackage)) {
                this.rootPackage = rootPackage;
                return FileVisitResult.TERMINATE;
            }
        }
        return FileVisitResult.CONTINUE;
    }

    public String getRootPackage() {
        return rootPackage;
    }
}
