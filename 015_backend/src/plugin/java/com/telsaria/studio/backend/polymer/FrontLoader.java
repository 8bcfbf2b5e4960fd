/*
 * Keeps an in-memory model of a front-end Polymer client in step with what is on disk. After a
 * project import it reads polymer.json, bower.json and package.json into the FrontProject, parses
 * every .html file under the front source directory into PolymerComponent entries, and then links
 * each component to the components it imports. After that, file-system events for .html files
 * under that source directory add, relink or remove single components. Both paths share the
 * component list held by the FrontProject, which is also the lookup table for resolving import
 * references, so a component must be in the list before any import that points to it can be
 * resolved. Generator details named in package.json are fetched asynchronously, and their arrival
 * is announced on the project message bus.
 */
package com.telsaria.studio.backend.polymer;

import com.google.gson.Gson;
import com.telsaria.studio.backend.events.FrontModuleLoadedListener;
import com.telsaria.studio.backend.events.ProjectDataImportedListener;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.common.model.polymer.BowerDescriptor;
import com.telsaria.studio.backend.model.front.FrontProject;
import com.telsaria.studio.backend.model.front.PackageJson;
import com.telsaria.studio.common.model.polymer.PolymerAppDescriptor;
import com.telsaria.studio.backend.model.front.PolymerComponent;
import com.telsaria.studio.backend.polymer.generation.model.GeneratorsInfo;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.vfs.newvfs.BulkFileListener;
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileEvent;
import com.intellij.util.messages.MessageBus;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts as a project component and as a listener for both VFS changes and project-import events; it
 * keeps no component state of its own and reads and writes only through
 * studioProject.getFrontProject().
 */
public class FrontLoader implements ProjectDataImportedListener, Disposable, ProjectComponent, BulkFileListener {

    private Logger log = LoggerFactory.getLogger(getClass());

    private Project project;
    private StudioProject studioProject;
    private CubaModuleManager cubaModuleManager;
    /**
     * Used for every front directory lookup through FrontDesignHelper; the other Project field,
     * project, is used only to publish the loaded event once generator info arrives.
     */
    private Project ideaProject;
    private Gson gson = new Gson();
    private GradleNodeRunner gradleNodeRunner;
    private final PolymerComponentParser componentParser;

    public FrontLoader(Project project,
                       StudioProject studioProject,
                       CubaModuleManager cubaModuleManager,
                       Project ideaProject,
                       GradleNodeRunner gradleNodeRunner,
                       PolymerComponentParser componentParser,
                       MessageBus messageBus) {
        this.project = project;
        this.studioProject = studioProject;
        this.cubaModuleManager = cubaModuleManager;
        this.ideaProject = ideaProject;
        this.gradleNodeRunner = gradleNodeRunner;
        this.componentParser = componentParser;

        // Both connections are tied to this Disposable, so they are disconnected when the loader
        // is disposed; VFS changes drive after() and the import topic drives projectImported().
        messageBus.connect(this).subscribe(VirtualFileManager.VFS_CHANGES, this);
        messageBus.connect(this).subscribe(ProjectDataImportedListener.PROJECT_DATA_IMPORTED_TOPIC, this);
    }

    public static FrontLoader getInstance(Project project) {
        return project.getComponent(FrontLoader.class);
    }

    @Override
    public void projectImported() {
        // A full reload rebuilds the component list from scratch, so any incremental changes made
        // earlier by after() are discarded and recomputed.
        loadAll();
    }

    @Override
    public void after(@NotNull List<? extends VFileEvent> events) {
        // Events are handled one at a time in the given order, so a later event in the same batch
        // acts on the component list as the earlier events left it.
        for (VFileEvent event : events) {
            VirtualFile file = event.getFile();
            // Some events carry no file; skipping them here keeps convertToPath from receiving
            // null.
            if (file == null) {
                continue;
            }
            Path filePath = convertToPath(file);
            if (cannotEat(filePath)) {
                continue;
            }
            // A deletion drops the matching component; any other event kind is treated as an
            // update, which either adds a new component or relinks an existing one.
            if (event instanceof VFileDeleteEvent) {
                deleteByPath(filePath);
            } else {
                updateComponent(filePath);
            }
        }
    }

    /**
     * Used only by the full scan, while the incremental path filters on the path string through
     * cannotEat; the isDirectory check rejects a directory whose name happens to end in .html.
     */
    private boolean isComponentFile(VirtualFile file) {
        return !file.isDirectory()
                && file.getExtension() != null
                && isHtml(file.getPath());
    }

    /**
     * Parses the file and, if that yields a component, links its imports before appending it; a
     * null parse result leaves the list unchanged and is handed back to the caller. No duplicate
     * check is made here, and updateComponent calls this only after getComponent found no entry
     * with the same reference.
     */
    public PolymerComponent addComponent(VirtualFile file) {
        PolymerComponent component = componentParser.loadComponent(file);
        if (component != null) {
            populate(component);
            studioProject.getFrontProject().getComponents().add(component);
        }
        return component;
    }

    private void removeFromProject(PolymerComponent component) {
        studioProject.getFrontProject().getComponents().remove(component);
    }

    /**
     * Only the import list is rebuilt: no new PolymerComponent is parsed and no other field is
     * reassigned here.
     */
    public void reloadComponent(PolymerComponent polymerComponent) {
        populate(polymerComponent);
    }

    public void populate(PolymerComponent polymerComponent) {
        // The work runs inside a read action, and the import list is cleared first so that
        // relinking replaces the old entries instead of appending to them.
        ApplicationManager.getApplication().runReadAction(() -> {
            polymerComponent.getImports().clear();
            // Each reference is resolved against the current component list, and references with
            // no match are dropped; an import of a file not yet loaded stays missing until this
            // component is populated again.
            componentParser.getImportReferences(polymerComponent).stream()
                    .map(this::getComponent)
                    .forEach(component -> {
                        if (component != null)
                            polymerComponent.getImports().add(component);
                    });
        });
    }

    @Override
    public void dispose() {
        // Disposal delegates to the ProjectComponent hook; the bus connections opened in the
        // constructor are closed along with this Disposable.
        disposeComponent();
    }

    /**
     * Returns true when an event path must be ignored: the project has no front client, the FRONT
     * module root or the front source directory cannot be found, or the path is outside that
     * directory or is not .html. For example src/app/style.css under the source directory is
     * ignored, while src/app/My-View.HTML is kept.
     */
    private boolean cannotEat(Path filePath) {
        if (!studioProject.isFrontClient()
                || cubaModuleManager.getModuleRoot(CubaModule.FRONT) == null
                || FrontDesignHelper.getFrontSrcDirectory(ideaProject) == null) {
            return true;
        }
        // getSrcPath is reached only after the source directory was found above, so its NN lookup
        // cannot fail here; Path.startsWith compares whole name elements, so a sibling directory
        // named srcOld does not count as inside src.
        if (!filePath.startsWith(getSrcPath()) || !isHtml(filePath.toString())) {
            return true;
        }
        return false;
    }

    private Path getSrcPath() {
        return Paths.get(FrontDesignHelper.getFrontSrcDirectoryNN(ideaProject).getPath());
    }

    private void loadAll() {
        // Without a front client or a FRONT module root nothing is loaded, and the existing
        // FrontProject contents are left untouched.
        if (!studioProject.isFrontClient() || cubaModuleManager.getModuleRoot(CubaModule.FRONT) == null) {
            return;
        }
        long start = System.currentTimeMillis();
        FrontProject frontProject = studioProject.getFrontProject();
        // Whether polymer.json exists decides whether bower.json is read, and when it does exist
        // bower.json must exist too or readFile throws. A null Bower descriptor is logged but
        // still stored, which replaces any earlier one.
        if (isFileExists("polymer.json")) {
            PolymerAppDescriptor polymerAppDescriptor = gson.fromJson(readFile("polymer.json"), PolymerAppDescriptor.class);
            frontProject.setDescriptor(polymerAppDescriptor);

            BowerDescriptor bowerDescriptor = gson.fromJson(readFile("bower.json"), BowerDescriptor.class);
            if (bowerDescriptor == null) {
                log.error("Bower descriptor could not be loaded");
            }
            frontProject.setBowerDescriptor(bowerDescriptor);
        }

        // package.json is read unconditionally, so a missing file throws IllegalStateException out
        // of loadAll.
        PackageJson packageJson = gson.fromJson(readFile("package.json"), PackageJson.class);
        frontProject.setPackageJson(packageJson);

        // The generator lookup is asynchronous, and loadAll returns before it completes. If no
        // listed generator matches the package.json name, orElseThrow fails the stage, the
        // exceptionally handler logs a warning, and no front-module-loaded event is published.
        if (isGeneratorUsed(packageJson)) {
            String generatorName = packageJson.getCubaPlatform().getGenerator();
            gradleNodeRunner
                    .listGenerators().thenAccept(generatorsInfoList -> {
                GeneratorsInfo generatorsInfo = generatorsInfoList.stream()
                        .filter(it -> generatorName.equals(it.getName()))
                        .findFirst()
                        .orElseThrow(() -> new RuntimeException("Front generator not found"));
                frontProject.setGeneratorsInfo(generatorsInfo);
                project.getMessageBus().syncPublisher(FrontModuleLoadedListener.FRONT_MODULE_LODED_TOPIC).frontModuleLoaded();
            }).exceptionally(e -> {
                log.warn("Front generator info could not be loaded", e);
                return null;
            });
        }

        // The Polymer major version comes from the minimum version implied by the "polymer" Bower
        // dependency; for example, a minimum of 2.0.0 stores 2. When no minimum can be derived,
        // the previous value is kept.
        if (frontProject.getBowerDescriptor() != null && frontProject.getBowerDescriptor().getDependencies() != null) {
            String polymerVersionAsText = frontProject.getBowerDescriptor().getDependencies().get("polymer");
            BowerDependency bowerDependency = new BowerDependency(polymerVersionAsText);
            BowerDependency.Version polymerVersion = bowerDependency.getMinSpecifiedVersion();
            if (polymerVersion != null) {
                frontProject.setPolymerVersion(polymerVersion.getMajorNumber());
            }
        }

        List<PolymerComponent> list = frontProject.getComponents();
        // Clearing first makes the scan a full rebuild instead of a merge.
        list.clear();
        VirtualFile srcDirectory = FrontDesignHelper.getFrontSrcDirectory(ideaProject);
        if (srcDirectory != null) {
            // The visitor returns true for every file, so the whole tree is walked; files the
            // parser rejects are skipped.
            VfsUtilCore.processFilesRecursively(srcDirectory, file -> {
                if (isComponentFile(file)) {
                    PolymerComponent polymerComponent = componentParser.loadComponent(file);
                    if (polymerComponent != null) {
                        studioProject.getFrontProject().getComponents().add(polymerComponent);
                    }
                }
                return true;
            });

            // Imports are linked only after all components are in the list, so references between
            // any two scanned files resolve whatever the order of the walk.
            frontProject.getComponents().forEach(this::populate);
        }
        long finish = System.currentTimeMillis();

        // The timing covers only the synchronous part, not the asynchronous generator lookup.
        log.debug("[perf] Front components loaded in " + (finish - start) + " ms");
    }

    private boolean isGeneratorUsed(PackageJson packageJson) {
        return packageJson.getCubaPlatform() != null
                && packageJson.getCubaPlatform().getGenerator() != null;
    }

    /**
     * Throws when the file is missing; otherwise it refreshes the file from disk before returning
     * it, so a later read sees current contents.
     */
    private VirtualFile getFrontFileNN(String relativePath) {
        VirtualFile virtualFile = FrontDesignHelper.getFrontDirectory(ideaProject).findFileByRelativePath(relativePath);
        if (virtualFile == null) {
            throw new IllegalStateException(relativePath + " not found in " + studioProject.getPath());
        }
        LocalFileSystem.getInstance().refreshFiles(Collections.singletonList(virtualFile));
        return virtualFile;
    }

    /**
     * Decodes with the charset the VFS reports for the file; I/O failures are wrapped as unchecked
     * exceptions, which propagate out of loadAll.
     */
    private String readFile(String relativePath) {
        try {
            VirtualFile file = getFrontFileNN(relativePath);
            return new String(file.contentsToByteArray(), file.getCharset());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A case-insensitive suffix test: "a.HTML" passes, "a.htm" does not.
     */
    private static boolean isHtml(String path) {
        String p = path.toLowerCase();
        return p.endsWith(".html");
    }

    @Nullable
    private PolymerComponent getComponent(String reference) {
        return studioProject.getFrontProject().getComponents().stream().filter(it -> it.getReference().equals(reference)).findFirst().orElse(null);
    }

    /**
     * Only tests whether the file is present; nothing is refreshed or read.
     */
    private boolean isFileExists(String relativePath) {
        return LocalFileSystem.getInstance()
                .findFileByPath(FrontDesignHelper.getFrontModulePath(ideaProject).resolve(relativePath).toString()) != null;
    }

    /**
     * A reference with no loaded component is treated as a new file, which is parsed and added if
     * it still exists on disk; a known reference is only relinked.
     */
    private void updateComponent(Path filePath) {
        String ref = FrontDesignHelper.getComponentReference(ideaProject, filePath);
        PolymerComponent component = getComponent(ref);
        if (component == null) {
            VirtualFile file = LocalFileSystem.getInstance().findFileByPath(filePath.toString());
            if (file != null) {
                addComponent(file);
            }
        } else {
            reloadComponent(component);
        }
    }

    /**
     * Deleting a file that was never parsed into a component does nothing.
     */
    private void deleteByPath(Path filePath) {
        String ref = FrontDesignHelper.getComponentReference(ideaProject, filePath);
        PolymerComponent component = getComponent(ref);
        if (component != null) {
            removeFromProject(component);
        }
    }

    @NotNull
    private Path convertToPath(@NotNull VirtualFile virtualFile) {
        if (virtualFile == null) {
            reportNull(0);
        }

        Path path = VfsUtil.virtualToIoFile(virtualFile).toPath();
        if (path == null) {
            reportNull(1);
        }

        return path;
    }

    /**
     * Builds and throws the failure for convertToPath's null checks. Index 1 reports a null return
     * as IllegalStateException with two format arguments (class path, method); any other index
     * reports the null virtualFile parameter as IllegalArgumentException with three arguments
     * (parameter, class path, method). It never returns normally.
     */
    private static void reportNull(int i) {
        String message;
        switch (i) {
            case 1:
                message = "@NotNull method %s.%s must not return null";
                break;
            default:
                message = "Argument for @NotNull parameter '%s' of %s.%s must not be null";
                break;
        }

        int argCount;
        switch (i) {
            case 1:
                argCount = 2;
                break;
            default:
                argCount = 3;
                break;
        }

        Object[] args = new Object[argCount];
        switch (i) {
            case 1:
                args[0] = "com/telsaria/studio/backend/polymer/FrontLoader";
                break;
            default:
                args[0] = "virtualFile";
                break;
        }

        switch (i) {
            case 1:
                args[1] = "convertToPath";
                break;
            default:
                args[1] = "com/telsaria/studio/backend/polymer/FrontLoader";
                break;
        }

        switch (i) {
            case 1:
                break;
            default:
                args[2] = "convertToPath";
                break;
        }

        // For index 0 this yields "Argument for @NotNull parameter 'virtualFile' of <class
        // path>.convertToPath must not be null".
        String formatted = String.format(message, args);
        RuntimeException exception;
        switch (i) {
            case 1:
                exception = new IllegalStateException(formatted);
                break;
            default:
                exception = new IllegalArgumentException(formatted);
                break;
        }

        throw exception;
    }
}
