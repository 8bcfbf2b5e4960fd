/*
 * Builds the in-memory model of the project's front module and keeps its component list current.
 * The constructor subscribes, on connections owned by this disposable, to project-import and
 * file-system events. projectImported calls loadAll, which reads polymer.json, bower.json and
 * package.json, looks up the named generator asynchronously, derives the Polymer major version and
 * parses every .html file under the source directory into components. populate then links each
 * component to the components it imports, so it needs the full list first; the path helpers add,
 * reload or remove single components by reference.
 */
package com.telsaria.studio.backend.polymer;

import com.google.gson.Gson;
import com.telsaria.studio.backend.events.FrontModuleLoadedListener;
import com.telsaria.studio.backend.events.ProjectDataImportedListener;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.front.BowerDescriptor;
import com.telsaria.studio.backend.model.front.FrontProject;
import com.telsaria.studio.backend.model.front.PackageJson;
import com.telsaria.studio.backend.model.front.PolymerAppDescriptor;
import com.telsaria.studio.backend.model.front.PolymerComponent;
import com.telsaria.studio.backend.polymer.generation.model.GeneratorsInfo;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.vfs.newvfs.BulkFileListener;
import com.intellij.util.messages.MessageBus;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.annotation.Nullable;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FrontLoader implements ProjectDataImportedListener, Disposable, ProjectComponent, BulkFileListener {

    private final PolymerComponentParser componentParser;
    private Logger log = LoggerFactory.getLogger(this.getClass());

    private Project project;
    private StudioProject studioProject;
    private CubaModuleManager cubaModuleManager;
    private Project ideaProject;
    private Gson gson = new Gson();
    private GradleNodeRunner gradleNodeRunner;


    public FrontLoader(Project project, StudioProject studioProject, CubaModuleManager cubaModuleManager,
                       Project ideaProject, GradleNodeRunner gradleNodeRunner, PolymerComponentParser componentParser,
                       MessageBus bus) {
        this.project = project;
        this.studioProject = studioProject;
        this.cubaModuleManager = cubaModuleManager;
        this.ideaProject = ideaProject;
        this.gradleNodeRunner = gradleNodeRunner;
        this.componentParser = componentParser;

        // Using this as the parent disposable ends both subscriptions when this object is
        // disposed.
        bus.connect(this).subscribe(VirtualFileManager.VFS_CHANGES, this);
        bus.connect(this).subscribe(PROJECT_DATA_IMPORTED_TOPIC, this);
    }

    public static FrontLoader getInstance(Project project) {
        return project.getComponent(FrontLoader.class);
    }

    @Override
    public void projectImported() {
        loadAll();
    }

    private void loadAll() {
        // Nothing is loaded unless the project has a front client with a known module root.
        if (!studioProject.isFrontClient() || cubaModuleManager.getModuleRoot(CubaModule.FRONT) == null) {
            return;
        }

        long timeStart = System.currentTimeMillis();
        FrontProject frontProject = studioProject.getFrontProject();

        // Bower data is read only when polymer.json exists; if bower.json is then absent, readFile
        // throws IllegalStateException through getFrontFileNN.
        if (isFileExists("polymer.json")) {
            PolymerAppDescriptor desc = gson.fromJson(readFile("polymer.json"), PolymerAppDescriptor.class);
            frontProject.setDescriptor(desc);

            BowerDescriptor bwr = gson.fromJson(readFile("bower.json"), BowerDescriptor.class);
            // A null result is logged as an error but is still stored.
            if (bwr == null) {
                log.error("Bower descriptor could not be loaded");
            }
            frontProject.setBowerDescriptor(bwr);
        }


        // package.json is read unconditionally, so a front module without it makes loadAll throw.
        PackageJson packageJson = gson.fromJson(readFile("package.json"), PackageJson.class);
        frontProject.setPackageJson(packageJson);

        if (isGeneratorUsed(packageJson)) {
            String generatorName = packageJson.getCubaPlatform().getGenerator();
            // The lookup may complete after loadAll returns, so the generator info and the
            // FRONT_MODULE_LODED_TOPIC message come later; the message is sent only when a
            // generator with the name in package.json is found.
            gradleNodeRunner.listGenerators().thenAccept(generators -> {
                GeneratorsInfo selectedGenerator = generators.stream()
                        .filter(generatorsInfo -> generatorName.equals(generatorsInfo.getName()))
                        .findFirst()
                        .orElseThrow(() -> new RuntimeException("Front generator not found"));
                frontProject.setGeneratorsInfo(selectedGenerator);
                project.getMessageBus().syncPublisher(FrontModuleLoadedListener.FRONT_MODULE_LODED_TOPIC).frontModuleLoaded();
            }).exceptionally(e -> {
                log.warn("Front generator info could not be loaded", e);
                return null;
            });

        }

        if (frontProject.getBowerDescriptor() != null && frontProject.getBowerDescriptor().getDependencies() != null) {
            String polymerDependency = frontProject.getBowerDescriptor().getDependencies().get("polymer");
            BowerDependency.Version polymerVersion = new BowerDependency(polymerDependency).getMinSpecifiedVersion();
            // When no minimum version can be derived, whatever Polymer version the model already
            // held is kept.
            if (polymerVersion != null) {
                frontProject.setPolymerVersion(polymerVersion.getMajorNumber());
            }
        }

        // Clearing first keeps a repeated import from duplicating components.
        frontProject.getComponents().clear();
        VirtualFile frontSrc = FrontDesignHelper.getFrontSrcDirectory(ideaProject);
        if (frontSrc != null) {
            // A null filter visits every file, and returning true keeps the walk going.
            VfsUtilCore.iterateChildrenRecursively(frontSrc, null, (file) -> {
                if (isComponentFile(file)) {

                    PolymerComponent component = componentParser.loadComponent(file);
                    if (component != null) {
                        studioProject.getFrontProject().getComponents().add(component);
                    }
                }
                return true;
            });

            // Imports are resolved only after the walk, because a reference may point at a
            // component found later in the tree.
            frontProject.getComponents().forEach(this::populate);
        }

        log.debug("[perf] Front components loaded in " + (System.currentTimeMillis() - timeStart) + " ms");
    }

    private boolean isComponentFile(VirtualFile file) {
        // The test is case-insensitive, so Index.HTML counts; files with no extension are rejected
        // first.
        return !file.isDirectory() && file.getExtension() != null && isHtml(file.getPath());
    }

    public PolymerComponent addComponent(VirtualFile vFile) {
        PolymerComponent component = componentParser.loadComponent(vFile);
        if (component != null) {
            // populate runs before the component joins the list, so an import of the component
            // itself is not resolved.
            populate(component);
            studioProject.getFrontProject().getComponents().add(component);
        }
        return component;
    }

    private void removeFromProject(PolymerComponent component) {
        studioProject.getFrontProject().getComponents().remove(component);
    }

    public void reloadComponent(PolymerComponent component) {
        populate(component);
    }

    public void populate(PolymerComponent component) {
        // Inside a read action, the imports are cleared and rebuilt; references that match no
        // known component are dropped.
        ReadAction.run(() -> {
            component.getImports().clear();
            componentParser.getImportReferences(component).stream()
                    .map(this::getComponent)
                    .forEach(importElement -> {
                        if (importElement != null) {
                            component.getImports().add(importElement);
                        }
                    });
        });
    }

    @Override
    public void dispose() {
        disposeComponent();
    }

    private Path getSrcPath() {
        // Uses the non-null lookup, so callers must first confirm that the source directory
        // exists, as cannotEat does.
        return Paths.get(FrontDesignHelper.getFrontSrcDirectoryNN(ideaProject).getPath());
    }


    @Nullable
    private PolymerComponent getComponent(String reference) {
        // Linear search that returns the first component with an equal reference, or null.
        return studioProject.getFrontProject().getComponents().stream()
                .filter(component -> component.getReference().equals(reference))
                .findFirst()
                .orElse(null);
    }

    private boolean isGeneratorUsed(PackageJson packageJson) {
        return packageJson.getCubaPlatform() != null && packageJson.getCubaPlatform().getGenerator() != null;
    }

    private VirtualFile getFrontFileNN(String path) {
        VirtualFile result = FrontDesignHelper.getFrontDirectory(ideaProject).findFileByRelativePath(path);
        if (result == null) {
            // A missing file throws here instead of returning null, so readFile never hands null
            // to loadText.
            throw new IllegalStateException(path + " not found in " + studioProject.getPath());
        }
        return result;
    }

    private String readFile(String path) {
        try {
            return VfsUtilCore.loadText(getFrontFileNN(path));
        } catch (IOException e) {
            // I/O failures are rethrown unchecked and propagate out of loadAll.
            throw new RuntimeException(e);
        }
    }

    private static boolean isHtml(String path) {
        return path.toLowerCase().endsWith(".html");
    }

    private boolean isFileExists(String file) {
        // Checks existence through the local file system at the resolved module path, whereas
        // readFile goes through the front directory's virtual file.
        String fullPath = FrontDesignHelper.getFrontModulePath(ideaProject).resolve(file).toString();
        return LocalFileSystem.getInstance().findFileByPath(fullPath) != null;
    }

    private void updateComponent(Path path) {
        // A known reference is only re-linked; an unknown one is parsed and added if its file can
        // be found.
        PolymerComponent element = getComponent(FrontDesignHelper.getComponentReference(ideaProject, path));
        if (element == null) {
            VirtualFile virtualFile = LocalFileSystem.getInstance().findFileByPath(path.toString());
            if (virtualFile != null) {
                addComponent(virtualFile);
            }
        } else {
            this.reloadComponent(element);
        }
    }

    private boolean cannotEat(Path eventPath) {
        // True means the event is ignored; the checks are ordered so that getSrcPath, which
        // requires the source directory, runs only after that directory is confirmed to exist.
        return !studioProject.isFrontClient() || cubaModuleManager.getModuleRoot(CubaModule.FRONT) == null ||
                FrontDesignHelper.getFrontSrcDirectory(ideaProject) == null ||
                !(eventPath.startsWith(getSrcPath()) && isHtml(eventPath.toString()));
    }

    private void deleteByPath(Path dirPath) {
        // Removes only the list entry; imports in other components that point at it are not
        // touched here.
        PolymerComponent element = getComponent(FrontDesignHelper.getComponentReference(ideaProject, dirPath));
        if (element != null) {
            removeFromProject(element);
        }
    }

    @NotNull
    private Path convertToPath(@NotNull VirtualFile virtualFile) {
        return VfsUtil.virtualToIoFile(virtualFile).toPath();
    }
}
