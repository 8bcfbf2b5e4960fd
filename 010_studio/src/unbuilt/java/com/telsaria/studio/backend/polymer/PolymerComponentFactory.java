/*
 * Creates new polymer components for the project from a template, either by rendering the
 * template's own HTML sources or by running an external front-end generator. Both paths parse the
 * new file into a PolymerComponent, add it to the project's component list, resolve its imports,
 * optionally add it to the menu and shell, and announce it on the event hub with any collected
 * model changes. The built-in path runs synchronously and returns the component; the external path
 * returns at once and does these steps when generation completes.
 */
package com.telsaria.studio.backend.polymer;

import com.google.common.base.CaseFormat;
import com.google.common.base.Strings;
import com.google.gson.Gson;
import com.telsaria.studio.backend.EventHub;
import com.telsaria.studio.backend.TemplateProcessor;
import com.telsaria.studio.backend.ast.parser.JavaParser;
import com.telsaria.studio.backend.ed.view.ViewBuilder;
import com.telsaria.studio.backend.export.ProjectExportUtils;
import com.telsaria.studio.backend.export.dto.EntityInfo;
import com.telsaria.studio.backend.export.dto.RestQueryInfo;
import com.telsaria.studio.backend.export.dto.RestServiceMethodInfo;
import com.telsaria.studio.backend.export.dto.ViewInfo;
import com.telsaria.studio.backend.polymer.generation.FrontGenerator;
import com.telsaria.studio.backend.polymer.generation.model.GeneratorInfo;
import com.telsaria.studio.backend.polymer.markup.LazyPagesBuilder;
import com.telsaria.studio.backend.polymer.markup.MenuBuilder;
import com.telsaria.studio.backend.ProjectFileService;
import com.telsaria.studio.backend.sd.ScreenManager;
import com.telsaria.studio.backend.sd.template.TemplateApi;
import com.telsaria.studio.backend.templates.TemplateModelBuilder;
import com.telsaria.studio.common.events.ComponentHolder;
import com.telsaria.studio.common.events.ModelEntityEvent;
import com.telsaria.studio.common.model.CommonTemplate;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.FileTemplate;
import com.telsaria.studio.common.model.PolymerClientModule;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.QueryConfig;
import com.telsaria.studio.common.model.TemplateProperty;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.common.model.polymer.PolymerComponent;
import com.telsaria.studio.common.model.polymer.PolymerProject;
import com.telsaria.studio.common.model.template.ServiceMethodInfo;

import java.io.File;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.WordUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PolymerComponentFactory extends TemplateModelBuilder {

    public static final String VIEW_FOLDER = "view";

    private Logger log = LoggerFactory.getLogger(getClass());

    private Project project;
    private TemplateProcessor templateProcessor;
    private EventHub eventBus;
    private ProjectFileService contentWriter;
    private PolymerProjectLoader componentFileManager;
    private TemplateApi templateApi;
    private FrontGenerator generatorRunner;

    /**
     * Captured once in the constructor; componentExists and registerInMenu read this copy, while
     * the other methods ask the project each time.
     */
    private PolymerProject polymerProject;
    private Gson gson;

    public PolymerComponentFactory(Project project, TemplateProcessor templateProcessor,
                                   EventHub eventBus, ProjectFileService contentWriter,
                                   PolymerProjectLoader componentFileManager, ScreenManager screenManager,
                                   TemplateApi templateApi, JavaParser javaParser, ViewBuilder viewBuilder,
                                   FrontGenerator generatorRunner) {

        super(project, screenManager, templateProcessor, javaParser, viewBuilder);

        this.project = project;
        this.templateProcessor = templateProcessor;
        this.eventBus = eventBus;
        this.contentWriter = contentWriter;
        this.componentFileManager = componentFileManager;
        this.templateApi = templateApi;
        this.generatorRunner = generatorRunner;

        this.polymerProject = project.getPolymerProject();
        this.gson = ProjectExportUtils.createGson(project);
    }

    /**
     * The template's isExternal flag picks the path; for external templates the return value is
     * null and the component appears only later.
     */
    public PolymerComponent create(CommonTemplate template, @Nullable String folder, boolean addToMenu) {
        if (template.isExternal()) {
            return createExternal(template, folder, addToMenu);
        } else {
            return createFromTemplate(template, folder, addToMenu);
        }
    }

    private PolymerComponent createFromTemplate(CommonTemplate template,
                                                @Nullable String folder, boolean addToMenu) {
        // Only templates of type POLYMER_COMPONENT are accepted; any other type fails before
        // anything is written.
        if (template.getTemplateType() != CommonTemplate.TemplateType.POLYMER_COMPONENT) {
            throw new IllegalArgumentException("Incorrect screen template type: "
                    + template.getTemplateType());
        }

        Map<String, Object> model = buildTemplateModel(template, folder);

        // Each property of type POLYMER_COMPONENT_NAME yields one component file: its code names
        // the source template and its value names the file.
        List<TemplateProperty> nameFields = template.getProperties().stream()
                .filter(property -> property.getPropertyType() == TemplateProperty.PropertyType.POLYMER_COMPONENT_NAME)
                .collect(Collectors.toList());
        if (nameFields.isEmpty()) {
            throw new IllegalArgumentException("Missing component name fields - nothing to create");
        }

        // Created before any file is written. collectChanges runs after all files and the menu
        // update, and the event is posted only when hasChanges is true.
        ModelEntityEvent changesEvent = new ModelEntityEvent(project, this);

        PolymerComponent mainComponent = null;
        for (TemplateProperty property : nameFields) {
            String name = property.getCode();
            // A name property with code "title" needs a source file template named "${title}".
            // Without one the loop throws, and files created for earlier properties stay on disk.
            FileTemplate fileTemplate = template.getSourceFileItems().stream()
                    .filter(t -> t.getTemplateFileName().equals("${" + name + "}"))
                    .findFirst().orElseThrow(() ->
                            new IllegalArgumentException(String.format(
                                    "Source not found for component name field with given code: %s",
                                    name)));
            String html = fileTemplate.getSourceCode();

            if (needsProcessing(html)) {
                html = templateProcessor.render(html, model);
                html = prettyPrintHtml(html);
            }

            PolymerComponent component = createComponentFile(folder, (String) property.getValue(), html);

            // The first name property's component becomes the main one, which is returned, added
            // to the menu and posted.
            if (mainComponent == null) {
                mainComponent = component;
            }
        }

        if (addToMenu) {
            // The label is the name with hyphens turned into spaces, so "shop-order-list" becomes
            // "shop order list", shown as "Shop Order List" after capitalisation.
            registerInMenu(mainComponent, mainComponent.getName().replace("-", " "));
        }

        changesEvent.collectChanges();
        if (changesEvent.hasChanges()) {
            eventBus.post(changesEvent);
        }
        eventBus.post(new ComponentHolder(mainComponent));

        return mainComponent;
    }

    private PolymerComponent createExternal(CommonTemplate template, @Nullable String folder, boolean addToMenu) {
        // The generator writes into the source folder resolved for the given folder and gets the
        // same "../" prefix that built-in templates receive as relDirShift.
        Path location = project.getModule(PolymerClientModule.class).resolveSrcPath(folder);

        // The generator is chosen by matching the template name against the loaded generator list;
        // if no generator matches, a RuntimeException is thrown at once.
        GeneratorInfo generatorInfo = project.getPolymerProject().getGeneratorsInfo().getGenerators()
                .stream()
                .filter(it -> template.getName().equals(it.getName()))
                .findFirst()
                .orElseThrow(() -> new RuntimeException("Generator info not found"));

        // Property codes are expected to be unique: a later duplicate key overwrites an earlier one.
        Map<String, Object> paramsMap = template.getProperties().stream()
                .collect(HashMap::new, (map, property) -> map.put(property.getCode(), toTemplateArgument(property)),
                        HashMap::putAll);

        // Parameters go to the generator as one JSON object keyed by property code. Null values
        // from toTemplateArgument stay in the map, which a HashMap allows.
        CompletableFuture<Void> generationProcess = generatorRunner
                .generateWithParams(project.getPolymerProject().getClientType(), generatorInfo, location, gson.toJson(paramsMap),
                        PolymerComponentUtils.relativePathPrefix(folder));

        // Only the first POLYMER_COMPONENT_NAME property locates the generated file. A template
        // without one throws here, even though generation has already been started.
        TemplateProperty nameProperty = template.getProperties().stream()
                .filter(property -> property.getPropertyType() == TemplateProperty.PropertyType.POLYMER_COMPONENT_NAME)
                .findFirst()
                .orElseThrow(() -> new RuntimeException("Component name not specified"));

        Path srcPath = project.getModule(PolymerClientModule.class).getSrcPath();
        if (folder != null) {
            srcPath = srcPath.resolve(folder);
        }
        // The expected output is srcRoot/folder/<name>.html, so folder "view" and name
        // "shop-orders" give view/shop-orders.html under the source root.
        Path componentPath = srcPath.resolve(nameProperty.getValue() + ".html");

        ModelEntityEvent changesEvent = new ModelEntityEvent(project, this);

        // Runs only if generation completes normally. A failure of generation or of this step is
        // logged.
        generationProcess.thenRun(() -> {
            // The generated file must parse into a component; a null result ends this step with an
            // IllegalStateException before anything is added.
            PolymerComponent mainComponent = componentFileManager.parseComponent(componentPath);
            if (mainComponent == null) {
                throw new IllegalStateException("Invalid polymer component: " + componentPath);
            }

            project.getPolymerProject().getComponents().add(mainComponent);
            componentFileManager.resolveImports(mainComponent);

            if (addToMenu) {
                registerInMenu(mainComponent, mainComponent.getName().replace("-", " "));
            }

            changesEvent.collectChanges();
            if (changesEvent.hasChanges()) {
                eventBus.post(changesEvent);
            }
            eventBus.post(new ComponentHolder(mainComponent));
        }).exceptionally(e -> {
            log.error("Unable to create external polymer component: " + componentPath, e);
            return null;
        });

        // Always null: the caller gets no component for external templates, and listeners learn of
        // it through the ComponentHolder event.
        return null;
    }

    /**
     * Converts a property value into an argument for the generator's JSON. Views, entities, REST
     * queries and REST service methods are wrapped in their export DTOs; other values pass through
     * unchanged, and an unset value becomes null.
     */
    private Object toTemplateArgument(TemplateProperty property) {
        if (property.getValue() == null) {
            return null;
        }
        switch (property.getPropertyType()) {
            case VIEW:
                View view = (View) property.getValue();
                return new ViewInfo(view);
            case ENTITY:
                Entity entity = (Entity) property.getValue();
                return new EntityInfo(entity);
            case REST_QUERY:
                QueryConfig queryConfig = (QueryConfig) property.getValue();
                return new RestQueryInfo(queryConfig);
            case REST_SERVICE_METHOD:
                ServiceMethodInfo serviceMethodInfo = (ServiceMethodInfo) property.getValue();
                return new RestServiceMethodInfo(serviceMethodInfo);
            default:
                return property.getValue();
        }
    }

    private String prettyPrintHtml(String html) {
        // Parses the markup as a body fragment and returns the body's inner HTML, re-indented by
        // two spaces per level.
        Document document = Jsoup.parseBodyFragment(html);
        document.outputSettings().prettyPrint(true).indentAmount(2);
        return document.body().html();
    }

    private String namespacePrefix() {
        return project.getNamespace() + "-";
    }

    /**
     * Joins the namespace, the entity name's prefix before "$" when it differs from the namespace,
     * and the class name in lower hyphen case. With namespace "shop" and class "OrderLine", entity
     * "sales$OrderLine" gives "shop-sales-order-line" and entity "shop$OrderLine" gives
     * "shop-order-line". A null entity or name gives an empty string.
     */
    public String componentNameFor(Entity entity) {
        if (entity == null || entity.getName() == null) {
            return "";
        }
        String entityNameOwner = entity.getName().split("\\$")[0];

        String namespace = project.getNamespace();
        if (!project.getNamespace().equals(entityNameOwner)) {
            namespace += "-" + entityNameOwner;
        }

        return namespace + "-" + CaseFormat.UPPER_CAMEL.to(CaseFormat.LOWER_HYPHEN, entity.getClassName());
    }

    /**
     * True if a loaded component has this name. Because && binds tighter than ||, the bower
     * dependency check runs only when checkBower is set and a descriptor exists. A null or empty
     * name gives false.
     */
    public boolean componentExists(String componentName, boolean checkBower) {
        if (Strings.isNullOrEmpty(componentName)) {
            return false;
        }
        return polymerProject.getComponents().stream()
                .anyMatch(component -> component.getName().equals(componentName))
                || checkBower &&
                polymerProject.getBowerDescriptor() != null &&
                        polymerProject.getBowerDescriptor().hasDependency(componentName);
    }

    /**
     * The shell is found by its file name without extension, so "src/shop-app.html" looks for
     * "shop-app". The menu must be named <namespace>-menu. If no shell is configured or either
     * component is missing, nothing changes.
     */
    private void registerInMenu(PolymerComponent component, String label) {
        String shellRef = polymerProject.getDescriptor().getShell();

        if (StringUtils.isEmpty(shellRef)) {
            return;
        }

        String shellName = FilenameUtils.removeExtension(new File(shellRef).getName());

        PolymerComponent shellComponent = findComponent(shellName);
        PolymerComponent menuComponent = findComponent(namespacePrefix() + "menu");
        if (shellComponent == null || menuComponent == null) {
            log.warn("Unable to add component to menu");
            return;
        }

        String shellSource = componentFileManager.readComponentSource(shellComponent);
        String menuSource = componentFileManager.readComponentSource(menuComponent);

        // update menu
        MenuBuilder menuBuilder = new MenuBuilder(menuSource)
                .addMenuItem(component.getName(), WordUtils.capitalize(label));

        // Both sources are read before either is written, and the menu is written and reloaded
        // before the shell.
        componentFileManager.writeComponentSource(menuComponent, menuBuilder.toString());
        componentFileManager.reloadComponent(menuComponent);


        // A bower entry such as "PolymerElements/iron-lazy-pages#^2.0.0" gives major version 2. A
        // missing descriptor, a missing dependency or an unparsable version leaves it null for
        // LazyPagesBuilder.
        String lazyPagesVersion = polymerProject.getBowerDescriptor() == null ? null
                : (String) polymerProject.getBowerDescriptor().getDependencies().get("iron-lazy-pages");
        Integer lazyPagesMajorVersion = null;
        if (StringUtils.isNotEmpty(lazyPagesVersion)) {
            PolymerVersion version = new VersionParser(lazyPagesVersion).parse();
            if (version != null) {
                lazyPagesMajorVersion = version.getMajor();
            }
        }
        // update shell
        LazyPagesBuilder builder = new LazyPagesBuilder(shellSource);
        builder.addImport(component.getReference())
                .addLazyPage(component.getName(), lazyPagesMajorVersion);

        componentFileManager.writeComponentSource(shellComponent, builder.toString());
        componentFileManager.reloadComponent(shellComponent);
    }

    /**
     * Every template model starts with relDirShift, the "../" prefix from the folder back to the
     * source root (null at the root), and api, the TemplateApi.
     */
    private Map<String, Object> buildBaseContext(@Nullable String folder) {
        Map<String, Object> context = new HashMap<>();
        context.put("relDirShift", PolymerComponentUtils.relativePathPrefix(folder));
        context.put("api", templateApi);

        return context;
    }

    private Map<String, Object> buildTemplateModel(CommonTemplate template, String folder) {
        Map<String, Object> context = buildBaseContext(folder);

        for (TemplateProperty templateProperty : template.getProperties()) {
            putPropertyValue(context, template, templateProperty);
        }

        return context;
    }


    /**
     * Writes the content to srcRoot/folder/<name>.html, parses it and registers it in the project.
     * If parsing returns null, the file has already been written when the IllegalStateException is
     * thrown.
     */
    private PolymerComponent createComponentFile(@Nullable String folder, String name, String content) {
        Path srcPath = project.getModule(PolymerClientModule.class).getSrcPath();
        if (folder != null) {
            srcPath = srcPath.resolve(folder);
        }
        Path componentPath = srcPath.resolve(name + ".html");
        contentWriter.writeFile(componentPath, content);

        PolymerComponent mainComponent = componentFileManager.parseComponent(componentPath);
        if (mainComponent == null) {
            throw new IllegalStateException("Invalid polymer component: " + componentPath);
        }

        project.getPolymerProject().getComponents().add(mainComponent);
        componentFileManager.resolveImports(mainComponent);
        return mainComponent;
    }

    @Nullable
    private PolymerComponent findComponent(String name) {
        return project.getPolymerProject().getComponents().stream()
                .filter(component -> component.getName().equals(name))
                .findFirst()
                .orElse(null);
    }
}
