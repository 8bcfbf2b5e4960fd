/*
 * Provides the shared base for the component option panels: it pulls its collaborators from App,
 * builds the optional GUI integration form and writes the integration files. Subclasses build
 * their own fields in createUI and implement generateComponent. generateGuiIntegrationFiles
 * renders the guiIntegration template tree into the project through Visitor. It then appends an
 * entry for the component to the web module's component descriptor and to its XSD, creating each
 * file first if it is absent. The name fields set up by createIntegrateGuiLayout are read by
 * validate, by the binding map and by both registration steps, so that method must run before any
 * of them.
 */
package com.telsaria.studio.ui.pm.uicomponent.layout;

import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.FileProc;
import com.telsaria.studio.backend.TemplateEngine;
import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.backend.vcs.VcsSupport;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.Studio;
import com.telsaria.studio.common.StudioXml;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;
import com.vaadin.data.Property;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.practicalxml.DomUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class ComponentOptionsLayout extends VerticalLayout {
    protected Project project;
    protected App app;
    protected EventEngine eventEngine;

    protected TextField xmlComponentNameTextField;
    protected CheckBox integrateGuiCheckBox;

    protected Messages msg;
    protected FileProc fileProc;
    protected Logger log = LoggerFactory.getLogger(getClass());

    protected static final String FIELD_WIDTH = "300px";

    protected TemplateEngine templateEngine;

    protected TextField componentInterfaceNameTextField;
    protected GridLayout integrateGuiGrid;

    /**
     * createUI runs inside this constructor, after the beans are looked up but before any subclass
     * field initializers. Subclasses must therefore create their fields inside createUI, where
     * msg, app and project are already set.
     */
    public ComponentOptionsLayout(Project project, App app) {
        this.project = project;
        this.app = app;
        this.eventEngine = app.getBean(EventEngine.class);
        this.msg = app.getBean(Messages.class);
        this.templateEngine = app.getBean(TemplateEngine.class);
        this.fileProc = app.getBean(FileProc.class);

        createUI();
    }

    protected abstract void createUI();

    public abstract void generateComponent();

    protected VerticalLayout createIntegrateGuiLayout() {
        // Two columns of label and field, with one row for the XML name and one for the interface
        // name. The check box enables or disables the whole grid.
        integrateGuiGrid = new GridLayout(2, 2);
        integrateGuiGrid.setDefaultComponentAlignment(Alignment.MIDDLE_LEFT);
        integrateGuiGrid.setSpacing(true);

        Label xmlNameLbl = new Label(msg.get("ComponentOptionsLayout.xmlComponentName"));
        integrateGuiGrid.addComponent(xmlNameLbl, 0, 0);
        xmlComponentNameTextField = new TextField();
        xmlComponentNameTextField.setWidth(FIELD_WIDTH);
        xmlComponentNameTextField.setRequired(true);
        xmlComponentNameTextField.setRequiredError("Fill the field");
        integrateGuiGrid.addComponent(xmlComponentNameTextField, 1, 0);

        Label componentInterfaceNameLbl = new Label(msg.get("ComponentOptionsLayout.componentInterfaceName"));
        integrateGuiGrid.addComponent(componentInterfaceNameLbl, 0, 1);
        componentInterfaceNameTextField = new TextField();
        componentInterfaceNameTextField.setWidth(FIELD_WIDTH);
        componentInterfaceNameTextField.setRequired(true);
        componentInterfaceNameTextField.setRequiredError("Fill the field");
        integrateGuiGrid.addComponent(componentInterfaceNameTextField, 1, 1);

        integrateGuiCheckBox = new CheckBox(msg.get("ComponentOptionsLayout.integrateGui"));
        // Registered before setValue(true), so the initial value already passes through the
        // listener and the grid's enabled state matches the box.
        integrateGuiCheckBox.addValueChangeListener(new Property.ValueChangeListener() {
            @Override
            public void valueChange(Property.ValueChangeEvent event) {
                boolean checked = (boolean) event.getProperty().getValue();
                integrateGuiGrid.setEnabled(checked);
            }
        });

        integrateGuiCheckBox.setValue(true);

        // Default names. The descriptor and XSD entries are derived from these values unless the
        // user edits them.
        xmlComponentNameTextField.setValue("sample");
        componentInterfaceNameTextField.setValue("Sample");

        VerticalLayout vbox = new VerticalLayout();
        vbox.setMargin(true);
        vbox.setSpacing(true);
        vbox.setStyleName("border-panel");
        vbox.addComponent(integrateGuiCheckBox);
        vbox.addComponent(integrateGuiGrid);

        return vbox;
    }

    /**
     * Order matters: the template files are written first, and then the descriptor and XSD entries
     * are appended. An IOException from the walk is rethrown unchecked, and in that case no
     * registration happens.
     */
    protected void generateGuiIntegrationFiles() {
        Path commonTemplatesPath = Studio.getTemplatesPath().resolve("pm/uiComponent/guiIntegration");
        try {
            Files.walkFileTree(commonTemplatesPath, new Visitor(commonTemplatesPath, getGuiIntegrationBindingMap()));
        } catch (IOException e) {
            throw new RuntimeException("Error when generating GUI integration files for new UI component", e);
        }

        new UiComponentsDescriptorManager().registerComponent();
        new ComponentXsdManager().registerComponent();
    }

    /**
     * Supplies the template keys for the two names. vaadinComponentFQN is bound to null here, and
     * subclasses may replace it, as GwtOptionsLayout does.
     */
    protected Map<String, Object> getGuiIntegrationBindingMap() {
        Map<String, Object> map = new HashMap<>();

        map.put("xmlComponentName", xmlComponentNameTextField.getValue());
        map.put("componentInterfaceName", componentInterfaceNameTextField.getValue());
        map.put("vaadinComponentFQN", null);

        return map;
    }

    /**
     * Swaps the first two segments of the root package, so the root package needs at least two
     * dot-separated segments. For example, root package x.y.app with namespace ns gives the host
     * part schemas.y.x followed by /ns/0.1/ui-component.xsd.
     */
    protected String getXmlNamespaceUri() {
        String rootPackage = project.getRootPackage();
        String[] split = rootPackage.split("\\.");
        return "http://schemas." + split[1] + "." + split[0] + "/" + project.getNamespace() + "/0.1/ui-component.xsd";
    }

    /**
     * The name fields are checked only when integration is on, and the XML name is checked first,
     * so at most one notification is shown per call.
     */
    public boolean validate() {
        if ((boolean) integrateGuiCheckBox.getValue()) {
            if (xmlComponentNameTextField.isEmpty()) {
                app.showWrapNotification(msg.get("ComponentOptionsLayout.fillXmlComponentName"));
                return false;
            } else if (componentInterfaceNameTextField.isEmpty()) {
                app.showWrapNotification(msg.get("ComponentOptionsLayout.fillComponentInterfaceName"));
                return false;
            }
        }

        return true;
    }

    /**
     * Mirrors a template tree into the project. Each file's path relative to templatesRoot is
     * itself run through the template engine, so file and folder names can carry placeholders, and
     * the result is resolved against the project path.
     */
    protected class Visitor extends SimpleFileVisitor<Path> {
        protected Path templatesRoot;
        protected Map<String, Object> binding;
        protected final List<String> excludeFromProcessing = Arrays.asList(".jks", ".ico", ".png");

        public Visitor(Path templatesRoot, Map<String, Object> bindingMap) {
            this.templatesRoot = templatesRoot;
            // Project keys are put first and the caller's map after them, so a caller's entry with
            // the same key wins.
            binding = new HashMap<>();
            binding.put("project_rootPackage", project.getRootPackage());
            binding.put("project_rootPath", project.getRootPath());
            binding.putAll(bindingMap);
        }

        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
            super.visitFile(file, attrs);
            // Drops the leading templatesRoot segments. For root /t/guiIntegration and file
            // /t/guiIntegration/a/B.java, this leaves a/B.java.
            Path diff = file.subpath(templatesRoot.getNameCount(), file.getNameCount());
            // normalize '\' separators to '/' before passing the path to the template engine
            String safeDiff = diff.toString().replace("\\", "/");
            String relativePath = templateEngine.processString(safeDiff, binding);
            Path projectFile = Paths.get(project.getPath(), relativePath);
            // Parent directories are created before either branch writes the file.
            Files.createDirectories(projectFile.getParent());

            // Files ending in one of the binary extensions are copied byte for byte; everything
            // else is rendered through the template engine.
            boolean process = true;
            for (String ext : excludeFromProcessing) {
                if (file.toString().endsWith(ext)) {
                    process = false;
                    break;
                }
            }

            if (process) {
                log.debug("Processing {} into {}", file, projectFile);
                templateEngine.processFile(file, projectFile, binding);
            } else {
                log.debug("Copying {} into {}", file, projectFile);
                // Existence must be checked before the copy, because afterwards the file always
                // exists. The flag tells the version control support whether the file is new.
                boolean newFile = !Files.exists(projectFile);
                Files.copy(file, projectFile, StandardCopyOption.REPLACE_EXISTING);

                // Version control support is optional; when there is no such bean, the copied file
                // is simply left unregistered.
                VcsSupport vcsSupport = app.getBeanOrNull(VcsSupport.class);
                if (vcsSupport != null) {
                    vcsSupport.addFile(projectFile, newFile);
                }
            }
            return FileVisitResult.CONTINUE;
        }
    }

    /**
     * Maintains the web module's component descriptor, which names each component together with
     * its loader and implementation classes.
     */
    protected class UiComponentsDescriptorManager {
        protected final Path descriptorPath;

        public UiComponentsDescriptorManager() {
            Module.Web webModule = project.getModule(Module.Web.class);
            // Assumes the project has a web module.
            descriptorPath = Paths.get(webModule.getSrcPath().toString(), "cuba-ui-component.xml");
        }

        /**
         * Each call appends a new entry without looking for an existing one with the same name, so
         * generating the same name twice yields two entries.
         */
        public void registerComponent() {
            if (!Files.exists(descriptorPath)) {
                createDescriptor();
            }

            addNewUiComponent();
        }

        private void createDescriptor() {
            Element rootElement = DomUtil.newDocument("components");
            // The namespace attribute is set only when BaseProjectVersions.platform_6_5_plus
            // accepts the project's base projects group.
            if (BaseProjectVersions.platform_6_5_plus(project.getBaseProjectsGroup())) {
                rootElement.setAttribute("xmlns","http://schemas.telsaria.com/cuba/components.xsd");
            }
        
            Document document = rootElement.getOwnerDocument();
            String xml = StudioXml.print(document, project);
            fileProc.writeString(descriptorPath, xml);
        }

        /**
         * Re-reads the file from disk, so this works whether the descriptor was just created or
         * already existed. With root package p and interface name Sample, the entry gets loader
         * p.web.gui.xml.layout.loaders.SampleLoader and class p.web.gui.components.WebSample.
         */
        private void addNewUiComponent() {
            Document document = StudioXml.parse(descriptorPath);

            Element rootElement = document.getDocumentElement();
            Element componentEl = document.createElement("component");
            rootElement.appendChild(componentEl);

            Element nameEl = document.createElement("name");
            nameEl.setTextContent(xmlComponentNameTextField.getValue());
            componentEl.appendChild(nameEl);

            Element componentLoaderEl = document.createElement("componentLoader");
            componentLoaderEl.setTextContent(project.getRootPackage() +
                    ".web.gui.xml.layout.loaders."
                    + componentInterfaceNameTextField.getValue() + "Loader");
            componentEl.appendChild(componentLoaderEl);

            Element classEl = document.createElement("class");
            classEl.setTextContent(project.getRootPackage() + ".web.gui.components.Web"
                    + componentInterfaceNameTextField.getValue());
            componentEl.appendChild(classEl);

            String xml = StudioXml.print(document, project);
            fileProc.writeString(descriptorPath, xml);
        }
    }

    /**
     * Maintains the XSD that describes the XML elements of generated components, kept beside the
     * descriptor in the web module's source directory.
     */
    protected class ComponentXsdManager {
        protected final Path xsdPath;

        public ComponentXsdManager() {
            Module.Web webModule = project.getModule(Module.Web.class);
            xsdPath = Paths.get(webModule.getSrcPath().toString(), "ui-component.xsd");
        }

        public void registerComponent() {
            if (!Files.exists(xsdPath)) {
                createXsdFile();
            }

            addNewComponentElement();
        }

        /**
         * A new XSD is rendered from a template whose only binding is the namespace built by
         * getXmlNamespaceUri.
         */
        private void createXsdFile() {
            Path templatePath = Studio.getTemplatesPath().resolve("pm/uiComponent/ui-component.xsd");
            HashMap<String, Object> bindingMap = new HashMap<>();
            bindingMap.put("xmlNamespaceUri", getXmlNamespaceUri());

            templateEngine.processFile(templatePath, xsdPath, bindingMap);
        }

        /**
         * Appends an xs:element named after the XML name, whose complex type allows only a string
         * id attribute. As with the descriptor, a repeated name is simply appended again.
         */
        private void addNewComponentElement() {
            Document document = StudioXml.parse(xsdPath);

            Element element = document.createElementNS("http://www.w3.org/2001/XMLSchema", "xs:element");
            document.getDocumentElement().appendChild(element);
            element.setAttribute("name", xmlComponentNameTextField.getValue());

            Element complexTypeEl = document.createElementNS("http://www.w3.org/2001/XMLSchema", "xs:complexType");
            element.appendChild(complexTypeEl);

            Element attributeEl = document.createElementNS("http://www.w3.org/2001/XMLSchema", "xs:attribute");
            attributeEl.setAttribute("name", "id");
            attributeEl.setAttribute("type", "xs:string");
            complexTypeEl.appendChild(attributeEl);

            fileProc.writeString(xsdPath, StudioXml.print(document, project));
        }
    }
}
