/*
 * Fills the project's FrontProject model from the files of the front module. It reads
 * polymer.json, bower.json and package.json, derives the Polymer major version and resolves
 * generator info asynchronously. It then parses every HTML file under src into components and
 * links each component to the components it imports. A full reload runs when project data is
 * imported and when a front module is created, through message bus and listener subscriptions set
 * up in the constructor. Helpers map file paths to src-relative references to add, re-link or
 * remove single components in the shared component list.
 */
package com.telsaria.studio.backend.polymer;

import com.google.gson.Gson;
import com.telsaria.studio.backend.events.FrontModuleCreatedEventListener;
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
import java.util.Optional;

import javax.annotation.Nullable;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FrontLoader implements FrontModuleCreatedEventListener, ProjectDataImportedListener, Disposable, ProjectComponent, BulkFileListener {
    private Logger log = LoggerFactory.getLogger(this.getClass());
    private Project project;
    private StudioProject studioProject;
    private CubaModuleManager cubaModuleManager;
    /**
     * This field and project have the same type: project carries the message bus and listener
     * subscription, while ideaProject is passed to FrontDesignHelper lookups.
     */
    private com.intellij.openapi.project.Project ideaProject;
    private Gson gson = new Gson();
    private GradleNodeRunner gradleNodeRunner;
    private final PolymerComponentParser componentParser;

    public FrontLoader(Project project, StudioProject studioProject, CubaModuleManager cubaModuleManager,
                       com.intellij.openapi.project.Project ideaProject, GradleNodeRunner gradleNodeRunner,
                       PolymerComponentParser componentParser,
                       MessageBus bus) {
        this.project = project;
        this.studioProject = studioProject;
        this.cubaModuleManager = cubaModuleManager;
        this.ideaProject = ideaProject;
        this.gradleNodeRunner = gradleNodeRunner;
        this.componentParser = componentParser;
        // Each connection is tied to this Disposable, so the VFS and import subscriptions end when
        // the loader is disposed.
        bus.connect(this).subscribe(VirtualFileManager.VFS_CHANGES, this);
        bus.connect(this).subscribe(ProjectDataImportedListener.PROJECT_DATA_IMPORTED_TOPIC, this);
        FrontModuleCreatedEventListener.subscribe(project, this);
    }

    public static FrontLoader getInstance(Project project) {
        return project.getComponent(FrontLoader.class);
    }

    @Override
    public void projectImported() {
        loadAll();
    }

    @Override
    public void frontModuleCreated(GeneratorsInfo generator) {
        loadAll();
    }

    private void loadAll() {
        // Without a front client or a FRONT module, the model is left untouched.
        if (!studioProject.isFrontClient() || cubaModuleManager.getModuleRoot(CubaModule.FRONT) == null) {
            return;
        }

        long start = System.currentTimeMillis();

        FrontProject frontProject = studioProject.getFrontProject();
        // Existence is checked on the local file system under <base path>/modules/<front module
        // name>, while readFile resolves names against the module's first content root.
        if (isFileExists("polymer.json")) {
            PolymerAppDescriptor polymerAppDescriptor = gson.fromJson(readFile("polymer.json"), PolymerAppDescriptor.class);
            frontProject.setDescriptor(polymerAppDescriptor);

            // bower.json is read only for Polymer projects. A missing file throws through
            // readFile, and if parsing yields null the error is logged and null is stored anyway.
            BowerDescriptor bowerDescriptor = gson.fromJson(readFile("bower.json"), BowerDescriptor.class);
            if (bowerDescriptor == null) {
                log.error("Bower descriptor could not be loaded");
            }
            frontProject.setBowerDescriptor(bowerDescriptor);
        }
        // package.json is read in every case, and a missing file throws an IllegalStateException
        // from getFrontFileNN.
        PackageJson packageJson = gson.fromJson(readFile("package.json"), PackageJson.class);
        frontProject.setPackageJson(packageJson);
        if (isGeneratorUsed(packageJson)) {
            String generatorName = packageJson.getCubaPlatform().getGenerator();
            // listGenerators completes later, so generator info is set after loadAll returns. The
            // first generator whose name matches is chosen, and the loaded event is published only
            // then. When no name matches, the thrown exception passes to exceptionally and is
            // logged, and no event is published.
            gradleNodeRunner.listGenerators().thenAccept( generatorsInfos -> {
                frontProject.setGeneratorsInfo(generatorsInfos.stream()
                        .filter(generatorsInfo -> generatorName.equals(generatorsInfo.getName()))
                        .findFirst()
                        .orElseThrow(() -> new RuntimeException("Front generator not found")));
                ((FrontModuleLoadedListener)project.getMessageBus().syncPublisher(FrontModuleLoadedListener.FRONT_MODULE_LODED_TOPIC))
                        .frontModuleLoaded();
            }).exceptionally(e -> {
                log.error("Front generator info could not be loaded", e);
                return null;
            });
        }
        // The Polymer version is the major number of the lowest version that the bower "polymer"
        // dependency specifies, and it is left unchanged when no version can be derived.
        if (frontProject.getBowerDescriptor() != null && frontProject.getBowerDescriptor().getDependencies() != null) {
            String dependency = frontProject.getBowerDescriptor().getDependencies().get("polymer");
            BowerDependency bowerDependency = new BowerDependency(dependency);
            BowerDependency.Version version = bowerDependency.getMinSpecifiedVersion();
            if (version != null) {
                frontProject.setPolymerVersion(version.getMajorNumber());
            }
        }

        // The list is cleared before the rescan so that repeated loads do not duplicate
        // components.
        frontProject.getComponents().clear();
        VirtualFile src = FrontDesignHelper.getFrontSrcDirectory(ideaProject);
        if (src != null) {

            // A null filter visits every file and directory under src, and returning true keeps
            // the traversal going.
            VfsUtilCore.iterateChildrenRecursively(
                    src,
                    null,
                    virtualFile -> {
                        if (isComponentFile(virtualFile)) {
                            PolymerComponent component = componentParser.loadComponent(virtualFile);
                            if (component != null) {
                                studioProject.getFrontProject().getComponents().add(component);
                            }
                        }
                        return true;
                    }
            );

            // Imports are linked only after every component has been parsed, so a reference
            // resolves regardless of the order in which files were visited.
            frontProject.getComponents().forEach(this::populate);

        }
        log.debug("[perf] Front components loaded in " + (System.currentTimeMillis() - start) + " ms");
    }

    private boolean isComponentFile(VirtualFile virtualFile) {
        // The match ignores case, so "Card.HTML" counts as a component file, and files with no
        // extension are skipped.
        return !virtualFile.isDirectory() && virtualFile.getExtension() != null && isHtml(virtualFile.getPath());
    }

    public PolymerComponent addComponent(VirtualFile file) {
        PolymerComponent component = componentParser.loadComponent(file);
        if (component != null) {
            // populate runs before the add, so an import of the file's own reference does not
            // resolve to the new component.
            populate(component);
            studioProject.getFrontProject().getComponents().add(component);
        }
        return component;
    }

    private void removeFromProject(PolymerComponent component) {
        FrontProject frontProject = studioProject.getFrontProject();
        frontProject.getComponents().remove(component);
    }

    public void reloadComponent(PolymerComponent component) {
        populate(component);
    }

    public void populate(PolymerComponent component) {
        // The parser reads PSI and VFS data, so the work runs inside a read action. Imports are
        // cleared first, and references that match no loaded component are dropped rather than
        // kept as null.
        ReadAction.run(
                () -> {
                    component.getImports().clear();
                    componentParser.getImportReferences(component)
                            .stream()
                            .map(this::getComponent)
                            .forEach( imported -> {
                                if (imported != null) {
                                    component.getImports().add(imported);
                                }
                            });
                }
        );
    }

    @Override
    public void dispose() {
        // Disposal delegates to the ProjectComponent teardown.
        disposeComponent();
    }

    private Path getSrcPath() {
        return Paths.get(FrontDesignHelper.getFrontSrcDirectoryNN(ideaProject).getPath());
    }

    @Nullable
    private PolymerComponent getComponent(String filePath) {

        // This is a linear search over all components that compares references with equals and
        // returns the first match. The argument must use the same src-relative form as component
        // references.
        Optional<PolymerComponent> optionalComponent = studioProject.getFrontProject().getComponents()
                .stream()
                .filter(component -> component.getReference().equals(filePath))
                .findFirst();

        return optionalComponent.orElse(null);
    }

    private boolean isGeneratorUsed(PackageJson packageJson) {
        // Both the platform section of package.json and its generator name must be present.
        return packageJson.getCubaPlatform() != null && packageJson.getCubaPlatform().getGenerator() != null;
    }

    private VirtualFile getFrontFileNN(String filePath) {
        // The path is resolved relative to the front module's first content root, for example
        // "package.json" at its top level.
        VirtualFile virtualFile = FrontDesignHelper.getFrontDirectory(ideaProject).findFileByRelativePath(filePath);

        if (virtualFile == null)
            throw new IllegalStateException(filePath + " not found in " + studioProject.getPath());

        return virtualFile;
    }

    private String readFile(String fileName) {
        try {
            return VfsUtilCore.loadText(getFrontFileNN(fileName));
        } catch (IOException e) {
            // IOException is rethrown unchecked, so read failures abort loadAll.
            throw new RuntimeException(e);
        }
    }

    private static boolean isHtml(String filePath) {
        return filePath.toLowerCase().endsWith(".html");
    }

    private boolean isFileExists(String fileName) {
        Path filePath = FrontDesignHelper.getFrontModulePath(ideaProject).resolve(fileName);
        return  LocalFileSystem.getInstance().findFileByPath(filePath.toString()) != null;
    }

    private void updateComponent(Path path) {
        // A path with no matching component is loaded and added if the file exists on disk. A
        // known component only has its imports re-linked, and its file is not parsed again.
        PolymerComponent component = getComponent(FrontDesignHelper.getComponentReference(ideaProject, path));
        if (component == null) {
            VirtualFile virtualFile = LocalFileSystem.getInstance().findFileByPath(path.toString());
            if (virtualFile != null) {
                addComponent(virtualFile);
            }
        } else {
            reloadComponent(component);
        }
    }

    private @NotNull Path convertToPath(@NotNull VirtualFile virtualFile) {
        return VfsUtil.virtualToIoFile(virtualFile).toPath();
    }

    private boolean cannotEat(Path path) {
        // Returns true for paths that should be ignored: a non-front project, no FRONT module, no
        // src directory, a path outside src, or a non-HTML file.
        if (!studioProject.isFrontClient() || cubaModuleManager.getModuleRoot(CubaModule.FRONT) == null) {
            return true;
        }
        // This check comes before getSrcPath, which would throw a NullPointerException when src is
        // missing.
        if (FrontDesignHelper.getFrontSrcDirectory(ideaProject) == null) {
            return true;
        }
        return !path.startsWith(getSrcPath()) || !isHtml(path.toString());
    }

    private void deleteByPath(Path path) {
        // A path that matches no loaded component leaves the list unchanged.
        PolymerComponent component = getComponent(FrontDesignHelper.getComponentReference(ideaProject, path));
        if (component != null) {
            removeFromProject(component);
        }
    }


}
