/*
 * Keeps the in-memory Polymer project model in step with the Polymer client module on disk. A full
 * load reads the module's JSON descriptors and walks the source tree. It builds a component for
 * each HTML file whose dom-module has an id and for each TypeScript file, then resolves each
 * component's HTML imports to other loaded components. File change events add, remove or reload
 * single components and post a ProjectChangeEvent when the model changed. It also reads and writes
 * component sources and the app manifest. A full load that completes posts PolymerLoadedEvent,
 * after the front generator list arrives when a generator is configured.
 */
package com.telsaria.studio.backend.polymer;

import com.google.common.base.Strings;
import com.google.common.eventbus.Subscribe;
import com.google.gson.Gson;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.FileProc;
import com.telsaria.studio.backend.polymer.generation.model.GeneratorsInfo;
import com.telsaria.studio.common.StudioFiles;
import com.telsaria.studio.common.events.BaseSourcesLoadingEvent;
import com.telsaria.studio.common.events.ConsoleMessageEvent;
import com.telsaria.studio.common.events.ExceptionEvent;
import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.events.FrontModuleCreatedEvent;
import com.telsaria.studio.common.events.PolymerComponentRemoveEvent;
import com.telsaria.studio.common.events.PolymerLoadedEvent;
import com.telsaria.studio.common.events.ProjectChangeEvent;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.polymer.BowerDescriptor;
import com.telsaria.studio.common.model.polymer.PackageJson;
import com.telsaria.studio.common.model.polymer.PolymerAppDescriptor;
import com.telsaria.studio.common.model.polymer.PolymerAppManifest;
import com.telsaria.studio.common.model.polymer.PolymerComponent;
import com.telsaria.studio.common.model.polymer.PolymerProject;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

import javax.annotation.Nullable;
import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PolymerLoader {

    private Logger log= LoggerFactory.getLogger(getClass());
    private Project project;
    private EventEngine eventEngine;
    private FileProc fileProc;
    /**
     * One parser is shared for every descriptor and manifest read and write.
     */
    private Gson gson=new Gson();
    private GradleNodeRunner gradleNodeRunner;

    public PolymerLoader(Project project,
                         EventEngine eventEngine,
                         FileProc fileProc,
                         GradleNodeRunner gradleNodeRunner) {
        this.project=project;
        this.eventEngine=eventEngine;
        this.fileProc = fileProc;
        this.gradleNodeRunner = gradleNodeRunner;
        // Subscribing here means events are delivered as soon as the loader is built; stop()
        // removes the subscription.
        eventEngine.register(this);
    }

    @PostConstruct
    public void init(){

    }

    @PreDestroy
    public void stop(){
        eventEngine.unregister(this);
    }

    @Subscribe
    public void onLoadedBaseSrc(BaseSourcesLoadingEvent event){
        // Only the end of a successful base-source load triggers a reload; start notices and
        // failed loads are ignored.
        if(event.isStart() || !event.isSuccess())
            return;

        if(project.isPolymerClient()){
            // Any failure, such as a missing package.json (readFile throws) or an unreadable
            // source tree, is reported as an exception event plus a console message instead of
            // propagating to the event bus.
            try {
            	loadAll();
            } catch (Exception e) {
            	eventEngine.post(new ExceptionEvent(this, e, false, true, false, true));
            	eventEngine.post(new ConsoleMessageEvent("Unable to load Polymer module"));
            }
        }
    }

    @Subscribe
    public void onPolymerModuleCreated(FrontModuleCreatedEvent event){
        // loadAll itself skips projects that are not Polymer clients, so no check is repeated
        // here.
        loadAll();
    }

    @Subscribe
    public void onFileChange(FileChangeEvent event){
        if(!project.isPolymerClient())
            return;
        Path path = event.getPath();
        // Only HTML files under the client source root are tracked here; every other change is
        // ignored.
        if(!path.startsWith(getSrcPath()) || !PolymerStructure.isHtml(path.toString()))
            return;

        // The lookup and the list change run together inside project.getAppLock().execute, like
        // the other model updates in this class.
        project.getAppLock().execute(() -> {
            FileChangeEvent.Type type = event.getType();
            PolymerComponent componentInProject = getProjectComponent(event.getPath());
            // A delete removes a known component, and an unknown deleted file needs nothing. A
            // create or modify adds a new component when none has this reference; otherwise the
            // existing one is re-parsed in place.
            if(type == FileChangeEvent.Type.DELETE) {
                if(componentInProject != null)
                    removeFromProject(componentInProject);
            } else {
                if(componentInProject == null) {
                    addToProject(path);
                } else {
                    reloadComponent(componentInProject);
                }
            }
        });
    }

    @Subscribe
    public void onPolymerComponentRemove(PolymerComponentRemoveEvent event){
        PolymerComponent component = event.getObject();
        // Only the file is deleted here; this handler does not touch the component list.
        fileProc.removeFile(component.getReferencePath(project));
    }

    public String loadSource(PolymerComponent component) {
        return StudioFiles.readString(component.getReferencePath(project));
    }

    public void writeSource(PolymerComponent component, String source) {
        fileProc.writeString(component.getReferencePath(project), source);
    }

    public PolymerAppManifest loadManifest() {
        // readFile throws IllegalStateException when manifest.json is missing from the module
        // directory.
        String source = readFile(PolymerStructure.MANIFEST);
        return gson.fromJson(source, PolymerAppManifest.class);
    }

    public void writeManifest(PolymerAppManifest manifest) {
        String manifestStr = gson.toJson(manifest);
        // Written into the module directory, the same place loadManifest reads from.
        fileProc.writeString(getModulePath().resolve(PolymerStructure.MANIFEST), manifestStr);
    }

    /**
     * The steps run in a fixed order. Descriptors come first, then the Polymer major version from
     * the bower dependency, then the component list is cleared and rebuilt. Imports are resolved
     * only after every component exists, because populate looks imports up in the finished list.
     */
    private void loadAll(){
        if(!project.isPolymerClient())
            return;

        long start = System.currentTimeMillis();

        PolymerProject polymerProject = project.getPolymerProject();

        // polymer.json and bower.json are optional and leave the previous values in place when
        // absent. package.json is required, and readFile throws if it is missing.
        if(isFileExists(PolymerStructure.APP_DESCRIPTOR)){
            PolymerAppDescriptor prjDescriptor = gson.fromJson(readFile(PolymerStructure.APP_DESCRIPTOR), PolymerAppDescriptor.class);
            polymerProject.setDescriptor(prjDescriptor);
        }

        if(isFileExists(PolymerStructure.BOWER_DESCRIPTOR)) {
            BowerDescriptor bowerDescriptor = gson.fromJson(readFile(PolymerStructure.BOWER_DESCRIPTOR), BowerDescriptor.class);
            // When the bower file parses to null, this is logged and null is stored, which skips
            // the version step below.
            if (bowerDescriptor == null)
                log.error("Bower descriptor could not be loaded");
            polymerProject.setBowerDescriptor(bowerDescriptor);
        }

        PackageJson packageJson = gson.fromJson(readFile(PolymerStructure.PACKAGE_JSON), PackageJson.class);
        polymerProject.setPackageJson(packageJson);

        if(polymerProject.getBowerDescriptor()!=null && polymerProject.getBowerDescriptor().getDependencies()!=null){
            String polymerEndpoint = polymerProject.getBowerDescriptor().getDependencies().get(PolymerStructure.POLYMER_PACKAGE);
            // The version comes from the lowest version the "polymer" dependency allows, and only
            // its major number is stored. If no minimum can be derived, the previous version
            // stays.
            BowerDependency.Version minSpecifiedVersion = new BowerDependency(polymerEndpoint).getMinSpecifiedVersion();
            if(minSpecifiedVersion!=null){
                polymerProject.setPolymerVersion(minSpecifiedVersion.getMajorNumber());
            }
        }

        // Cleared before the walk so a reload never keeps components whose files are gone.
        polymerProject.getComponents().clear();

        PolymerComponentVisitor fileVisitor = new PolymerComponentVisitor();
        try {
            Files.walkFileTree(getSrcPath(), fileVisitor);
        } catch (IOException e) {
            // A walk failure is rethrown unchecked. The list stays partly filled, imports are not
            // resolved and no PolymerLoadedEvent is posted.
            throw new RuntimeException("Error while loading polymer client sources", e);
        }

        // populate needs the complete list; resolving during the walk would miss components not
        // yet visited.
        polymerProject.getComponents().forEach(this::populate);
        log.debug("[perf] Polymer components loaded in " + (System.currentTimeMillis()-start)+" ms");
        // With a generator, PolymerLoadedEvent is posted asynchronously, under the app lock, once
        // the generator list arrives. If no generator matches, or the list cannot be loaded, a
        // console message is posted and the event is still posted.
        if(!isGeneratorUsed(packageJson))
            eventEngine.post(new PolymerLoadedEvent());
        else {
            // The declared generator name is matched exactly against the names the runner returns.
            String client = packageJson.getCubaPlatform().getGenerator();

            gradleNodeRunner.listGenerators()
                            .thenAccept(generatorsInfos -> project.getAppLock().execute(() -> {
                                GeneratorsInfo generatorsInfo = generatorsInfos.stream()
                                        .filter(c -> client.equals(c.getName()))
                                        .findFirst()
                                        .orElse(null);
                                if (generatorsInfo != null)
                                    polymerProject.setGeneratorsInfo(generatorsInfo);
                                else
                                    eventEngine.post(new ConsoleMessageEvent("Front generator not found"));
                                eventEngine.post(new PolymerLoadedEvent());
                            }))
                            .exceptionally(e -> {
                                // This stage catches failures from listGenerators and from the
                                // thenAccept stage alike, so listeners still receive
                                // PolymerLoadedEvent.
                                log.error("Unable to load front generators", e);
                                project.getAppLock().execute(() -> {
                                    eventEngine.post(new ConsoleMessageEvent("Front generators could not be loaded"));
                                    eventEngine.post(new PolymerLoadedEvent());
                                });
                                return null;
                            });
        }
    }

    private void addToProject(Path path){
        // The event is created before the list changes and collectChanges is called after, so it
        // is posted only when hasChanges reports a difference.
        ProjectChangeEvent event = new ProjectChangeEvent(project, this);
        PolymerComponent newComponent = loadComponent(path);
        // A file without a dom-module id gives null and is not added.
        if(newComponent!=null) {
            // Only this component's imports are resolved. Components that already import this file
            // gain it in their own import lists only when they are repopulated.
            populate(newComponent);
            project.getPolymerProject().getComponents().add(newComponent);

            event.collectChanges();

            if (event.hasChanges())
                eventEngine.post(event);
        }
    }

    private void removeFromProject(PolymerComponent component){
        ProjectChangeEvent event = new ProjectChangeEvent(project, this);
        // Other components keep this one in their import lists until they are repopulated.
        project.getPolymerProject().getComponents().remove(component);

        event.collectChanges();
        if(event.hasChanges())
            eventEngine.post(event);
    }

    @Nullable
    public PolymerComponent loadComponent(Path path){
        String content = StudioFiles.readString(path);
        String fileName= path.getFileName().toString();

        PolymerComponent component=new PolymerComponent();
        component.setFileName(fileName);

        String componentName;
        if(PolymerStructure.isHtml(fileName)){
            Document doc = Jsoup.parse(content);
            if(doc.select(PolymerStructure.DOM_MODULE).isEmpty())
                return null;

            component.setDocument(doc);
            // attr on a selection returns the value from the first dom-module that has an id, so a
            // file with several modules yields one component.
            componentName = doc.select(PolymerStructure.DOM_MODULE).attr("id");
            if(Strings.isNullOrEmpty(componentName))
                return null;
        } else {
            componentName = fileName;
        }

        component.setName(componentName);
        component.setExternal(false);
        component.setReference(StudioFiles.toUnix(getSrcPath().relativize(path)));
        return component;
    }

    public void reloadComponent(PolymerComponent component){
        // Re-parses the file from disk into a new document and resolves its imports again. The
        // name and reference are kept even if the dom-module id changed.
        project.getAppLock().execute(() -> {
            String content = StudioFiles.readString(component.getReferencePath(project));
            Document doc = Jsoup.parse(content);
            component.setDocument(doc);
            populate(component);
        });
    }

    public void populate(PolymerComponent component){
        // Clearing and re-adding happen as one locked step; a component with no document ends with
        // no imports.
        project.getAppLock().execute(() -> {
            component.getImports().clear();

            if (component.getDocument() == null)
                return;

            Elements imports = component.getDocument().select("link[rel=import]");
            final Path componentPath = component.getReferencePath(project);
            imports.forEach(el -> {
                String href = el.attr("href");
                if (Strings.isNullOrEmpty(href))
                    return;

                Path importPath = Paths.get(href);
                // The href is resolved against the component file's directory and normalized. For
                // example, "../shared/x.html" from <src>/views/a.html gives <src>/shared/x.html;
                // anything that resolves outside the source root is skipped.
                importPath = componentPath.getParent().resolve(importPath).normalize();

                if (importPath.startsWith(getSrcPath())) {
                    PolymerComponent importedComponent = PolymerDesignHelper.findComponent(project, importPath);
                    // Hrefs to files that did not load as components are dropped.
                    if (importedComponent != null)
                        component.getImports().add(importedComponent);
                }
            });
        });
    }

    private Path getModulePath(){
        // Descriptors and the manifest are always read from modules/polymer-client under the
        // project path; this path does not use the module's configured path.
        return Paths.get(project.getPath(), "modules", "polymer-client");
    }

    private Path getSrcPath(){
        return project.getModule(Module.PolymerClient.class).getSrcPath();
    }

    @Nullable
    private PolymerComponent getProjectComponent(Path path){
        if(path.startsWith(project.getModule(Module.PolymerClient.class).getSrcPath())){
            for (PolymerComponent c : project.getPolymerProject().getComponents()) {
                // The path relative to the sources must equal the reference, so "x.html" matches
                // <src>/x.html but not <src>/views/x.html.
                if(StudioFiles.toUnix(getSrcPath().relativize(path)).equals(c.getReference()))
                    return c;
            }
        }
        return null;
    }

    private String readFile(String path){
        Path descriptorPath = getModulePath().resolve(path);
        // A missing file throws; callers that allow the file to be absent check isFileExists
        // first.
        if(!Files.exists(descriptorPath))
            throw new IllegalStateException(path+" not found in "+project.getPath());

        return StudioFiles.readString(descriptorPath);
    }

    private boolean isFileExists(String path){
        Path descriptorPath = getModulePath().resolve(path);
        return Files.exists(descriptorPath);
    }

    private boolean isGeneratorUsed(PackageJson packageJson) {
        // Both levels are null-checked, so a package.json without the section, or with the section
        // but no generator, loads without waiting for the generator list.
        return packageJson.getCubaPlatform() != null && packageJson.getCubaPlatform().getGenerator() != null;
    }

    private class PolymerComponentVisitor extends SimpleFileVisitor<Path> {
        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
            // Accepts regular files ending in .html, .ts or .tsx, case-insensitively; HTML without
            // a dom-module id is then dropped by loadComponent.
            if(attrs.isRegularFile()
                    && !Files.isDirectory(file)
                    && (PolymerStructure.isHtml(file.getFileName().toString()) || PolymerStructure.isTs(file.getFileName().toString()))){
                PolymerComponent component = loadComponent(file);
                if (component!=null)
                    project.getPolymerProject().getComponents().add(component);

                // The walk continues in either case; a file that yields no component is simply
                // left out.
                return FileVisitResult.CONTINUE;
            }

            return FileVisitResult.CONTINUE;
        }
    }
}
