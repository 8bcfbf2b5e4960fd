/*
 * Keeps a Project's in-memory Polymer model in step with the polymer client files on disk. A full
 * reload reads polymer.json, bower.json and package.json from the client folder. It then rebuilds
 * the component list by walking the source tree with ComponentFileVisitor, resolves each
 * component's HTML imports, and finally posts PolymerProjectLoadedEvent, which can wait for
 * generator info that loads asynchronously. Event-bus handlers trigger full reloads or add, remove
 * or reparse a single component when a file changes, running these updates under the project's app
 * lock. The loader registers on the bus in its constructor and unregisters in destroy.
 */
package com.telsaria.studio.backend.polymer;

import com.google.common.base.Strings;
import com.google.common.eventbus.Subscribe;
import com.google.gson.Gson;
import com.telsaria.studio.backend.EventHub;
import com.telsaria.studio.backend.ProjectFileService;
import com.telsaria.studio.backend.polymer.generation.model.GeneratorsInfo;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.events.BackgroundTaskLoadEvent;
import com.telsaria.studio.common.events.ErrorEvent;
import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.events.ModelEntityEvent;
import com.telsaria.studio.common.events.NamedHolder;
import com.telsaria.studio.common.events.PolymerProjectLoadedEvent;
import com.telsaria.studio.common.events.PolymerReloadEvent;
import com.telsaria.studio.common.events.PolymerComponentEvent;
import com.telsaria.studio.common.model.PolymerClientModule;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.polymer.BowerDescriptor;
import com.telsaria.studio.common.model.polymer.PackageJson;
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

    /**
     * Package-private so ComponentFileVisitor can reach the project's component list.
     */
    Project app;
    private EventHub eventBus;
    private ProjectFileService fileStorage;
    private Gson gson = new Gson();
    private ToolingInfoLoader infoProvider;

    public PolymerProjectLoader(Project app, EventHub eventBus, ProjectFileService fileStorage,
                                ToolingInfoLoader infoProvider) {
        this.app = app;
        this.eventBus = eventBus;
        this.fileStorage = fileStorage;
        this.infoProvider = infoProvider;
        // Registering here means the Subscribe handlers receive events as soon as the object
        // exists, before init runs.
        eventBus.register(this);
    }

    @PostConstruct
    public void init() {
    }

    @PreDestroy
    public void destroy() {
        eventBus.unregister(this);
    }

    @Subscribe
    public void onClientChange(BackgroundTaskLoadEvent event) {
        // Reacts only to non-root load events with the flag set, and only for Polymer client
        // projects. A failed reload becomes an error event followed by a named message instead of
        // propagating.
        if (!event.isRoot() && event.getFlag() && app.isPolymerClient()) {
            try {
                reloadProject();
            } catch (Exception e) {
                eventBus.post(new ErrorEvent(this, e, false, true, false, true));
                eventBus.post(new NamedHolder("Unable to load Polymer module"));
            }
        }
    }

    @Subscribe
    public void onProjectReload(PolymerReloadEvent event) {
        // No polymer-client check is needed here because reloadProject returns early for other
        // projects.
        reloadProject();
    }

    @Subscribe
    public void onFileChange(FileChangeEvent event) {
        if (!app.isPolymerClient()) {
            return;
        }
        Path path = event.getPath();
        // Only HTML files under the source root matter, and the suffix test ignores case, so
        // "View.HTML" also qualifies.
        if (path.startsWith(getSrcPath()) && isHtmlName(path.toString())) {
            app.getAppLock().execute(() -> {
                FileChangeEvent.Type type = event.getType();
                PolymerComponent component = findComponent(event.getPath());
                // A delete of an unknown file is ignored. A create or change of an unknown file
                // adds it, and a change to a known file reparses that component.
                if (type == FileChangeEvent.Type.DELETE) {
                    if (component != null) {
                        removeComponent(component);
                    }
                } else {
                    if (component == null) {
                        addComponent(path);
                    } else {
                        reloadComponent(component);
                    }
                }
            });
        }
    }

    @Subscribe
    public void onComponentUpdate(PolymerComponentEvent event) {
        PolymerComponent component = event.getComponent();
        // Any PolymerComponentEvent deletes the file at the component's reference path through the
        // file service.
        fileStorage.deleteFile(component.getReferencePath(app));
    }

    public String readComponentSource(PolymerComponent component) {
        return FileUtils2.readString(component.getReferencePath(app));
    }

    public void writeComponentSource(PolymerComponent component, String source) {
        fileStorage.writeFile(component.getReferencePath(app), source);
    }

    public PolymerAppManifest loadManifest() {
        // Throws IllegalStateException if manifest.json is absent, through readClientFile.
        String json = readClientFile(PolymerConstants.MANIFEST_JSON);
        return gson.fromJson(json, PolymerAppManifest.class);
    }

    public void saveManifest(PolymerAppManifest manifest) {
        String json  = gson.toJson(manifest);
        // Written to the client folder root, the same place loadManifest reads from.
        fileStorage.writeFile(getClientPath().resolve(PolymerConstants.MANIFEST_JSON), json);
    }

    private void reloadProject() {
        if (!app.isPolymerClient()) {
            return;
        }
        long t = System.currentTimeMillis();
        PolymerProject polymerProject = app.getPolymerProject();
        // All three descriptors must exist, or readClientFile throws before the component list is
        // cleared. A missing file therefore leaves the previously loaded components in place.
        polymerProject.setDescriptor(gson.fromJson(readClientFile(PolymerConstants.POLYMER_JSON), PolymerAppDescriptor.class));
        BowerDescriptor desc = gson.fromJson(readClientFile(PolymerConstants.BOWER_JSON), BowerDescriptor.class);
        // A null result is only logged. The reload goes on with a null descriptor and leaves the
        // Polymer version as it was.
        if (desc == null) {
            logger.error("Bower descriptor could not be loaded");
        }
        polymerProject.setBowerDescriptor(desc);
        PackageJson packageJson = gson.fromJson(readClientFile(PolymerConstants.PACKAGE_JSON), PackageJson.class);
        polymerProject.setPackageJson(packageJson);
        if (desc != null && desc.getDependencies() != null) {
            // Looks up the "polymer" dependency. The stored version changes only when the parser
            // returns a non-null result.
            String polymerDependency = polymerProject.getBowerDescriptor().getDependencies().get("polymer");
            PolymerVersion polymerVersion = new VersionParser(polymerDependency).parse();
            if (polymerVersion != null)
                polymerProject.setPolymerVersion(polymerVersion.getVersion());
        }

        // Clearing first means the list holds exactly the components found in this walk, because
        // the visitor appends to it directly.
        polymerProject.getComponents().clear();
        ComponentFileVisitor visitor = new ComponentFileVisitor(this);
        try {
            // The IOException is wrapped as unchecked, and onClientChange turns it into error
            // events.
            Files.walkFileTree(getSrcPath(), visitor);
        } catch (IOException e) {
            throw new RuntimeException("Error while loading polymer client sources", e);
        }

        //Resolve imports
        polymerProject.getComponents().forEach(this::resolveImports);

        logger.debug("[perf] Polymer components loaded in " + (System.currentTimeMillis() - t) + " ms");

        // With a generator, the loaded event is posted from the async callback once generator info
        // arrives, which is requested only after the components are rebuilt. Without one, it is
        // posted directly. The generator name must match a GeneratorsInfo name exactly, or the
        // callback throws and an error event is posted before the loaded event.
        if (hasGenerator(packageJson)) {
            // hasGenerator has already checked that this value and its holder are non-null.
            String generator = packageJson.getCubaPlatform().getGenerator();
            infoProvider.loadGeneratorsInfo()
                    .thenAccept(generatorsInfos -> {
                        GeneratorsInfo generatorsInfo = generatorsInfos.stream().filter(generatorsInfo1 ->
                                generator.equals(generatorsInfo1.getName())).findFirst()
                                .orElseThrow(() -> new RuntimeException("Front generator not found"));

                        polymerProject.setGeneratorsInfo(generatorsInfo);

                        eventBus.post(new PolymerProjectLoadedEvent());
                    })
                    .exceptionally(ex -> {
                        eventBus.post(new ErrorEvent(this, new RuntimeException("Unable to load generators info", ex),
                                false, true, false, true));
                        eventBus.post(new PolymerProjectLoadedEvent());
                        return null;
                    });
        } else {
            eventBus.post(new PolymerProjectLoadedEvent());
        }
    }

    private void addComponent(Path path) {
        // The event is built before the list changes and calculated afterwards. It is posted only
        // when calculate reports a change.
        ModelEntityEvent entityEvent = new ModelEntityEvent(app, this);
        PolymerComponent component = parseComponent(path);
        if (component != null) {
            // Resolved before insertion. Only this component's imports are computed; the import
            // lists of other components are left as they are.
            resolveImports(component);
            app.getPolymerProject().getComponents().add(component);
            entityEvent.calculate();
            if (entityEvent.isChanged()) {
                eventBus.post(entityEvent);
            }
        }
    }

    private void removeComponent(PolymerComponent component) {
        ModelEntityEvent entityEvent = new ModelEntityEvent(app, this);
        app.getPolymerProject().getComponents().remove(component);
        entityEvent.calculate();
        if (entityEvent.isChanged()) {
            eventBus.post(entityEvent);
        }
    }

    @Nullable
    public PolymerComponent parseComponent(Path path) {
        Document document = Jsoup.parse(FileUtils2.readString(path));
        // A file without a dom-module yields null, which every caller here skips.
        if (document.select("dom-module").isEmpty()) {
            return null;
        }
        // Elements.attr takes the id of the first dom-module that has one. An empty or missing id
        // also yields null.
        String value = document.select("dom-module").attr("id");
        if (!Strings.isNullOrEmpty(value)) {
            PolymerComponent component = new PolymerComponent();
            component.setName(value);
            component.setExternal(false);
            component.setDocument(document);
            // The reference is stored relative to the source root with forward slashes, so
            // src/app/my-view.html becomes "app/my-view.html".
            component.setReference(FileUtils2.toPosixString(getSrcPath().relativize(path)));
            return component;
        }
        return null;
    }

    public void reloadComponent(PolymerComponent component) {
        app.getAppLock().execute(() -> {
            // Only the document and imports are refreshed. The name and reference keep the values
            // from the first parse.
            component.setDocument(Jsoup.parse(FileUtils2.readString(component.getReferencePath(app))));
            resolveImports(component);
        });
    }

    public void resolveImports(PolymerComponent component) {
        app.getAppLock().execute(() -> {
            // Cleared first so the list is rebuilt from scratch from the current document.
            component.getImports().clear();
            Elements links = component.getDocument().select("link" + "[rel=import]");
            Path fullPath = component.getReferencePath(app);
            links.forEach(e -> {
                String href = e.attr("href");
                if (Strings.isNullOrEmpty(href)) {
                    return;
                }
                Path dependencyPath = Paths.get(href);
                // The href is resolved against the component's own folder. For /p/src/app/a.html,
                // the href "../shared/b.html" normalizes to /p/src/shared/b.html.
                Path normalized = fullPath.getParent().resolve(dependencyPath).normalize();
                // Targets outside the source root, such as third-party packages, are not recorded.
                // Paths that match no loaded component are dropped without notice.
                if (normalized.startsWith(getSrcPath())) {
                    PolymerComponent dependency = PolymerComponentUtils.findComponentByPath(app, normalized);
                    if (dependency != null) {
                        component.getImports().add(dependency);
                    }
                }
            });
        });
    }

    private Path getClientPath() {
        // The client root is <project>/modules/polymer-client, built from the project path rather
        // than taken from the module's source path.
        return Paths.get(app.getPath(), "modules", "polymer-client");
    }

    private Path getSrcPath() {
        return app.getModule(PolymerClientModule.class).getSrcPath();
    }

    /**
     * Matches the full path, so "app/a.html" matches /p/src/app/a.html but not
     * /p/src/x/app/a.html.
     */
    private @Nullable PolymerComponent findComponent(Path path) {
        if (path.startsWith(app.getModule(PolymerClientModule.class).getSrcPath())) {
            for (PolymerComponent c : app.getPolymerProject().getComponents()) {
                // Each reference is resolved against the source root and compared as a whole path,
                // and the first component that matches is returned.
                if (path.equals(getSrcPath().resolve(c.getReference()))) {
                    return c;
                }
            }
        }
        return null;
    }

    private String readClientFile(String name) {
        Path path = getClientPath().resolve(name);
        if (!Files.exists(path)) {
            // The message names the file and the project path so a missing descriptor can be
            // traced.
            throw new IllegalStateException(name + " not found in " + app.getPath());
        }
        return FileUtils2.readString(path);
    }

    private boolean hasGenerator(PackageJson packageJson) {
        // A generator counts only when both the cubaPlatform section and its generator value are
        // present.
        return packageJson.getCubaPlatform() != null
                && packageJson.getCubaPlatform().getGenerator() != null;
    }

    static boolean isHtmlName(String fileName) {
        // Lowercasing uses the default locale before the suffix comparison.
        return fileName.toLowerCase().endsWith(".html");
    }

}
