// Stand-in for IntelliJ's com.intellij.psi.search.FilenameIndex (IDE platform, not in
// kotlin-compiler): only the look-ups the callers use. Without the IDE's file-name index, it walks
// the content roots of the project's modules and keeps the files of the scope.
package com.intellij.psi.search;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.PsiManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

public class FilenameIndex {
    @NotNull
    public static PsiFile[] getFilesByName(@NotNull Project project, @NotNull String name,
                                           @NotNull GlobalSearchScope scope) {
        PsiManager psiManager = PsiManager.getInstance(project);
        List<PsiFile> result = new ArrayList<>();
        for (VirtualFile file : findFiles(project, scope, f -> !f.isDirectory() && name.equals(f.getName()))) {
            PsiFile psiFile = psiManager.findFile(file);
            if (psiFile != null) {
                result.add(psiFile);
            }
        }
        return result.toArray(PsiFile.EMPTY_ARRAY);
    }

    @NotNull
    public static PsiFileSystemItem[] getFilesByName(@NotNull Project project, @NotNull String name,
                                                     @NotNull GlobalSearchScope scope, boolean directories) {
        if (!directories) {
            return getFilesByName(project, name, scope);
        }
        PsiManager psiManager = PsiManager.getInstance(project);
        List<PsiFileSystemItem> result = new ArrayList<>();
        for (VirtualFile file : findFiles(project, scope, f -> f.isDirectory() && name.equals(f.getName()))) {
            PsiFileSystemItem item = psiManager.findDirectory(file);
            if (item != null) {
                result.add(item);
            }
        }
        return result.toArray(new PsiFileSystemItem[0]);
    }

    @NotNull
    public static Collection<VirtualFile> getAllFilesByExt(@NotNull Project project, @NotNull String ext,
                                                           @NotNull GlobalSearchScope searchScope) {
        return findFiles(project, searchScope, f -> !f.isDirectory() && ext.equals(f.getExtension()));
    }

    /**
     * The files under the content roots of the project's modules that the filter takes and the
     * scope holds (every one with no scope); the host's stand-in for the IDE's indexes, which the
     * index and search stand-ins walk with.
     */
    public static Collection<VirtualFile> findFiles(Project project, @Nullable SearchScope scope, Predicate<VirtualFile> filter) {
        Set<VirtualFile> result = new LinkedHashSet<>();
        for (Module module : ModuleManager.getInstance(project).getModules()) {
            for (VirtualFile root : ModuleRootManager.getInstance(module).getContentRoots()) {
                VfsUtilCore.visitChildrenRecursively(root, new VirtualFileVisitor<Object>() {
                    @Override
                    public boolean visitFile(@NotNull VirtualFile file) {
                        if (filter.test(file) && (scope == null || scope.contains(file))) {
                            result.add(file);
                        }
                        return true;
                    }
                });
            }
        }
        return result;
    }
}
