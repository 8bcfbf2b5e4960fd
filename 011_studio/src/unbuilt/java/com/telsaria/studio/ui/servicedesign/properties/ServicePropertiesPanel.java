/*
 * Properties tab of the service editor, with fields for the interface class, bean class, name and
 * script language. showService fills the fields from a service with listeners suppressed. applyTo
 * validates the fields and, only if every check passes, writes them into the service and has the
 * source manager update and rename its sources. Editing the interface name rewrites the bean and
 * service names, using the last interface and bean names to decide which package the bean goes in.
 */
package com.telsaria.studio.ui.servicedesign.properties;

import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.telsaria.studio.backend.code.java.JavaKeywords;
import com.telsaria.studio.backend.source.BackendContext;
import com.telsaria.studio.backend.source.SourceManager;
import com.telsaria.studio.common.ClassFileName;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.BeanFileType;
import com.telsaria.studio.common.model.CoreModuleDependencies;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.ScriptLanguage;
import com.telsaria.studio.common.model.Service;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.ClassNameField;
import com.telsaria.studio.ui.common.vaadin.FormGridLayout;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.common.vaadin.StudioPanel;
import com.telsaria.studio.ui.rest.ServicePanel;
import com.vaadin.data.Property;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.OptionGroup;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;

import javax.annotation.Nonnull;

public class ServicePropertiesPanel extends StudioPanel implements ServicePanel {
    private final String FIELD_WIDTH = "400px";
    protected App app;
    protected Project project;
    SourceManager fileManager;
    private Messages messages;
    final BackendContext sourceUpdater;

    protected TextField nameField;
    protected ClassNameField interfaceField;
    protected ClassNameField beanField;
    protected OptionGroup languageField;

    /**
     * Names recorded after the last interface or bean change; onInterfaceFieldChanged uses them to
     * tell whether the bean had its own package.
     */
    private ClassFileName lastInterfaceName = null;
    private ClassFileName lastBeanName = null;

    /**
     * Set while showService fills the fields; LanguageChangeListener returns early while it is
     * true.
     */
    boolean suppressListeners;
    /**
     * The service last passed to showService; LanguageChangeListener hands it to the source
     * updater.
     */
    Service service;

    public ServicePropertiesPanel(App app, Project project, SourceManager sourceManager, Messages messages, BackendContext sourceUpdater) {
        this.app = app;
        this.project = project;
        this.fileManager = sourceManager;
        this.messages = messages;
        this.sourceUpdater = sourceUpdater;

        VerticalLayout layout = new VerticalLayout();
        layout.setMargin(true);
        layout.setHeight("100%");
        setContent(layout);

        setSizeFull();
        setStyleName("light-bg");

        createComponents();
    }

    private void createComponents() {
        FormGridLayout form = new FormGridLayout();
        addComponent(form);

        interfaceField = new ClassNameField(app);
        interfaceField.setCaption(messages.getMessage("ServicePropertiesPanel.interface"));
        interfaceField.setModule(project.getModule(CoreModuleDependencies.class));
        interfaceField.setRootPath(project.getRootPackage().replace('.', '/'));
        interfaceField.setFreeInput(true);
        interfaceField.setRequired(true);
        interfaceField.setWidth(FIELD_WIDTH);
        interfaceField.setImmediate(true);
        // The cast to an intersection with Serializable makes the method-reference listener
        // serializable along with the component.
        interfaceField.addValueChangeListener((Property.ValueChangeListener & Serializable) this::onInterfaceFieldChanged);
        form.addField(interfaceField);

        beanField = new ClassNameField(app);
        beanField.setCaption(messages.getMessage("ServicePropertiesPanel.bean"));
        beanField.setModule(project.getModule(BeanFileType.class));
        beanField.setRootPath(project.getRootPackage().replace('.', '/'));
        beanField.setFreeInput(true);
        beanField.setImmediate(true);
        beanField.setRequired(true);
        beanField.setWidth(FIELD_WIDTH);
        beanField.addValueChangeListener((Property.ValueChangeListener & Serializable) this::onBeanFieldChanged);
        form.addField(beanField);

        nameField = new TextField(messages.getMessage("ServicePropertiesPanel.name"));
        nameField.setRequired(true);
        nameField.setWidth(FIELD_WIDTH);
        form.addField(nameField);

        languageField = new OptionGroup(messages.getMessage("ServicePropertiesPanel.lang"));
        languageField.setItemCaptionMode(AbstractSelect.ItemCaptionMode.ID_TOSTRING);
        languageField.setStyleName("horizontal");
        languageField.addValueChangeListener(new LanguageChangeListener(this));
        languageField.setImmediate(true);
        form.addField(languageField);
        // The language choice is shown only for projects with Groovy support.
        form.setVisibleField(languageField, project.isGroovySupport());
    }

    @Override
    public void showService(Service service) {
        suppressListeners = true;
        this.service = service;
        try {
            fileManager.setLanguage(service.getLanguage());
            String interfaceString = service.getInterfaceClassName() != null ?
                    service.getInterfaceClassName().getFqn() : "";
            // The interface is set first because its change listener ignores suppressListeners and
            // rewrites the bean and name fields; setting those afterwards replaces its guesses
            // with the service's own values.
            interfaceField.setValue(interfaceString);

            // With no bean class the field defaults to the interface name plus Bean, so
            // com.example.OrderService gives com.example.OrderServiceBean.
            String beanString = service.getBeanClassName() != null ?
                    service.getBeanClassName().getFqn() :
                    (service.getInterfaceClassName() != null ?
                            service.getInterfaceClassName().getFqn() + "Bean" : "");
            beanField.setValue(beanString);

            nameField.setValue(service.getName() != null ? service.getName() : "");

            // Every ScriptLanguage is added on each call before the service's language is
            // selected.
            for (ScriptLanguage scriptLanguage : ScriptLanguage.values()) {
                languageField.addItem(scriptLanguage);
            }
            languageField.setValue(service.getLanguage());
            // The language option is disabled when canChangeLanguage returns false for the bean
            // source.
            languageField.setEnabled(fileManager.canChangeLanguage(service.getBeanSource()));
            interfaceField.focus();
        } finally {
            suppressListeners = false;
        }
    }

    @Override
    public boolean applyTo(Service service) {
        // Checks run in order, and the first failure shows a notification and returns false before
        // the service is touched. Fields must be filled, both classes need a package, valid names
        // and a place inside the root package, and the interface must end in Service. With root
        // com.example, com.example.Order fails only the last check.
        String newInterfaceClassName = interfaceField.getValue();
        String newBeanClassName = beanField.getValue();
        String newName = nameField.getValue();

        if (Strings.isNullOrEmpty(newInterfaceClassName) ||
                Strings.isNullOrEmpty(newBeanClassName) ||
                Strings.isNullOrEmpty(newName)) {
            app.showTrayNotificationWithDescription("Validation error",
                    messages.getMessage("ServicePropertiesPanel.required"));
            return false;
        }

        if (!hasPackage(newInterfaceClassName) || !hasPackage(newBeanClassName)) {
            app.showTrayNotificationWithDescription("Validation error",
                    messages.getMessage("ServicePropertiesPanel.packageRequired"));
            return false;
        }

        if (!isValidQualifiedName(newInterfaceClassName)) {
            app.showTrayNotificationWithDescription("Validation error", "Illegal interface classname");
            return false;
        }

        if (!isValidQualifiedName(newBeanClassName)) {
            app.showTrayNotificationWithDescription("Validation error", "Illegal bean classname");
            return false;
        }

        if (!isInRootPackage(newInterfaceClassName) || !isInRootPackage(newBeanClassName)) {
            app.showTrayNotificationWithDescription("Validation error",
                    "Package should be inside root package: " + project.getRootPackage());
            return false;
        }

        if (!newInterfaceClassName.endsWith("Service")) {
            app.showTrayNotificationWithDescription("Validation error",
                    messages.getMessage("ServicePropertiesPanel.incorrectNameConvention"));
            return false;
        }

        ClassFileName newIfName = ClassFileName.parse(interfaceField.getValue());
        ClassFileName newBeanName = ClassFileName.parse(beanField.getValue());

        service.setName(nameField.getValue());
        service.getRestService().setName(nameField.getValue());
        // The previous interface name is read before it is overwritten, because renameSources
        // receives it along with the updated service.
        ClassFileName prevInterfaceName = service.getInterfaceClassName();
        service.setInterfaceClassName(newIfName);
        service.setBeanClassName(newBeanName);
        service.setLanguage((ScriptLanguage) languageField.getValue());
        fileManager.updateSources(service);
        fileManager.renameSources(service, prevInterfaceName);

        return true;
    }

    private boolean isValidQualifiedName(@Nonnull String qualifiedName) {
        // Every segment but the last must be a package segment and the last a simple class name.
        // com.example.2x.OrderService fails on 2x, and com.example.new.OrderService fails on the
        // keyword new.
        String[] parts = qualifiedName.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            String part = parts[i];
            if (!isValidPackageSegment(part))
                return false;
        }
        return isValidSimpleName(parts[parts.length - 1]);
    }

    private boolean isInRootPackage(@Nonnull String qualifiedName) {
        // The trailing dot excludes sibling prefixes: with root com.example,
        // com.examplex.OrderService fails while com.example.x.OrderService passes.
        return qualifiedName.startsWith(project.getRootPackage() + ".");
    }

    private boolean isValidSimpleName(@Nonnull String name) {
        // The name must start with an upper-case letter followed by word characters or $, so
        // orderService is rejected.
        return name.matches("\\b[A-Z]+[\\w\\d_$]*");
    }

    private boolean isValidPackageSegment(@Nonnull String name) {
        // A segment must start with a letter, followed by word characters or $, and Java keywords
        // are rejected.
        if (!name.matches("\\b[a-zA-Z]+[\\w\\d_$]*"))
            return false;

        String[] parts = name.split("\\.");
        for (String part : parts) {
            if (JavaKeywords.isKeyword(part))
                return false;
        }

        return true;
    }

    private boolean hasPackage(String qualifiedName) {
        if (Strings.isNullOrEmpty(qualifiedName))
            return false;

        // Needs a dot that is neither first nor last, so OrderService, .OrderService and
        // com.example. all fail.
        int index = qualifiedName.lastIndexOf('.');
        return index != -1 && index != 0 && index != qualifiedName.length() - 1;
    }

    @Override
    public void deactivate() {
    }

    @Override
    public void activate() {
        // Focuses the interface field when it is editable, else the panel itself.
        if (interfaceField != null && FormHelper.isEditable(interfaceField))
            interfaceField.focus();
        else
            focus();
    }

    private void onBeanFieldChanged(Property.ValueChangeEvent e) {
        // Records every bean change, including those made by the interface listener.
        lastBeanName = ClassFileName.parse((String) e.getProperty().getValue());
    }

    private void onInterfaceFieldChanged(Property.ValueChangeEvent e) {
        String newInterfaceFqn = (String) e.getProperty().getValue();
        ClassFileName newInterfaceClassName = ClassFileName.parse(newInterfaceFqn);
        ClassFileName oldBeanClassName = ClassFileName.parse(beanField.getValue());
        // a bean previously placed in a package of its own stays there, otherwise it follows the interface
        if (Objects.equal(newInterfaceClassName.getPackageName(), oldBeanClassName.getPackageName())
                || lastBeanName == null || lastInterfaceName == null
                || Objects.equal(lastInterfaceName.getPackageName(), lastBeanName.getPackageName())) {
            // With the last interface and bean both in com.example.api, a new interface
            // com.example.core.OrderService gives com.example.core.OrderServiceBean. Before any
            // earlier names are recorded, the bean always follows the interface.
            beanField.setValue(newInterfaceFqn + "Bean");
        } else {
            // If the bean had been moved to com.example.impl, the same edit gives
            // com.example.impl.OrderServiceBean.
            beanField.setValue(oldBeanClassName.getPackageName() + "." + newInterfaceClassName.getSimpleName() + "Bean");
        }

        // The service name is rebuilt on every interface change from namespace, underscore and
        // simple interface name, e.g. ns_OrderService for namespace ns.
        nameField.setValue(project.getNamespace() + "_" + newInterfaceClassName.getSimpleName());
        lastInterfaceName = newInterfaceClassName;
        lastBeanName = ClassFileName.parse(beanField.getValue());
    }
}
