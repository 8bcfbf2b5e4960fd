/*
 * Creates Polymer components from project templates. It builds a model from the template's
 * properties, renders the source for each component-name property, writes it under the Polymer
 * client source directory, parses it back and registers it in the project's Polymer model. The
 * first created component can be added to the shell and menu sources. Changes are gathered in an
 * AnnotatedTracked created before any write and posted on the event bus at the end. It also
 * derives tag names from entities and checks whether a component exists locally or as a bower
 * dependency.
 */
package com.telsaria.studio.backend.polymer;

import com.google.common.base.CaseFormat;
import com.google.common.base.Strings;
import com.telsaria.studio.backend.ManagedFileOperations;
import com.telsaria.studio.backend.ProjectEventBus;
import com.telsaria.studio.backend.TemplateEngine;
import com.telsaria.studio.backend.javaparse.JavaSourceEditor;
import com.telsaria.studio.backend.entity.views.ViewPropertyFactory;
import com.telsaria.studio.backend.polymer.builder.MenuBuilder;
import com.telsaria.studio.backend.polymer.builder.ShellBuilder;
import com.telsaria.studio.backend.sd.ScreenManager;
import com.telsaria.studio.backend.sd.template.TemplateApi;
import com.telsaria.studio.backend.templates.TemplateProcessor;
import com.telsaria.studio.common.events.AnnotatedTracked;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.PolymerClientModule;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.ProjectTemplate;
import com.telsaria.studio.common.model.PropertyDefinition;
import com.telsaria.studio.common.model.PropertyType;
import com.telsaria.studio.common.model.TemplateFile;
import com.telsaria.studio.common.model.TemplateType;
import com.telsaria.studio.common.model.polymer.PolymerComponent;
import com.telsaria.studio.common.model.polymer.PolymerProject;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.WordUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PolymerComponentBuilder extends TemplateProcessor {

    public static final String VIEW_DIR = "view";

    private Logger logger = LoggerFactory.getLogger(getClass());

    private Project project2;
    private TemplateEngine context;
    private ProjectEventBus eventBus;
    private ManagedFileOperations fileWriter;
    private PolymerProjectLoader loader;
    private TemplateApi templateApi;

    /**
     * Captured at construction, so hasComponent uses this instance, while the other methods read
     * the Polymer project from project2 each time.
     */
    private PolymerProject polymerProject;

    public PolymerComponentBuilder(Project project, TemplateEngine context, ProjectEventBus eventBus,
                                   ManagedFileOperations fileWriter, PolymerProjectLoader loader,
                                   ScreenManager screenManager, TemplateApi templateApi,
                                   JavaSourceEditor javaSourceEditor, ViewPropertyFactory viewPropertyFactory) {
        super(project, screenManager, context, javaSourceEditor, viewPropertyFactory);

        this.project2 = project;
        this.context = context;
        this.eventBus = eventBus;
        this.fileWriter = fileWriter;
        this.loader = loader;
        this.templateApi = templateApi;
        this.polymerProject = project.getPolymerProject();
    }

    /**
     * Requires a POLYMER_COMPONENT template with at least one POLYMER_COMPONENT_NAME property, and
     * a source item for each such property.
     */
    public PolymerComponent createComponentFromTemplate(ProjectTemplate template, @Nullable String subDir, boolean addToMenu) {
        if (template.getTemplateType() != TemplateType.POLYMER_COMPONENT) {
            throw new IllegalArgumentException("Incorrect screen template type: " + template.getTemplateType());
        }

        Map<String, Object> model = buildTemplateModel(template, subDir);

        List<PropertyDefinition> componentNameProperties = template.getProperties().stream()
                .filter(property -> property.getPropertyType() == PropertyType.POLYMER_COMPONENT_NAME)
                .collect(Collectors.toList());

        if (componentNameProperties.isEmpty()) {
            throw new IllegalArgumentException("Missing component name fields - nothing to create");
        }

        // Created before any file is written and flushed after all writes, so the changes made in
        // between can be posted as one event.
        AnnotatedTracked annotatedTracked = new AnnotatedTracked(project2, this);


        PolymerComponent baseComponent = null;
        for (PropertyDefinition componentNameProperty : componentNameProperties) {
            String sourceCodeFieldName = componentNameProperty.getCode();

            // Example: a property with code "name" needs a source item whose file name is exactly
            // ${name}. Otherwise an exception stops creation, even if earlier components were
            // already written.
            TemplateFile templateFile = template.getSourceFileItems().stream()
                    .filter(item -> item.getTemplateFileName().equals("${" + sourceCodeFieldName + "}"))
                    .findFirst()
                    .orElseThrow(() -> new IllegalArgumentException(
                            String.format("Source not found for component name field with given code: %s", sourceCodeFieldName)));
            String source = templateFile.getSourceCode();

            // Only sources that the inherited needsProcessing accepts are rendered with the model,
            // and the others are written verbatim.
            if (needsProcessing(source)) {
                source = context.process(source, model);
            }

            // The property's value is the file base name, for example "app-orders" becomes
            // app-orders.html.
            PolymerComponent result = createPolymerComponent(subDir, (String) componentNameProperty.getValue(), source);
            // Only the first created component is returned and used for the menu entry.
            if (baseComponent == null) {
                baseComponent = result;
            }
        }

        if (addToMenu) {
            // The caption is the name with hyphens as spaces, so app-orders gives "app orders",
            // which becomes "App Orders" after capitalisation in addComponentToMenu.
            addComponentToMenu(baseComponent, baseComponent.getName().replace("-", " "));
        }

        annotatedTracked.flush();
        if (annotatedTracked.hasChanges()) {
            eventBus.post(annotatedTracked);
        }
        return baseComponent;
    }

    public String getComponentPrefix() {
        return project2.getNamespace() + "-";
    }

    /**
     * The entity prefix is the part of the name before the first $, and it is added only when it
     * differs from the namespace. With namespace app, sales$OrderLine (class OrderLine) gives
     * app-sales-order-line, while app$Customer gives app-customer. A null entity or name gives "".
     */
    public String getComponentTagName(Entity entity) {
        if (entity != null && entity.getName() != null) {
            String entityPrefix = entity.getName().split("\\$")[0];

            String namespace = project2.getNamespace();
            if (!project2.getNamespace().equals(entityPrefix)) {
                namespace += "-" + entityPrefix;
            }

            return namespace + "-" + CaseFormat.UPPER_CAMEL.to(CaseFormat.LOWER_HYPHEN, entity.getClassName());
        }
        return "";
    }

    /**
     * An empty name is never found. When checkBower is true and a bower descriptor is loaded, a
     * bower dependency with that name also counts.
     */
    public boolean hasComponent(String componentName, boolean checkBower) {
        if (Strings.isNullOrEmpty(componentName))
            return false;

        return polymerProject.getComponents().stream()
                .anyMatch(c -> c.getName().equals(componentName)) ||
                (checkBower && polymerProject.getBowerDescriptor() != null && polymerProject.getBowerDescriptor().hasDependency(componentName));
    }

    /**
     * Needs both <namespace>-shell and <namespace>-menu components, and otherwise only logs a
     * warning. The menu gets an item, and the shell gets an import of the component's reference
     * plus its name. Both sources are read before either is rewritten and reloaded.
     */
    private void addComponentToMenu(PolymerComponent component, String caption) {
        PolymerComponent shellComponent = findComponent(getComponentPrefix() + "shell");
        PolymerComponent menuComponent = findComponent(getComponentPrefix() + "menu");

        if (shellComponent != null && menuComponent != null) {
            String shellSource = loader.getComponentSource(shellComponent);
            String menuSource = loader.getComponentSource(menuComponent);

            MenuBuilder menuBuilder = new MenuBuilder(menuSource)
                    .addItem(component.getName(), WordUtils.capitalize(caption));

            loader.setComponentSource(menuComponent, menuBuilder.toString());
            loader.reloadComponent(menuComponent);

            ShellBuilder shellBuilder = new ShellBuilder(shellSource);
            shellBuilder.addImport(component.getReference()).addName(component.getName());

            loader.setComponentSource(shellComponent, shellBuilder.toString());
            loader.reloadComponent(shellComponent);
        } else
            logger.warn("Unable to add component to menu");
    }

    private Map<String, Object> buildBaseParams(@Nullable String subDir) {
        Map<String, Object> model = new HashMap<>();

        // nesting level
        String relDirShift = null;
        if (StringUtils.isNotEmpty(subDir)) {
            // Example: subDir "views/orders" has two segments, so relDirShift is "../../". A null
            // or empty subDir leaves it null.
            relDirShift = StringUtils.repeat("../", subDir.split("/").length);
        }
        model.put("relDirShift", relDirShift);
        model.put("api", templateApi);

        return model;
    }

    private Map<String, Object> buildTemplateModel(ProjectTemplate template, @Nullable String subDir) {
        Map<String, Object> model = buildBaseParams(subDir);

        // Each template property is added to the model by the inherited putPropertyValue.
        for (PropertyDefinition property : template.getProperties()) {
            putPropertyValue(model, template, property);
        }

        return model;
    }

    private PolymerComponent createPolymerComponent(@Nullable String subDir, String componentBaseName, String source) {
        Path baseDir = project2.getModule(PolymerClientModule.class).getSrcPath();
        if (subDir != null) {
            baseDir = baseDir.resolve(subDir);
        }

        Path filePath = baseDir.resolve(componentBaseName + PolymerConstants.HTML_EXTENSION);

        // The file must be written first because parseComponent reads it from disk. A file without
        // a dom-module id stays written but still ends in IllegalStateException.
        fileWriter.writeFile(filePath, source);

        PolymerComponent component = loader.parseComponent(filePath);
        if (component != null) {

            // The component joins the model before its imports are resolved against the other
            // registered components.
            project2.getPolymerProject().getComponents().add(component);
            loader.resolveImports(component);

            return component;
        }
        throw new IllegalStateException("Invalid polymer component: " + filePath);
    }

    /**
     * Returns the first component with exactly this name, or null.
     */
    @Nullable
    private PolymerComponent findComponent(String name) {
        return project2.getPolymerProject().getComponents().stream()
                .filter(component -> component.getName().equals(name))
                .findFirst()
                .orElse(null);
    }
}
