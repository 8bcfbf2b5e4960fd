/*
 * Walks a source tree as a visitor for Files.walkFileTree. For each regular file that the loader's
 * isListenerFile accepts, it collects a ClassNameUtils built from the file's path relative to the
 * root. The loader supplies that test and reads the collected list back through getListeners once
 * the walk is done.
 */
package com.telsaria.studio.backend.transactionlistener;

import com.telsaria.studio.common.ClassNameUtils;

import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;

class ListenerFileVisitor extends SimpleFileVisitor
{
    private List<ClassNameUtils> listeners;
    private Path root;
    final TransactionListenerLoader loader;

    public ListenerFileVisitor(TransactionListenerLoader loader, Path root)
    {
        this.loader = loader;
        this.root = root;
        listeners = new ArrayList<>();
    }

    public FileVisitResult visitPath(Path file, BasicFileAttributes attrs)
    {
        if (!attrs.isRegularFile() || Files.isDirectory(file)) {
            return FileVisitResult.CONTINUE;
        }
        if (loader.isListenerFile(file)) {
            // Relativizing against root makes the path start at the package folders, e.g.
            // com/acme/MyListener.java.
            listeners.add(ClassNameUtils.fromPath(root.relativize(file)));
        }
        return FileVisitResult.CONTINUE;
    }


    @Override
    public FileVisitResult visitFile(Object file, BasicFileAttributes attrs)
    {
        return visitPath((Path) file, attrs);
    }

    public List<ClassNameUtils> getListeners()
    {
        return listeners;
    }
}
