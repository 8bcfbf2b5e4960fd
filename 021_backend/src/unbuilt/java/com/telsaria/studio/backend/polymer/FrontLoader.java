/*
 * Keeps the front project model held by StudioProject in step with the front module's files. After
 * project data is imported it reads polymer.json, and bower.json with it, only when polymer.json
 * exists, always reads package.json, and asks GradleNodeRunner for generator info when
 * package.json names a generator. It also takes the Polymer major version from the bower
 * dependencies and rebuilds the component list from every .html file under the src directory. The
 * component list is shared by all methods: populate links imports only to components already in
 * that list, so loadAll adds every component before it populates any.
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
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.vfs.newvfs.BulkFileListener;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.jetbrains.annotations.NotNull;

public class FrontLoader implements ProjectDataImportedListener, Disposable, ProjectComponent, BulkFileListener {

    private Logger log = Logger.getInstance(getClass());

    private Project project;

    private StudioProject studioProject;
    private CubaModuleManager cubaModuleManager;
    private PolymerComponentParser componentParser;

    private GradleNodeRunner gradleNodeRunner;

    private Gson gson = new Gson();

    public FrontLoader(Project project) {
        this.project = project;
        this.studioProject = StudioProject.getInstance(project);
        this.cubaModuleManager = CubaModuleManager.getInstance(project);
        this.gradleNodeRunner = GradleNodeRunner.getInstance(project);
        this.componentParser = PolymerComponentParser.getInstance(project);

        // connect(this) ties both subscriptions to this Disposable, so they end when it is
        // disposed.
        project.getMessageBus().connect(this).subscribe(VirtualFileManager.VFS_CHANGES, this);
        project.getMessageBus().connect(this).subscribe(ProjectDataImportedListener.PROJECT_DATA_IMPORTED_TOPIC, this);
    }

    public static FrontLoader getInstance(Project project) {
        return project.getComponent(FrontLoader.class);
    }

    @Override
    public void projectImported() {
        loadAll();
    }

    private void loadAll() {
        // Nothing is loaded unless the project is a front client with a FRONT module root;
        // cannotEat uses the same guard.
        if (!studioProject.isFrontClient() || cubaModuleManager.getModuleRoot(CubaModule.FRONT) == null) {
            return;
        }
        long time = System.currentTimeMillis();

        FrontProject frontProject = studioProject.getFrontProject();

        // The existence of polymer.json decides whether bower.json is read. If bower.json is then
        // missing, readFile throws IllegalStateException and loading stops at that point.
        if (isFileExists("polymer.json")) {
            PolymerAppDescriptor descriptor = gson.fromJson(readFile("polymer.json"), PolymerAppDescriptor.class);
            frontProject.setDescriptor(descriptor);

            // Gson returns null for empty content, so an empty bower.json only logs a warning and
            // stores null.
            BowerDescriptor bowerDescriptor = gson.fromJson(readFile("bower.json"), BowerDescriptor.class);
            if (bowerDescriptor == null) {
                log.warn("Bower descriptor could not be loaded");
            }
            frontProject.setBowerDescriptor(bowerDescriptor);
        }

        // package.json is read without an existence check, so a missing file throws before the
        // components are reloaded.
        PackageJson packageJson = gson.fromJson(readFile("package.json"), PackageJson.class);
        frontProject.setPackageJson(packageJson);

        if (isGeneratorUsed(packageJson)) {
            String generator = packageJson.getCubaPlatform().getGenerator();

            // The lookup is asynchronous, so loadAll returns before the generator info is set.
            // FrontModuleLoadedListener is published only after a generator whose name matches
            // package.json is found.
            gradleNodeRunner.listGenerators()
                    .thenAccept(generators -> {
                        GeneratorsInfo generatorsInfo = generators.stream()
                                .filter(info -> generator.equals(info.getName()))
                                .findFirst()
                                .orElseThrow(() -> new RuntimeException("Front generator not found"));

                        frontProject.setGeneratorsInfo(generatorsInfo);

                        FrontModuleLoadedListener publisher =
                                project.getMessageBus().syncPublisher(FrontModuleLoadedListener.FRONT_MODULE_LODED_TOPIC);
                        publisher.frontModuleLoaded();
                    })
                    .exceptionally(e -> {
                        log.warn("Front generator info could not be loaded", e);
                        return null;
                    });
        }

        // The Polymer version is set only when bower dependencies exist and a minimum version can
        // be read from the "polymer" entry; otherwise the previous value is kept.
        if (frontProject.getBowerDescriptor() != null && frontProject.getBowerDescriptor().getDependencies() != null) {
            String polymerVersion = frontProject.getBowerDescriptor().getDependencies().get("polymer");
            BowerDependency bowerDependency = new BowerDependency(polymerVersion);
            BowerDependency.Version minSpecifiedVersion = bowerDependency.getMinSpecifiedVersion();

            if (minSpecifiedVersion != null) {
                frontProject.setPolymerVersion(minSpecifiedVersion.getMajorNumber());
            }
        }

        // The list is cleared before the tree is walked; if there is no src directory it stays
        // empty.
        frontProject.getComponents().clear();
        VirtualFile srcDirectory = FrontDesignHelper.getFrontSrcDirectory(project);

        if (srcDirectory != null) {
            // The visitor returns true for every file, so the whole src tree is walked.
            VfsUtilCore.iterateChildrenRecursively(srcDirectory, null, file -> {
                if (isComponentFile(file)) {
                    PolymerComponent component = componentParser.loadComponent(file);
                    if (component != null) {
                        studioProject.getFrontProject().getComponents().add(component);
                    }
                }
                return true;
            });

            // Imports are resolved only after every component is in the list, so a reference
            // resolves whatever order the files were visited in.
            frontProject.getComponents()
                    .forEach(this::populate);
        }

        log.debug("[perf] Front components loaded in " + (System.currentTimeMillis() - time) + " ms");
    }

    /**
     * The suffix test ignores case, so "View.HTML" counts as a component file.
     */
    private boolean isComponentFile(VirtualFile file) {
        return !file.isDirectory() && file.getExtension() != null
                && isHtml(file.getPath());
    }

    /**
     * The new component is populated before it is added, so it cannot resolve an import to itself.
     * Components that already import it keep their import lists until they are populated again.
     */
    public PolymerComponent addComponent(VirtualFile virtualFile) {
        PolymerComponent component = componentParser.loadComponent(virtualFile);
        if (component != null) {
            populate(component);

            studioProject.getFrontProject().getComponents()
                    .add(component);
        }

        return component;
    }

    private void removeFromProject(PolymerComponent component) {
        studioProject.getFrontProject().getComponents()
                .remove(component);
    }

    /**
     * Only the import links are rebuilt; the component object stays in the list unchanged.
     */
    public void reloadComponent(PolymerComponent component) {
        populate(component);
    }

    /**
     * The import list is cleared and rebuilt inside a read action. References that match no loaded
     * component are dropped, so the list holds only known components.
     */
    public void populate(PolymerComponent component) {
        ReadAction.run(() -> {
            component.getImports().clear();

            List<PolymerComponent> imports = componentParser.getImportReferences(component).stream()
                    .map(this::getComponent)
                    .collect(Collectors.toList());
            imports.forEach(component1 -> {
                // Skip imports that are not known components
                if (component1 != null) {
                    component.getImports().add(component1);
                }
            });
        });
    }

    @Override
    public void dispose() {
        disposeComponent();
    }

    /**
     * Callers must make sure a src directory exists; cannotEat checks this before it calls here.
     */
    private Path getSrcPath() {
        return Paths.get(FrontDesignHelper.getFrontSrcDirectoryNN(project).getPath());
    }

    /**
     * Linear search by exact reference match; returns the first hit, or null.
     */
    @Nullable
    private PolymerComponent getComponent(String reference) {
        return studioProject.getFrontProject().getComponents().stream()
                .filter(component -> component.getReference().equals(reference))
                .findFirst()
                .orElse(null);
    }

    private boolean isGeneratorUsed(PackageJson packageJson) {
        return packageJson.getCubaPlatform() != null
                && packageJson.getCubaPlatform().getGenerator() != null;
    }

    /**
     * Failing here stops the caller: IllegalStateException names the path and the project path.
     * The found file is refreshed before it is returned.
     */
    private VirtualFile getFrontFileNN(String path) {
        VirtualFile frontDirectory = FrontDesignHelper.getFrontDirectory(project);

        VirtualFile virtualFile = frontDirectory.findFileByRelativePath(path);

        if (virtualFile == null) {
            throw new IllegalStateException(path + " not found in " + studioProject.getPath());
        }
        // Refresh so that recently created files are picked up
        LocalFileSystem.getInstance().refreshFiles(Collections.singletonList(virtualFile));
        return virtualFile;
    }

    /**
     * Any IOException while loading the text is rethrown unchecked.
     */
    private String readFile(String path) {
        try {
            return VfsUtilCore.loadText(getFrontFileNN(path));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static boolean isHtml(String path) {
        return path.toLowerCase().endsWith(".html");
    }

    /**
     * Unlike getFrontFileNN, this lookup does not refresh first.
     */
    private boolean isFileExists(String path) {
        return LocalFileSystem.getInstance().findFileByPath(FrontDesignHelper.getFrontModulePath(project).resolve(path).toString()) != null;
    }

    /**
     * A known component only has its imports rebuilt; an unknown path is parsed as a new component
     * if the file exists.
     */
    private void updateComponent(Path path) {
        PolymerComponent component = getComponent(FrontDesignHelper.getComponentReference(project, path));
        if (component != null) {
            reloadComponent(component);
        } else {
            VirtualFile virtualFile = LocalFileSystem.getInstance().findFileByPath(path.toString());
            if (virtualFile != null)
                addComponent(virtualFile);
        }
    }

    /**
     * True means the path is ignored. That is the case when there is no front module or src
     * directory, or the path is outside src or not .html. For example "<src>/app/view.html" is
     * accepted and "<src>/app/view.js" is not. Path.startsWith compares whole name elements, not
     * characters.
     */
    private boolean cannotEat(Path path) {
        if (!studioProject.isFrontClient() || cubaModuleManager.getModuleRoot(CubaModule.FRONT) == null) {
            return true;
        }
        if (FrontDesignHelper.getFrontSrcDirectory(project) == null) {
            return true;
        }

        return !path.startsWith(getSrcPath())
                || !isHtml(path.toString());
    }

    /**
     * Only the project list loses the component; other components' import lists are not changed.
     */
    private void deleteByPath(Path path) {
        PolymerComponent component = getComponent(FrontDesignHelper.getComponentReference(project, path));
        if (component != null) {
            removeFromProject(component);
        }
    }

    @NotNull
    private Path convertToPath(@NotNull VirtualFile file) {
        return VfsUtil.virtualToIoFile(file).toPath();
    }

}
