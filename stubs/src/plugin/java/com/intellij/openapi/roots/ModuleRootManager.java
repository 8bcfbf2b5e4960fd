// Stand-in for IntelliJ's com.intellij.openapi.roots.ModuleRootManager (IDE platform, not in
// kotlin-compiler): only the members the callers use. The instance is the module's service,
// registered with the host's module. The root URLs are read from the content entries and roots;
// the order entries hold no libraries, since the host's modules record none. Its modifiable model is
// a view of the same entries.
package com.intellij.openapi.roots;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleServiceManager;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;

public abstract class ModuleRootManager implements ModuleRootModel {
    public static ModuleRootManager getInstance(@NotNull Module module) {
        return ModuleServiceManager.getService(module, ModuleRootManager.class);
    }

    @NotNull
    @Override
    public abstract ContentEntry[] getContentEntries();

    @NotNull
    @Override
    public abstract VirtualFile[] getContentRoots();

    /** A model over this module's roots; changes go straight to the content entries, so commit has nothing left to do. */
    @NotNull
    public ModifiableRootModel getModifiableModel() {
        ModuleRootManager roots = this;
        return new ModifiableRootModel() {
            @NotNull
            @Override
            public ContentEntry[] getContentEntries() {
                return roots.getContentEntries();
            }

            @NotNull
            @Override
            public VirtualFile[] getContentRoots() {
                return roots.getContentRoots();
            }

            @Override
            public void commit() {
            }

            @Override
            public void dispose() {
            }
        };
    }

    /** The module whose roots these are. */
    @NotNull
    public abstract Module getModule();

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
        VirtualFile[] roots = getSourceRoots(true);
        String[] urls = new String[roots.length];
        for (int i = 0; i < roots.length; i++) {
            urls[i] = roots[i].getUrl();
        }
        return urls;
    }

    /** The files of the source folders of the content entries; those holding tests only with includingTests. */
    @NotNull
    public VirtualFile[] getSourceRoots(boolean includingTests) {
        java.util.List<VirtualFile> roots = new java.util.ArrayList<>();
        for (ContentEntry entry : getContentEntries()) {
            for (SourceFolder folder : entry.getSourceFolders()) {
                VirtualFile file = folder.getFile();
                if (file != null && (includingTests || !folder.isTestSource())) {
                    roots.add(file);
                }
            }
        }
        return roots.toArray(VirtualFile.EMPTY_ARRAY);
    }

    /** The module's dependencies on other modules, the only order entries the host's modules record. */
    @NotNull
    public OrderEntry[] getOrderEntries() {
        Module[] dependencies = getDependencies();
        OrderEntry[] entries = new OrderEntry[dependencies.length];
        for (int i = 0; i < dependencies.length; i++) {
            Module dependency = dependencies[i];
            entries[i] = new ModuleOrderEntry() {
                @Override
                public Module getModule() {
                    return dependency;
                }

                @NotNull
                @Override
                public String getModuleName() {
                    return dependency.getName();
                }
            };
        }
        return entries;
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
