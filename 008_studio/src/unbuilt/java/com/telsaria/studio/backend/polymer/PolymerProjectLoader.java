/*
 * Keeps the project's in-memory Polymer model in step with the Polymer client module's files while
 * subscribed to the project event bus between register and unregister. A project open or reload
 * token triggers a full reload of polymer.json, bower.json, every component found by a file walk,
 * then imports. Each HTML change under the source directory adds, reloads or removes a single
 * component under the project's app lock. Components are parsed with Jsoup by dom-module id, and
 * imports resolve by href to other local components. It also reads and writes component sources
 * and the app manifest.
 */
package com.telsaria.studio.backend.polymer;

import com.google.common.base.Strings;
import com.google.common.eventbus.Subscribe;
import com.google.gson.Gson;
import com.telsaria.studio.backend.ManagedFileOperations;
import com.telsaria.studio.backend.ProjectEventBus;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.events.AnnotatedTracked;
import com.telsaria.studio.common.events.ComponentTracked;
import com.telsaria.studio.common.events.ErrorNotification;
import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.events.FileChangeType;
import com.telsaria.studio.common.events.ProjectStateEvent;
import com.telsaria.studio.common.events.ResourceStub;
import com.telsaria.studio.common.events.TokenStub;
import com.telsaria.studio.common.events.WarningMessage;
import com.telsaria.studio.common.model.PolymerClientModule;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.polymer.BowerDescriptor;
import com.telsaria.studio.common.model.polymer.PolymerAppDescriptor;
import com.telsaria.studio.common.model.polymer.PolymerAppManifest;
import com.telsaria.studio.common.model.polymer.PolymerComponent;
import com.telsaria.studio.common.model.polymer.PolymerProject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.annotation.Nullable;
import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PolymerProjectLoader {

    private Logger logger = LoggerFactory.getLogger(getClass());

    Project project;

    private ProjectEventBus eventBus;
    private ManagedFileOperations fileWriter;
    private Gson gson = new Gson();

    public PolymerProjectLoader(Project project, ProjectEventBus eventBus,
                                ManagedFileOperations fileWriter) {
        this.project = project;
        this.eventBus = eventBus;
        this.fileWriter = fileWriter;
    }

    @PostConstruct
    public void register() {
        eventBus.register(this);
    }

    @PreDestroy
    public void unregister() {
        eventBus.unregister(this);
    }

    /**
     * Only an opened, not closed, Polymer-client project reloads. A failure is posted as an error
     * notification and a warning instead of being rethrown.
     */
    @Subscribe
    public void onProjectChanged(ProjectStateEvent event) {
        if (event.isClosed() || !event.isOpened() || !project.isPolymerClient())
            return;

        try {
            reloadAll();
        } catch (Exception e) {
            eventBus.post(new ErrorNotification(this, e, false, true, false, true));
            eventBus.post(new WarningMessage("Unable to load Polymer module"));
        }
    }

    /**
     * Unlike onProjectChanged, exceptions from reloadAll are not caught here.
     */
    @Subscribe
    public void onReloadRequested(TokenStub token) {
        reloadAll();
    }

    @Subscribe
    public void onFileChanged(FileChangeEvent changeEvent) {
        if (!project.isPolymerClient())
            return;

        Path path = changeEvent.getPath();
        // Only HTML files inside the source directory are handled, so for example bower.json edits
        // are ignored here.
        if (!path.startsWith(getSourcesDir()) || !isHtmlFile(path.toString()))
            return;

        project.getAppLock().runExclusive(() -> {
            FileChangeType type = changeEvent.getType();
            PolymerComponent pc = findComponentByReference(changeEvent.getPath());
            // A delete removes a known component, and a delete of an unknown path does nothing.
            // Any other change adds an unknown path as a new component or reloads a known one.
            if (type == FileChangeType.DELETE) {
                if (pc != null) {
                    removeComponent(pc);
                }
            } else if (pc == null) {
                addComponent(path);
            } else {
                reloadComponent(pc);
            }
        });
    }

    @Subscribe
    public void onComponentSaved(ComponentTracked componentTracked) {
        PolymerComponent polymerComponent = componentTracked.getObject();
        fileWriter.deleteFile(polymerComponent.getReferencePath(project));
    }


    // Polymer project

    public String getComponentSource(PolymerComponent component) {
        // Reads the file at the component's reference path in full.
        return FileUtils2.readFile(component.getReferencePath(project));
    }

    public void setComponentSource(PolymerComponent component, String source) {
        fileWriter.writeFile(component.getReferencePath(project), source);
    }

    /**
     * Fails with IllegalStateException when manifest.json is missing from the module directory.
     */
    public PolymerAppManifest loadManifest() {
        String json = readProjectFile(PolymerConstants.MANIFEST_JSON);
        return gson.fromJson(json, PolymerAppManifest.class);
    }

    public void saveManifest(PolymerAppManifest manifest) {
        String json = gson.toJson(manifest);
        // Written to the module directory, the same place loadManifest reads from.
        fileWriter.writeFile(getPolymerClientDir().resolve(PolymerConstants.MANIFEST_JSON), json);
    }

    // Reload

    private void reloadAll() {
        // Descriptors load first, then the component list is rebuilt by walking the source tree.
        // Imports are resolved only after the walk because an import can name a component found
        // later in it.
        if (!project.isPolymerClient())
            return;

        long startTime = System.currentTimeMillis();

        PolymerProject polymerProject = project.getPolymerProject();
        // A missing polymer.json or bower.json throws IllegalStateException from readProjectFile.
        String json = readProjectFile(PolymerConstants.POLYMER_JSON);
        PolymerAppDescriptor descriptor = gson.fromJson(json, PolymerAppDescriptor.class);
        polymerProject.setDescriptor(descriptor);

        json = readProjectFile(PolymerConstants.BOWER_JSON);
        BowerDescriptor bowerDescriptor = gson.fromJson(json, BowerDescriptor.class);
        // A bower.json that parses to null is only logged and stored as null, which hasComponent
        // in the builder tolerates.
        if (bowerDescriptor == null) {
            logger.error("Bower descriptor could not be loaded");
        }
        polymerProject.setBowerDescriptor(bowerDescriptor);

        // The list is cleared before the walk, so a walk failure leaves it partly filled when the
        // exception is thrown.
        polymerProject.getComponents().clear();
        Path sourcesDir = getSourcesDir();

        ComponentFileVisitor vistor = new ComponentFileVisitor(this);
        try {
            Files.walkFileTree(sourcesDir, vistor);
        } catch (IOException e) {
            throw new RuntimeException("Error while loading polymer client sources", e);
        }
        polymerProject.getComponents().forEach(this::resolveImports);

        logger.debug("[perf] Polymer components loaded in " + (System.currentTimeMillis() - startTime) + " ms");

        // A ResourceStub is posted after each completed full reload.
        eventBus.post(new ResourceStub());
    }

    private void addComponent(Path path) {
        AnnotatedTracked annotatedTracked = new AnnotatedTracked(project, this);
        // Files without a dom-module id are ignored, so nothing is added or posted for them.
        PolymerComponent component = parseComponent(path);
        if (component != null) {
            resolveImports(component);
            project.getPolymerProject().getComponents().add(component);

            annotatedTracked.flush();
            if (annotatedTracked.hasChanges()) {
                eventBus.post(annotatedTracked);
            }
        }
    }

    private void removeComponent(PolymerComponent polymerComponent) {
        AnnotatedTracked annotatedTracked = new AnnotatedTracked(project, this);
        project.getPolymerProject().getComponents().remove(polymerComponent);

        annotatedTracked.flush();
        if (annotatedTracked.hasChanges()) {
            eventBus.post(annotatedTracked);
        }
    }

    /**
     * Returns null without a dom-module element or with an empty id. Example: <dom-module
     * id="app-shell"> in <src>/views/shell.html gives name app-shell and reference
     * views/shell.html.
     */
    @Nullable
    public PolymerComponent parseComponent(Path file) {

        Document doc = Jsoup.parse(FileUtils2.readFile(file));
        if (doc.select(PolymerConstants.DOM_MODULE).isEmpty()) {
            return null;
        }

        String id = doc.select(PolymerConstants.DOM_MODULE).attr("id");
        if (Strings.isNullOrEmpty(id)) {
            return null;
        }
        PolymerComponent component = new PolymerComponent();
        component.setName(id);
        component.setExternal(false);
        component.setDocument(doc);
        component.setReference(FileUtils2.toPortablePath(getSourcesDir().relativize(file)));
        return component;
    }

    /**
     * Rereads the document and refreshes imports, but keeps the existing name and reference even
     * if the dom-module id changed.
     */
    public void reloadComponent(PolymerComponent component) {
        project.getAppLock().runExclusive(() -> {
            component.setDocument(Jsoup.parse(FileUtils2.readFile(component.getReferencePath(project))));
            resolveImports(component);
        });
    }

    /**
     * Clears and rebuilds imports from every link rel=import href, resolved against the
     * component's directory and normalized. For example, ../shared/b.html from <src>/views/a.html
     * gives <src>/shared/b.html. Empty hrefs, targets outside the source directory and unknown
     * files are skipped.
     */
    public void resolveImports(PolymerComponent component) {
        project.getAppLock().runExclusive(() -> {
            component.getImports().clear();

            Elements importLinks = component.getDocument().select("link[rel=import]");
            Path componentPath = component.getReferencePath(project);
            importLinks.forEach(link -> {
                String attr = link.attr("href");
                if (Strings.isNullOrEmpty(attr))
                    return;

                Path importPath = Paths.get(attr);
                Path referencePath = componentPath.getParent().resolve(importPath).normalize();
                if (referencePath.startsWith(getSourcesDir())) {
                    // only local components are loaded
                    PolymerComponent importedComponent = PolymerComponentUtils.findComponentByPath(project, referencePath);
                    if (importedComponent != null) {
                        component.getImports().add(importedComponent);
                    }
                }
            });
        });
    }

    private Path getPolymerClientDir() {
        // <project>/modules/polymer-client holds the JSON descriptors, while component sources
        // come from the module's own source path.
        return Paths.get(project.getPath(), "modules", "polymer-client");
    }

    private Path getSourcesDir() {
        return project.getModule(PolymerClientModule.class).getSrcPath();
    }

    /**
     * The path relative to the sources directory must equal the reference, so "views/a.html"
     * matches <src>/views/a.html.
     * The first match in list order wins.
     */
    @Nullable
    private PolymerComponent findComponentByReference(Path path) {
        // Paths outside the source directory are rejected before any relativizing.
        if (path.startsWith(project.getModule(PolymerClientModule.class).getSrcPath())) {
            for (PolymerComponent polymerComponent : project.getPolymerProject().getComponents()) {
                if (FileUtils2.toPortablePath(getSourcesDir().relativize(path)).equals(polymerComponent.getReference())) {
                    return polymerComponent;
                }
            }
        }
        return null;
    }

    private String readProjectFile(String file) {
        // A missing file throws IllegalStateException naming the file and the project path.
        Path descriptorFile = getPolymerClientDir().resolve(file);
        if (!Files.exists(descriptorFile)) {
            throw new IllegalStateException(file + " not found in " + project.getPath());
        }
        return FileUtils2.readFile(descriptorFile);
    }


    /**
     * Exposes the private HTML check to other classes in this package.
     */
    static boolean isHtmlFileName(String name) {
        return isHtmlFile(name);
    }

    private static boolean isHtmlFile(String path) {
        // The check ignores case, so a.HTML counts as HTML.
        return path.toLowerCase().endsWith(PolymerConstants.HTML_EXTENSION);
    }
}
