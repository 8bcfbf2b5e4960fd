// Stand-in for IntelliJ's com.intellij.openapi.roots.ModuleRootManager (IDE platform, not in
// kotlin-compiler): only the members the callers use. The instance is the module's service,
// registered with the host's module. The root URLs are read from the content entries and roots;
// the order entries hold no libraries, since the host's modules record none.
package com.intellij.openapi.roots;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleServiceManager;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;

public abstract class ModuleRootManager {
    public static ModuleRootManager getInstance(@NotNull Module module) {
        return ModuleServiceManager.getService(module, ModuleRootManager.class);
    }

    @NotNull
    public abstract ContentEntry[] getContentEntries();

    @NotNull
    public abstract VirtualFile[] getContentRoots();

    public abstract boolean isDependsOn(@NotNull Module module);

    @NotNull
    public abstract Module[] getDependencies();

    @NotNull
    public abstract VirtualFile[] getExcludeRoots();

    @NotNull
    public String[] getContentRootUrls() {
        ContentEntry[] entries = getContentEntries();
        String[] urls = new String[entries.length];
        for (int i = 0; i < entries.length; i++) {
            urls[i] = entries[i].getUrl();
        }
        return urls;
    }

    @NotNull
    public String[] getSourceRootUrls() {
        java.util.List<String> urls = new java.util.ArrayList<>();
        for (ContentEntry entry : getContentEntries()) {
            for (SourceFolder folder : entry.getSourceFolders()) {
                VirtualFile file = folder.getFile();
                if (file != null) {
                    urls.add(file.getUrl());
                }
            }
        }
        return urls.toArray(new String[0]);
    }

    @NotNull
    public OrderEnumerator orderEntries() {
        return new OrderEnumerator() {
            @Override
            public void forEachLibrary(@NotNull com.intellij.util.Processor<? super com.intellij.openapi.roots.libraries.Library> processor) {
            }
        };
    }
}
