/*
 * Creates front-end client components from templates and registers them in the project model. For
 * external templates, create runs a front generator asynchronously and then loads the file it is
 * expected to produce. Internal templates are rendered through the template engine, written as
 * .html files and loaded at once. Both paths add the loaded components to the project's component
 * list and can add the first one to the menu and shell. They post a ProjectChangeEvent when
 * changes were collected, plus a PolymerComponentCreatedEvent. Helpers also check whether a
 * component name is taken and derive entity-based name prefixes.
 */
package com.telsaria.studio.backend.polymer;

import com.google.common.base.CaseFormat;
import com.google.common.base.Strings;
import com.google.gson.Gson;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.FileProc;
import com.telsaria.studio.backend.TemplateEngine;
import com.telsaria.studio.backend.ast.java.JavaParser;
import com.telsaria.studio.backend.ed.view.ViewController;
import com.telsaria.studio.backend.export.ProjectExportUtils;
import com.telsaria.studio.backend.export.dto.EntityInfo;
import com.telsaria.studio.backend.export.dto.RestQueryInfo;
import com.telsaria.studio.backend.export.dto.RestServiceMethodInfo;
import com.telsaria.studio.backend.export.dto.ViewInfo;
import com.telsaria.studio.backend.polymer.generation.FrontGeneratorRunner;
import com.telsaria.studio.backend.polymer.generation.model.GeneratorInfo;
import com.telsaria.studio.backend.polymer.modification.MenuModifier;
import com.telsaria.studio.backend.polymer.modification.ShellModifier;
import com.telsaria.studio.backend.sd.ScreenLoader;
import com.telsaria.studio.backend.sd.template.TemplateApi;
import com.telsaria.studio.backend.template.TemplateCreator;
import com.telsaria.studio.common.events.PolymerComponentCreatedEvent;
import com.telsaria.studio.common.events.ProjectChangeEvent;
import com.telsaria.studio.common.model.CommonTemplate;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.RestQuery;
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

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.WordUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PolymerComponentCreator extends TemplateCreator {

    public static final String VIEW = "view";

    private Logger log = LoggerFactory.getLogger(getClass());

    private Project project;
    private TemplateEngine templateEngine;
    private EventEngine eventEngine;
    private FileProc fileProc;
    private PolymerLoader polymerLoader;
    private TemplateApi templateApi;
    private FrontGeneratorRunner frontGeneratorRunner;

    private PolymerProject polymerProject;
    private Gson gson;

    public PolymerComponentCreator(Project project, TemplateEngine templateEngine,
                                   EventEngine eventEngine,
                                   FileProc fileProc,
                                   PolymerLoader polymerLoader,
                                   ScreenLoader screenLoader,
                                   TemplateApi templateApi,
                                   JavaParser javaParser,
                                   ViewController viewController,
                                   FrontGeneratorRunner frontGeneratorRunner) {
        // The same collaborators also go to TemplateCreator. The project's PolymerProject and the
        // export Gson are captured once here.
        super(project, screenLoader, templateEngine, javaParser, viewController);
        this.project = project;
        this.templateEngine = templateEngine;
        this.eventEngine = eventEngine;
        this.fileProc = fileProc;
        this.polymerLoader = polymerLoader;
        this.templateApi = templateApi;
        this.frontGeneratorRunner = frontGeneratorRunner;

        polymerProject = project.getPolymerProject();
        gson = ProjectExportUtils.createGson(project);
    }

    /**
     * Templates flagged external go through a front generator and complete later. Others are
     * rendered in-process and return an already completed future, so callers can treat both alike.
     */
    @Nonnull
    public CompletableFuture<PolymerComponent> create(CommonTemplate template, @Nullable String dirName, boolean addToMenu) {
        if (template.isExternal()) {
            return createUsingGenerator(template, dirName, addToMenu);
        } else {
            return createUsingStudioTemplate(template, dirName, addToMenu);
        }
    }

    @Nonnull
    private CompletableFuture<PolymerComponent> createUsingStudioTemplate(CommonTemplate template, @Nullable String dirName, boolean addToMenu) {
        // Throws IllegalArgumentException for any template type other than POLYMER_COMPONENT,
        // before any file is touched.
        if (template.getTemplateType() != CommonTemplate.TemplateType.POLYMER_COMPONENT)
            throw new IllegalArgumentException("Incorrect screen template type: " + template.getTemplateType());

        Map<String, Object> binding = createBinding(template, dirName);


        // Each property of type POLYMER_COMPONENT_NAME yields one component file. With none there
        // is nothing to write, and an IllegalArgumentException follows.
        List<TemplateProperty> componentNames = template.getProperties().stream()
                .filter(p -> p.getPropertyType() == TemplateProperty.PropertyType.POLYMER_COMPONENT_NAME)
                .collect(Collectors.toList());
        if (componentNames.isEmpty())
            throw new IllegalArgumentException("Missing component name fields - nothing to create");

        // Built before any write, so its later collectChanges call comes after every component and
        // menu write in this method.
        ProjectChangeEvent projectChangeEvent = new ProjectChangeEvent(project, this);
        PolymerComponent firstComponent = null;
        for (TemplateProperty componentNameProp : componentNames) {
            String componentCode = componentNameProp.getCode();
            // The source is found by its template file name being the property code wrapped as a
            // placeholder: code "mainComponent" needs a source item named "${mainComponent}".
            // Without one, IllegalArgumentException is thrown, possibly after earlier components
            // were already written.
            CommonTemplate.SourceFileItem componentSourceItem = template.getSourceFileItems().stream().
                    filter(sourceFileItem -> sourceFileItem.getTemplateFileName().equals("${" + componentCode + "}"))
                    .findFirst().orElseThrow(() -> new IllegalArgumentException(
                            String.format("Source not found for component name field with given code: %s", componentCode)));
            String componentSourceCode = componentSourceItem.getSourceCode();
            // Only sources for which containsCodeInset is true go through the template engine and
            // the HTML prettifier. Others are written verbatim.
            if (containsCodeInset(componentSourceCode))
                componentSourceCode = prettifyHtml(templateEngine.processString(componentSourceCode, binding));
            // The property value, cast to String, becomes the file's base name.
            PolymerComponent polymerComponent = writeAndAdd(dirName, (String) componentNameProp.getValue(), componentSourceCode);
            if (firstComponent == null)
                firstComponent = polymerComponent;
        }
        // Only the first component, in property order, is added to the menu and announced. Caption
        // example: "orders-browse" becomes "orders browse", which addToMenu capitalizes to "Orders
        // Browse".
        if (addToMenu)
            addToMenu(firstComponent, firstComponent.getName().replace("-", " "));

        projectChangeEvent.collectChanges();
        if (projectChangeEvent.hasChanges())
            eventEngine.post(projectChangeEvent);

        eventEngine.post(new PolymerComponentCreatedEvent(firstComponent));
        // Already completed, matching the asynchronous shape of the generator path.
        CompletableFuture<PolymerComponent> result = new CompletableFuture<>();
        result.complete(firstComponent);
        return result;
    }

    @Nonnull
    private CompletableFuture<PolymerComponent> createUsingGenerator(CommonTemplate template,
                                                                     @Nullable String dirName,
                                                                     boolean addToMenu) {
        // The generator's destination comes from getReferencePath of dirName, while the resulting
        // file is later looked up under the source path.
        Path destPath = project.getModule(Module.PolymerClient.class).getReferencePath(dirName);

        // Chosen by an exact, case-sensitive match of the template name against generator names.
        // No match throws RuntimeException before anything runs.
        GeneratorInfo generatorInfo = project.getPolymerProject().getGeneratorsInfo().getGenerators().stream()
                .filter(g -> template.getName().equals(g.getName()))
                .findFirst()
                .orElseThrow(() -> new RuntimeException("Generator info not found"));

        // Property codes should be unique, because a later duplicate key overwrites an earlier
        // value. Properties without a value are kept with a null value.
        Map<String, Object> answers = template.getProperties().stream()
                .collect(HashMap::new,
                        (m, p) -> m.put(p.getCode(), extractTemplatePropertyValue(p)),
                        HashMap::putAll);

        // Collecting the answers through HashMap::put keeps null values, which Collectors.toMap
        // would reject with NullPointerException. The answers are serialized with the
        // project-aware Gson and passed with the relative directory shift.
        CompletableFuture<Void> creationFuture = frontGeneratorRunner.run(
                project.getPolymerProject().getClientType(),
                generatorInfo,
                destPath,
                gson.toJson(answers),
                PolymerDesignHelper.getRelDirShift(dirName)
        );

        // Only the first component-name property is used. Its value fixes the file the generator
        // is expected to produce.
        TemplateProperty componentName = template.getProperties().stream()
                .filter(p -> p.getPropertyType() == TemplateProperty.PropertyType.POLYMER_COMPONENT_NAME)
                .findFirst()
                .orElseThrow(() -> new RuntimeException("Component name not specified"));

        Path dirPath = project.getModule(Module.PolymerClient.class).getSrcPath();
        if (dirName != null) {
            dirPath = dirPath.resolve(dirName);
        }
        // Example: dirName "orders" and value "order-list" give <srcPath>/orders/order-list.html
        // in a Polymer-based project, and order-list.tsx otherwise.
        String componentExt = polymerProject.isPolymerBased() ? ".html" : ".tsx";
        Path componentPath = dirPath.resolve(componentName.getValue() + componentExt);

        // Created before the continuation runs, so its collectChanges sees the generated files and
        // any menu edits.
        ProjectChangeEvent projectChangeEvent = new ProjectChangeEvent(project, this);

        // Runs only after the generator finishes normally. If the run fails, this step is skipped
        // and the returned future fails with that error.
        return creationFuture.thenApply(aVoid -> {
            PolymerComponent component = polymerLoader.loadComponent(componentPath);

            if (component != null) {
                project.getPolymerProject().getComponents().add(component);
                polymerLoader.populate(component);

                if (addToMenu) {
                    addToMenu(component, component.getName().replace("-", " "));
                }

                projectChangeEvent.collectChanges();
                if (projectChangeEvent.hasChanges())
                    eventEngine.post(projectChangeEvent);

                eventEngine.post(new PolymerComponentCreatedEvent(component));

                return component;
            } else {
                // Makes the returned future fail, and no events are posted for this component.
                throw new IllegalStateException("Invalid polymer component: " + componentPath);
            }

        });
    }

    /**
     * Wraps model objects in export DTOs so that Gson writes them as data. Each cast assumes the
     * value's class matches its property type, otherwise ClassCastException follows. Other types
     * pass through unchanged, and a null value stays null.
     */
    private Object extractTemplatePropertyValue(TemplateProperty p) {
        if (p.getValue() == null) {
            return null;
        }

        switch (p.getPropertyType()) {
            case VIEW:
                View view = (View) p.getValue();

                return new ViewInfo(view);

            case ENTITY:
                Entity entity = (Entity) p.getValue();
                return new EntityInfo(entity);

            case REST_QUERY:
                RestQuery restQuery = (RestQuery) p.getValue();
                return new RestQueryInfo(restQuery);

            case REST_SERVICE_METHOD:
                ServiceMethodInfo value = (ServiceMethodInfo) p.getValue();
                return new RestServiceMethodInfo(value);

            default:
                return p.getValue();
        }
    }

    /**
     * Parses the source as a body fragment and returns only the body's inner HTML, re-indented by
     * two spaces. jsoup may normalize the markup while doing so.
     */
    private String prettifyHtml(String source) {
        Document doc = Jsoup.parseBodyFragment(source);
        doc.outputSettings()
                .prettyPrint(true)
                .indentAmount(2);
        return doc.body().html();
    }

    /**
     * Namespace "sales" gives "sales-", which is used to find the "sales-menu" component.
     */
    private String getComponentPrefix() {
        return project.getNamespace() + "-";
    }

    /**
     * A null entity or name gives an empty string. Polymer-based projects get the hyphenated form
     * with the project namespace, and others get the camel-case form.
     */
    public String getEntityPrefix(Entity entity) {
        if (entity == null || entity.getName() == null)
            return "";
        if (project.getPolymerProject().isPolymerBased())
            return getHyphenSeparatedEntityPrefix(entity, true);
        else
            return getCamelCaseEntityPrefix(entity);

    }

    /**
     * A null or empty name is never found. Loaded components are matched by exact name, and Bower
     * dependencies are searched only when asked and when a Bower descriptor exists.
     */
    public boolean componentExists(String name, boolean searchInDependencies) {
        if (Strings.isNullOrEmpty(name)) {
            return false;
        }
        boolean componentExists = polymerProject.getComponents().stream().anyMatch(component -> component.getName().equals(name));
        return componentExists || (
                searchInDependencies && polymerProject.getBowerDescriptor() != null
                        &&
                        polymerProject.getBowerDescriptor().hasDependency(name)
        );
    }

    /**
     * Returns silently without a project descriptor or shell path. If the shell or menu component
     * is not among the loaded components, only a warning is logged and nothing changes.
     */
    private void addToMenu(PolymerComponent component, String menuCaption) {
        if (polymerProject.getDescriptor() == null)
            return;

        String shellPath = polymerProject.getDescriptor().getShell();
        if (StringUtils.isEmpty(shellPath))
            return;

        // The shell component's name is the shell file name without extension, e.g.
        // "src/sales-shell.html" gives "sales-shell".
        PolymerComponent shell = getComponentByName(FilenameUtils.removeExtension(new File(shellPath).getName()));
        PolymerComponent menu = getComponentByName(getComponentPrefix() + "menu");

        if (shell != null && menu != null) {
            String shellSource = polymerLoader.loadSource(shell);
            String menuSource = polymerLoader.loadSource(menu);


            // add item to menu
            MenuModifier menuModifier = new MenuModifier(menuSource).addItem(component.getName(),
                    WordUtils.capitalize(menuCaption));

            // The menu is written and reloaded before the shell is touched, so an exception in the
            // shell step leaves the new menu item in place.
            polymerLoader.writeSource(menu, menuModifier.toString());
            polymerLoader.reloadComponent(menu);

            // extract page num from version
            Integer pagesMajorVersionNumber = null;
            // addPage receives the minimum major version of the iron-lazy-pages endpoint, e.g.
            // "#^2.1.0" gives 2. It receives null when the descriptor, the dependency or a
            // parsable version is missing.
            String pagesDepEndpoint = polymerProject.getBowerDescriptor() != null
                    ? polymerProject.getBowerDescriptor().getDependencies().get("iron-lazy-pages")
                    : null;
            if (StringUtils.isNotEmpty(pagesDepEndpoint)) {
                BowerDependency.Version minSpecifiedVersion = new BowerDependency(pagesDepEndpoint).getMinSpecifiedVersion();
                if (minSpecifiedVersion != null)
                    pagesMajorVersionNumber = minSpecifiedVersion.getMajorNumber();
            }

            // Adds an import of the new component by its reference and a page under its name, then
            // writes and reloads the shell.
            ShellModifier shellModifier = new ShellModifier(shellSource);
            shellModifier.addImport(component.getReference())
                    .addPage(component.getName(), pagesMajorVersionNumber);

            polymerLoader.writeSource(shell, shellModifier.toString());
            polymerLoader.reloadComponent(shell);
        } else {
            log.warn("Unable to add component to menu");
        }
    }

    /**
     * Base binding shared by the template overload: relDirShift for the target directory and the
     * TemplateApi under "api".
     */
    private Map<String, Object> createBinding(@Nullable String dir) {
        Map<String, Object> binding = new HashMap<>();

        String relDirShift = PolymerDesignHelper.getRelDirShift(dir);
        binding.put("relDirShift", relDirShift);

        binding.put("api", templateApi);
        return binding;
    }

    private Map<String, Object> createBinding(CommonTemplate template, String dirName) {
        Map<String, Object> binding = createBinding(dirName);

        for (TemplateProperty property : template.getProperties()) {
            // Each template property is handed to processCustomProperty together with the binding,
            // which already holds relDirShift and api.
            processCustomProperty(binding, template, property);
        }
        return binding;
    }


    /**
     * Always writes a .html file under the source path, or under its dir subdirectory, and then
     * loads it back. If loading yields no component, the written file stays and
     * IllegalStateException is thrown.
     */
    private PolymerComponent writeAndAdd(@Nullable String dir, String name, String source) {
        Path componentPath = project.getModule(Module.PolymerClient.class).getSrcPath();
        if (dir != null) {
            componentPath = componentPath.resolve(dir);
        }
        componentPath = componentPath.resolve(name + ".html");

        fileProc.writeString(componentPath, source);

        PolymerComponent component = polymerLoader.loadComponent(componentPath);
        if (component != null) {
            project.getPolymerProject().getComponents().add(component);
            polymerLoader.populate(component);
            return component;

        } else {
            throw new IllegalStateException("Invalid polymer component: " + componentPath);
        }
    }

    @Nullable
    private PolymerComponent getComponentByName(String name) {
        return project.getPolymerProject().getComponents().stream()
                .filter(component -> component.getName().equals(name))
                .findFirst()
                .orElse(null);
    }

    /**
     * The namespace is the part of the entity name before the first '$', or the whole name if
     * there is none. Example: in project namespace "sales", entity "crm$OrderLine" with class name
     * OrderLine gives "sales-crm-order-line". For "sales$OrderLine" the repeated namespace is
     * skipped, giving "sales-order-line". With includeProjectNamespace false, only "order-line"
     * remains.
     */
    public String getHyphenSeparatedEntityPrefix(Entity entity, boolean includeProjectNamespace) {
        String[] nameParts = entity.getName().split("\\$");
        String entityNamespace = nameParts[0];
        String prefix = StringUtils.EMPTY;
        if (includeProjectNamespace) {
            prefix = project.getNamespace() + "-";
            if (!project.getNamespace().equals(entityNamespace)) {
                prefix += entityNamespace + "-";
            }
        }

        prefix += CaseFormat.UPPER_CAMEL.to(CaseFormat.LOWER_HYPHEN, entity.getClassName());
        return prefix;
    }

    /**
     * Same namespace rule as the hyphenated form, but the namespace is capitalized and joined
     * without a separator. In a "sales" project, "crm$OrderLine" gives "CrmOrderLine" and
     * "sales$OrderLine" gives "OrderLine".
     */
    private String getCamelCaseEntityPrefix(Entity entity) {
        String[] nameParts = entity.getName().split("\\$");
        String entityNamespace = nameParts[0];
        StringBuilder prefix = new StringBuilder();

        if (!project.getNamespace().equals(entityNamespace)) {
            prefix.append(StringUtils.capitalize(entityNamespace));
        }

        prefix.append(entity.getClassName());
        return prefix.toString();
    }
}
