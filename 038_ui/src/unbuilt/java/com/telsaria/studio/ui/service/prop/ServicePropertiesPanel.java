/*
 * Edits a service's interface class, bean class, name and language in one form, then writes them
 * back and has the generator produce and rename its sources. Picking an interface rewrites the
 * bean and name fields. The bean stays in its own package when the user had moved it apart from
 * the interface, and previousInterface and previousBean carry that memory between edits. load
 * fills the fields under the updating flag, which the language listener checks. save validates in
 * a fixed order and changes the service only after every check passes.
 */
package com.telsaria.studio.ui.service.prop;

import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.telsaria.studio.backend.service.ServiceGenerator;
import com.telsaria.studio.backend.service.ServiceSynchronizer;
import com.telsaria.studio.backend.source.syntax.Keywords;
import com.telsaria.studio.common.QualifiedName;
import com.telsaria.studio.common.model.BeanModule;
import com.telsaria.studio.common.model.InterfaceModule;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Service;
import com.telsaria.studio.common.model.Language;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.ClassPicker;
import com.telsaria.studio.ui.common.vaadin.FormGridLayout;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.common.vaadin.StudioPanel;
import com.telsaria.studio.ui.serviced.ServicePanel;
import com.vaadin.data.Property;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.OptionGroup;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;

import javax.annotation.Nonnull;

public class ServicePropertiesPanel extends StudioPanel implements ServicePanel {

    private final String fieldWidth = "400px";
    protected App app;
    protected Project project;
    /**
     * Service from the last load; kept package-private, like generator, synchronizer and updating,
     * so the language listener can read it.
     */
    Service service;
    ServiceGenerator generator;
    private Messages messages;
    final ServiceSynchronizer synchronizer;

    protected TextField nameField;
    protected ClassPicker interfacePicker;
    protected ClassPicker beanPicker;
    protected OptionGroup languageSelector;

    /**
     * Packages last seen on each picker; null until the first interface pick, and while either is
     * null a new interface always gets its bean placed beside it.
     */
    private QualifiedName previousInterface = null;
    private QualifiedName previousBean = null;
    /**
     * True only inside load, so the language listener does not treat filled-in values as user
     * choices.
     */
    boolean updating;

    public ServicePropertiesPanel(App app, Project project, ServiceGenerator generator,
                                  Messages messages, ServiceSynchronizer synchronizer) {
        this.app = app;
        this.project = project;
        this.generator = generator;
        this.messages = messages;
        this.synchronizer = synchronizer;

        VerticalLayout layout = new VerticalLayout();
        layout.setMargin(true);
        layout.setHeight("100%");

        this.setContent(layout);
        setSizeFull();
        setStyleName("light-bg");
        // Runs last because building the fields reads project, app and messages set above.
        createComponents();
    }


    private void createComponents() {
        FormGridLayout layout = new FormGridLayout();
        addComponent(layout);

        interfacePicker = new ClassPicker(app);
        interfacePicker.setCaption(messages.getMessage("ServicePropertiesPanel.interface"));
        interfacePicker.setModule(project.getModule(InterfaceModule.class));
        interfacePicker.setRootPath(project.getRootPackage().replace('.', '/'));
        interfacePicker.setNewClassAllowed(true);
        interfacePicker.setRequired(true);
        interfacePicker.setWidth(fieldWidth);
        interfacePicker.setImmediate(true);
        // Any interface change rewrites bean and name; the bean picker's own listener also fires
        // from the setValue calls below.
        interfacePicker.addValueChangeListener((Property.ValueChangeListener & Serializable) e -> {
            String interfaceClassName = (String) e.getProperty().getValue();

            QualifiedName interfaceQualifiedName = QualifiedName.parse(interfaceClassName);
            QualifiedName beanQualifiedName = QualifiedName.parse(beanPicker.getValue());

            // Bean goes beside the interface when the current bean already shares the new package,
            // when no earlier pair is known, or when the earlier pair shared one package; e.g.
            // interface org.demo.api.OrderService, with an earlier pair in org.demo.api and
            // org.demo.impl and bean org.demo.impl.OldBean, yields org.demo.impl.OrderServiceBean.
            if (Objects.equal(interfaceQualifiedName.getPackageName(), beanQualifiedName.getPackageName()) ||
                    previousBean == null || previousInterface == null ||
                    Objects.equal(previousInterface.getPackageName(), previousBean.getPackageName())) {
                beanPicker.setValue(interfaceClassName + "Bean");
            } else {
                beanPicker.setValue(beanQualifiedName.getPackageName() + "." + interfaceQualifiedName.getSimpleName() + "Bean");
            }
            
            // Namespace, underscore, simple name: namespace shop with OrderService gives
            // shop_OrderService.
            nameField.setValue(project.getNamespace()+"_"+interfaceQualifiedName.getSimpleName());

            previousInterface = interfaceQualifiedName;
            previousBean = QualifiedName.parse(beanPicker.getValue());
        });
        layout.addField(interfacePicker);

        beanPicker = new ClassPicker(app);
        beanPicker.setCaption(messages.getMessage("ServicePropertiesPanel.bean"));
        beanPicker.setModule(project.getModule(BeanModule.class));
        beanPicker.setRootPath(project.getRootPackage().replace('.', '/'));
        beanPicker.setNewClassAllowed(true);
        beanPicker.setImmediate(true);
        beanPicker.setRequired(true);
        beanPicker.setWidth(fieldWidth);
        beanPicker.addValueChangeListener((Property.ValueChangeListener & Serializable) e -> {
            String beanClassName = (String) e.getProperty().getValue();
            // Records a hand-edited bean package so the next interface pick can keep the bean
            // there.
            previousBean = QualifiedName.parse(beanClassName);
        });
        layout.addField(beanPicker);

        nameField = new TextField(messages.getMessage("ServicePropertiesPanel.name"));
        nameField.setRequired(true);
        nameField.setWidth(fieldWidth);
        layout.addField(nameField);

        languageSelector = new OptionGroup(messages.getMessage("ServicePropertiesPanel.lang"));
        languageSelector.setItemCaptionMode(AbstractSelect.ItemCaptionMode.ID_TOSTRING);
        languageSelector.setStyleName("horizontal");
        languageSelector.addValueChangeListener(new LanguageChangeListener(this));
        languageSelector.setImmediate(true);
        layout.addField(languageSelector);

        // The language choice is shown only for projects with Groovy support.
        layout.setVisibleField(languageSelector, project.isGroovySupport());
    }

    @Override
    public void load(Service service) {
        // Set first so the language listener ignores the filled-in values; the finally block
        // clears it even if a step throws.
        updating = true;
        this.service = service;
        try {
            generator.setInterfaceLanguage(service.getLanguage());
            generator.setBeanLanguage(service.getBeanLanguage());
            String interfaceClass = service.getInterfaceClassName() != null ?
                    service.getInterfaceClassName().getFullName() : "";
            // Setting this can fire the interface listener and overwrite bean and name, which is
            // why both are set after it.
            interfacePicker.setValue(interfaceClass);

            // Bean falls back to the interface name plus Bean, then to empty; e.g. no bean and
            // interface org.demo.OrderService give org.demo.OrderServiceBean.
            String beanClass = service.getBeanClassName() != null ?
                    service.getBeanClassName().getFullName() : service.getInterfaceClassName() != null ?
                    service.getInterfaceClassName().getFullName()+"Bean" : "";
            beanPicker.setValue(beanClass);

            nameField.setValue(service.getName() != null ? service.getName() : "");

            for (Language l : Language.values()) {
                languageSelector.addItem(l);
            }
            languageSelector.setValue(service.getLanguage());
            // Language can be switched only when the generator accepts the current bean source.
            languageSelector.setEnabled(generator.canChangeLanguage(service.getBeanSource()));

            interfacePicker.focus();
        } finally {
            updating = false;
        }
    }

    @Override
    public boolean save(Service service) {
        String interfaceClassName = interfacePicker.getValue();
        String beanClassName = beanPicker.getValue();
        String name = nameField.getValue();

        // Checks run in this order; the first failure shows a notification and returns false,
        // leaving the service untouched.
        if (Strings.isNullOrEmpty(interfaceClassName) || Strings.isNullOrEmpty(beanClassName) || Strings.isNullOrEmpty(name)) {
            app.showNotification("Validation error", messages.getMessage("ServicePropertiesPanel.required"));
            return false;
        }

        // Both names need a package: a dot that is neither first nor last.
        if (!isQualified(interfaceClassName) || !isQualified(beanClassName)) {
            app.showNotification("Validation error", messages.getMessage("ServicePropertiesPanel.packageRequired"));
            return false;
        }

        if (!isValidQualifiedName(interfaceClassName)) {
            app.showNotification("Validation error", "Illegal interface classname");
            return false;
        }

        if (!isValidQualifiedName(beanClassName)) {
            app.showNotification("Validation error", "Illegal bean classname");
            return false;
        }

        if (!isInRootPackage(interfaceClassName) || !isInRootPackage(beanClassName)) {
            app.showNotification("Validation error", "Package should be inside root package: " + project.getRootPackage());
            return false;
        }

        // Only the interface must end in Service; the bean name has no such rule.
        if (!interfaceClassName.endsWith("Service")) {
            app.showNotification("Validation error", messages.getMessage("ServicePropertiesPanel.incorrectNameConvention"));
            return false;
        }

        QualifiedName interfaceQualifiedName = QualifiedName.parse(interfacePicker.getValue());
        QualifiedName beanQualifiedName = QualifiedName.parse(beanPicker.getValue());
        service.setName(nameField.getValue());
        service.getRestService().setName(nameField.getValue());

        // Captured before setInterfaceClassName below, since renameInterface needs the old name.
        QualifiedName previousInterfaceName = service.getInterfaceClassName();
        String nameExpression = service.getNameExpression();
        // Replaces every occurrence of the old full interface name as plain text; e.g. old
        // org.demo.AService and new org.demo.BService turn lookup(org.demo.AService) into
        // lookup(org.demo.BService).
        if (nameExpression != null && previousInterfaceName != null && !Objects.equal(interfaceQualifiedName, previousInterfaceName)) {
            nameExpression = nameExpression.replace(previousInterfaceName.getFullName(), interfaceQualifiedName.getFullName());
            service.setNameExpression(nameExpression);
        }

        service.setInterfaceClassName(interfaceQualifiedName);
        service.setBeanClassName(beanQualifiedName);

        Language newLanguage = (Language) languageSelector.getValue();
        // A new selection sets interface and bean language together; an unchanged one leaves a
        // separate bean language as it was.
        if (newLanguage != service.getLanguage()) {
            service.setLanguage(newLanguage);
            service.setBeanLanguage(newLanguage);
        }

        // Sources are generated for the updated service first, then the rename from the captured
        // old interface name follows.
        generator.generate(service);
        generator.renameInterface(service, previousInterfaceName);

        return true;
    }

    private boolean isValidQualifiedName(@Nonnull String name) {
        // Every segment but the last must be a valid package segment and the last a class name, so
        // org.demo.OrderService passes and org.Demo.orderService fails on its last segment.
        String[] segments = name.split("\\.");

        //Check package
        for (int i = 0; i < segments.length - 1; i++) {
            if(!isValidPackageSegment(segments[i])) {
                return false;
            }
        }

        //Check interface or class name
        return isValidClassName(segments[segments.length - 1]);
    }

    private boolean isInRootPackage(@Nonnull String name) {
        // The appended dot keeps a sibling sharing the prefix out: root com.demo accepts
        // com.demo.x.Foo but rejects com.demodata.Foo.
        return name.startsWith(project.getRootPackage() + ".");
    }

    private boolean isValidClassName(@Nonnull String name) {
        // Must start with an upper-case ASCII letter, then word characters or $; OrderService
        // passes, orderService and _Order fail.
        return name.matches("\\b[A-Z]+[\\w\\d_$]*");
    }

    private boolean isValidPackageSegment(@Nonnull String name) {
        // Must start with a letter, so 1demo fails; words that Keywords.isKeyword reports are
        // rejected after that.
        if (!name.matches("\\b[a-zA-Z]+[\\w\\d_$]*")) {
            return false;
        }

        String[] keywords = name.split("\\.");
        for (String keyword : keywords) {
            if (Keywords.isKeyword(keyword)) {
                return false;
            }
        }

        return true;
    }

    private boolean isQualified(String fqn) {
        if (Strings.isNullOrEmpty(fqn)) {
            return false;
        }

        // Decided by the last dot: a.Foo passes; Foo, .Foo and Foo. fail.
        int pointIdx = fqn.lastIndexOf('.');
        return pointIdx != -1 && pointIdx != 0 && pointIdx != fqn.length() - 1;
    }

    @Override
    public void reset() {
    }

    @Override
    public void focusDefault() {
        // Falls back to focusing the panel itself when the picker is absent or not editable.
        if (interfacePicker != null && FormHelper.isEditable(interfacePicker)) {
                interfacePicker.focus();
        } else {
            focus();
        }
    }
}
