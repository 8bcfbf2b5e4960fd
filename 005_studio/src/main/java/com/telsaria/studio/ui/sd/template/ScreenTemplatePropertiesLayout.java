/*
 * Builds the screen-specific part of a template property form: a module combo box and a package
 * field placed above the dynamic properties, an optional controller-language switch, and a
 * collapsible list of localized message fields. `activate` fills in module and package defaults,
 * rebuilds the switch and the message list, then limits every SCREEN-type combo box to screens
 * that fit the chosen module. Changing the module or an entity field recomputes the package
 * through `generatePackage`. On commit, the messages the user actually opened and filled in are
 * copied into the template's overridden messages.
 */
package com.telsaria.studio.ui.sd.template;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.TemplateEngine;
import com.telsaria.studio.backend.sd.template.ScreenCreator;
import com.telsaria.studio.backend.sd.template.TemplateApi;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.Preconditions;
import com.telsaria.studio.common.model.CommonTemplate;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.SourceType;
import com.telsaria.studio.common.model.TemplateLocMessage;
import com.telsaria.studio.common.model.TemplateProperty;
import com.telsaria.studio.common.model.base.BaseModule;
import com.telsaria.studio.common.model.base.BaseScreen;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.common.LocalizableTextField;
import com.telsaria.studio.ui.common.ReferencePackageField;
import com.telsaria.studio.ui.common.vaadin.FormGridLayout;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.template.browse.TemplatePropertiesLayout;
import com.vaadin.data.Property;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.Field;
import com.vaadin.ui.OptionGroup;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScreenTemplatePropertiesLayout extends TemplatePropertiesLayout {
    private Logger log = LoggerFactory.getLogger(getClass());

    private FormGridLayout commonPropertiesForm;
    /**
     * Lists only project modules whose screen config is non-null, and holds a `Module`, which
     * `getModule` and `generatePackage` cast back.
     */
    public ComboBox moduleField;
    public ReferencePackageField packageNameField;

    private FormGridLayout messagesLayout;
    private StudioButton toggleMessagesBtn;

    /**
     * One shared editor window, reused by every `LocField` on this form.
     */
    private final LocMessageEditor messageEditor;

    private TemplateEngine templateEngine;



    public ScreenTemplatePropertiesLayout(Messages msg, Project project,
                                          App app,
                                          LocMessageEditor messageEditor,
                                          TemplateEngine templateEngine,
                                          TemplateApi templateApi) {
        super(msg, project, app, templateApi);
        this.messageEditor = messageEditor;
        this.templateEngine = templateEngine;
    }

    /**
     * Module and package are preset only while they are empty, so values the user already chose
     * survive a later activation. Setting the module fires its change listener, which may already
     * fill the package through `generatePackage`. The `packageName` argument is therefore used
     * only if the package is still blank afterwards. Without a template, both fields are hidden
     * and the screen filter falls back to the `module` argument.
     */
    public void activate(@Nullable CommonTemplate commonTemplate, Module module, String packageName) {
        boolean isTemplateSpecified = commonTemplate != null;
        if (isTemplateSpecified) {
            if (moduleField.getValue() == null) {
                moduleField.setValue(module);
                packageNameField.setModule(module);
            }

            if (StringUtils.isBlank(packageNameField.getValue())) {
                packageNameField.setValue(packageName);
            }
        }
        moduleField.setVisible(isTemplateSpecified);
        packageNameField.setVisible(isTemplateSpecified);
        if (project.isGroovySupport()) {
            initControllerLanguageField(commonTemplate);
        }
        super.activate(commonTemplate);
        // The message list is rebuilt after the base activation, and the screen filter runs last,
        // so both work on the property fields as they stand once `super.activate` has run.
        activateMessagesLayout(commonTemplate);

        filterScreenProperties(moduleField.getValue() == null ? module : (Module) moduleField.getValue());
    }

    /**
     * Rebuilds the message fields on every activation. The toggle button is shown only when the
     * template has messages. The list's own visibility is left as the user last set it.
     */
    private void activateMessagesLayout(@Nullable CommonTemplate commonTemplate) {
        messagesLayout.removeAllComponents();
        List<TemplateLocMessage> messages = commonTemplate != null
                ? commonTemplate.getMessages() : Collections.emptyList();
        toggleMessagesBtn.setVisible(!messages.isEmpty());
        if (messages.isEmpty())
            return;

        for (TemplateLocMessage message : messages) {
            LocField locField = new LocField(message);
            messagesLayout.addField(locField);
        }
    }

    /**
     * Creates the module and package fields and inserts them directly before
     * `dynamicPropertiesLayout`, by looking up its current index. It then hooks package
     * regeneration to entity changes and builds the message section.
     */
    @Override
    protected void initCommonProperties() {
        VerticalLayout commonPropertiesLayout = new VerticalLayout();
        commonPropertiesLayout.setWidth("100%");

        commonPropertiesForm = new FormGridLayout();

        moduleField = new ComboBox(msg.get("ScreenDesignPage.module"));
        moduleField.setImmediate(true);
        moduleField.setWidth("100%");
        for (Module module : project.getModules()) {
            if ((module.getScreenConfig() != null))
                moduleField.addItem(module);
        }
        moduleField.setRequired(true);
        moduleField.setRequiredError(msg.format("fieldRequiredMsg", moduleField.getCaption()));
        moduleField.setNullSelectionAllowed(false);
        // The listener is cast to an intersection with `Serializable` so that it can be serialized
        // with the Vaadin session. On each module change it rewrites the package for the new
        // module from the current package text. It then points the package field at that module,
        // refreshes the menu choices and refilters the screen combo boxes.
        moduleField.addValueChangeListener((Property.ValueChangeListener & Serializable)
                event -> {
                    packageNameField.setValue(generatePackage(false));
                    Module selectedModule = (Module) moduleField.getValue();
                    packageNameField.setModule(selectedModule);
                    dynamicPropertiesLayout.initMenuSelect(selectedModule);

                    filterScreenProperties(selectedModule);
                });
        commonPropertiesForm.addField(moduleField);

        packageNameField = new ReferencePackageField(app);
        packageNameField.setCaption(msg.get("TemplatePropertiesLayout.packageName"));
        packageNameField.setSrcRootPath(project.getRootPackage().replace('.','/'));

        packageNameField.setWidth("100%");
        packageNameField.setImmediate(true);
        packageNameField.setRequired(true);
        packageNameField.setRequiredError(msg.format("fieldRequiredMsg", packageNameField.getCaption()));
        commonPropertiesForm.addField(packageNameField);

        commonPropertiesLayout.addComponent(commonPropertiesForm);
        panelContent.addComponent(commonPropertiesLayout, panelContent.getComponentIndex(dynamicPropertiesLayout));

        // Passes `true`, so a package that already ends in the new entity's folder name is kept as
        // the user typed it.
        dynamicPropertiesLayout.onEntityFieldValueChange(e -> packageNameField.setValue(generatePackage(true)));

        createMessagesLayout();
    }

    /**
     * The toggle flips the message list's visibility and swaps the caption and caret icon to
     * match. Both the button and the list start hidden and sit at the end of
     * `dynamicPropertiesLayout`.
     */
    private void createMessagesLayout() {
        toggleMessagesBtn = new StudioButton(msg.get("TemplatePropertiesLayout.showLocMsg"));
        toggleMessagesBtn.addStyleName("toggle-advanced-btn");
        toggleMessagesBtn.addStyleName("borderless");
        toggleMessagesBtn.setIcon(FontAwesome.CARET_RIGHT);
        toggleMessagesBtn.setVisible(false);
        toggleMessagesBtn.addClickListener((Button.ClickListener & Serializable) event -> {
            messagesLayout.setVisible(!messagesLayout.isVisible());
            if (messagesLayout.isVisible()) {
                toggleMessagesBtn.setCaption(msg.get("TemplatePropertiesLayout.hideLocMsg"));
                toggleMessagesBtn.setIcon(FontAwesome.CARET_DOWN);
            } else {
                toggleMessagesBtn.setCaption(msg.get("TemplatePropertiesLayout.showLocMsg"));
                toggleMessagesBtn.setIcon(FontAwesome.CARET_RIGHT);
            }
        });

        dynamicPropertiesLayout.addComponent(toggleMessagesBtn);
        messagesLayout = new FormGridLayout();
        messagesLayout.setSizeFull();
        messagesLayout.setVisible(false);
        dynamicPropertiesLayout.addComponent(messagesLayout);
    }

    /**
     * Rebuilds the overridden messages from scratch. A message is kept only if its field's action
     * was used, so that a committed copy exists, and only if its `default` value is not blank. A
     * message with a value for one locale but an empty `default` is dropped.
     */
    @Override
    protected void commitCommonFields(CommonTemplate template) {
        template.getOverriddenMessages().clear();
        for (Component component : messagesLayout) {
            if (component instanceof LocField) {
                TemplateLocMessage committedLocMsg = ((LocField) component).getCommittedLocMsg();
                if ((committedLocMsg != null) &&
                        StringUtils.isNotBlank(committedLocMsg.getValues().get("default"))) {
                    template.getOverriddenMessages().add(committedLocMsg);
                }
            }
        }
    }

    /**
     * Only SCREEN-type properties backed by a `ComboBox` are touched. With no module, their items
     * are all cleared. Otherwise a project screen qualifies if it belongs to the module, or if the
     * module is Web or Desktop and the screen sits in a Gui module. For example, Web gets both Web
     * and Gui screens. Screens from base projects follow the same rule through their `BaseModule`.
     */
    protected void filterScreenProperties(Module module) {
        List<ComboBox> screenFields = new ArrayList<>();
        for (Map.Entry<TemplateProperty, Field> entry : fields.entrySet()) {
            if (entry.getKey().getPropertyType() != TemplateProperty.PropertyType.SCREEN
                    || !(entry.getValue() instanceof com.vaadin.ui.ComboBox)) {
                continue;
            }
            screenFields.add((com.vaadin.ui.ComboBox) entry.getValue());
        }
        if (screenFields.isEmpty()) {
            return;
        }
        if (module == null) {
            screenFields.forEach(ComboBox::removeAllItems);
            return;
        }
        // Project scope
        List<Screen> filteredScreens = project.getScreens().stream()
                .filter(screen -> Objects.equals(screen.getModule(), module)
                        || ((module instanceof Module.Web || module instanceof Module.Desktop)
                        && screen.getModule() instanceof Module.Gui))
                .collect(Collectors.toList());

        // Library scope
        project.allBaseProjects().forEach(baseProject -> {
            baseProject.getScreens().forEach(screen -> {
                if (screen instanceof BaseScreen) {
                    BaseModule baseModule = ((BaseScreen) screen).getBaseModule();
                    if (baseModule != null &&
                            (baseModule.isSameModule(module)
                                || ((module instanceof Module.Web || module instanceof Module.Desktop)
                                    && baseModule instanceof BaseModule.Gui))) {
                        filteredScreens.add(screen);
                    }
                }
            });
        });
        // All matching screens are added first, then every item not in the filtered list is
        // removed, so each combo box ends up with exactly the filtered screens.
        for (ComboBox screenField : screenFields) {
            screenField.addItems(filteredScreens);
            // The item ids are copied first because `removeItem` changes the collection being
            // looped over.
            for (Object itemId : new ArrayList<>(screenField.getItemIds())) {
                if (!filteredScreens.contains(itemId)) {
                    screenField.removeItem(itemId);
                }
            }
        }
    }

    /**
     * Both fields are required. The module is validated first, so when both are empty its required
     * error is the one raised.
     */
    @Override
    protected void validateCommonFields() {
        moduleField.validate();
        packageNameField.validate();
    }

    public String getPackageName() {
        return packageNameField.getValue();
    }

    public Module getModule() {
        return (Module) moduleField.getValue();
    }

    /**
     * With no module selected, the current text is returned unchanged. When an entity is chosen,
     * the default screen package for that entity and module is returned, except on an entity
     * change where the package already ends in that entity's folder name. With no entity, the
     * current package is re-rooted under the selected module: the first project module whose
     * `root.moduleName` prefix matches is cut off, and the remaining tail is appended to the
     * screen root of the selected module.
     */
    public String generatePackage(final boolean isEntityChanged) {
        final Module currModule = (Module) moduleField.getValue();
        final String currPackageName = packageNameField.getValue();

        if (currModule == null) {
            return currPackageName;
        }

        final Entity firstEntity = getFirstEntity();

        if (firstEntity != null) {
            if (isEntityChanged && StringUtils.endsWith(currPackageName,
                    "." + ScreenCreator.generateEntityFolderName(project, firstEntity)))
                return currPackageName;

            return ScreenCreator.generateDefaultScreenPackage(project, firstEntity, currModule.getName());
        } else {
            final String rootPackage = project.getRootPackage();
            for (Module module : project.getModules()) {
                final String startWithPrefix = rootPackage + "." + module.getName();
                if (StringUtils.startsWith(currPackageName, startWithPrefix)) {
                    String postfix = currPackageName.substring(startWithPrefix.length(), currPackageName.length());
                    String result = ScreenCreator.getRootPackageForScreen(project, currModule.getName());
                    // Example: with root `com.acme`, current `com.acme.web.screens.order` and
                    // setting `screens`, the prefix is `com.acme.web`. The tail is
                    // `.screens.order`, which becomes `.order` once `screens` and its dot (7+1
                    // characters) are cut. The result is the selected module's screen root plus
                    // `.order`.
                    String defaultParentPackage = project.getSettingsValue("settingsDefaultPackageForScreen");
                    if (StringUtils.isNotBlank(defaultParentPackage)
                            && StringUtils.startsWith(postfix, "." + defaultParentPackage))
                        postfix = postfix.substring(defaultParentPackage.length() + 1);

                    return result + postfix;

                }
            }

            // The package does not start with any module prefix, for example a user-typed package
            // outside the project root, so it is left as is.
            return currPackageName;
        }
    }

    /**
     * Returns null when no language switch is on the form, which happens when Groovy support is
     * off or the template has no Groovy controller.
     */
    @Nullable
    public SourceType getControllerSourceType() {
        for (Component component : commonPropertiesForm) {
            if (component instanceof SourceFileSwitcher) {
                return (SourceType) ((SourceFileSwitcher) component).getValue();
            }
        }
        return null;

    }

    /**
     * Removes any switch left from a previous template before deciding whether to add a new one. A
     * switch is added only if one of the template's `controller` sources has the `groovy`
     * extension, and it then starts on GROOVY.
     */
    private void initControllerLanguageField(CommonTemplate commonTemplate) {
        for (Component component : commonPropertiesForm) {
            if (component instanceof SourceFileSwitcher) {
                commonPropertiesForm.removeField(component);
            }
        }
        if (commonTemplate == null)
            return;
        List<CommonTemplate.SourceFileItem> controllerSources = commonTemplate.getSourcesByName("controller");
        boolean containsGroovyController = controllerSources.stream()
                .anyMatch(sourceFileItem -> "groovy".equals(sourceFileItem.getFileExt()));
        if (containsGroovyController) {
            SourceFileSwitcher sourceFileSwitcher = new SourceFileSwitcher();
            sourceFileSwitcher.setValue(SourceType.GROOVY);
            commonPropertiesForm.addField(sourceFileSwitcher);
        }
    }

    /**
     * A horizontal option group offering every `SourceType` value, each captioned by its
     * `toString`.
     */
    private class SourceFileSwitcher extends OptionGroup {
        public SourceFileSwitcher() {
            setStyleName("horizontal");
            setCaption(msg.get("ScreenPropertiesPanel.controllerLanguage"));
            setItemCaptionMode(ItemCaptionMode.ID_TOSTRING);
            for (SourceType sourceType : SourceType.values()) {
                addItem(sourceType);
            }
        }
    }

    /**
     * Shows a message key in a disabled text field. Its action builds an editable copy of the
     * template message the first time it is clicked. Later clicks reopen that same copy, so
     * earlier edits are kept.
     */
    private class LocField extends LocalizableTextField {
        private TemplateLocMessage committedLocMsg;

        public LocField(TemplateLocMessage initLocMsg) {
            super("");
            textField.setEnabled(false);
            setValue(initLocMsg.getKey());

            addAction(new LocalizableTextField.Action() {
                @Override
                public void actionPerformed(Button.ClickEvent event, String currentValue) {
                    // The current value is the message key shown in the field. An empty key only
                    // shows a notification.
                    if (Strings.isNullOrEmpty(currentValue)) {
                        app.showWrapNotification(msg.get("MessagesTemplateEditorPanel.enterMessageKey"));
                        return;
                    }
                    if (committedLocMsg == null) {
                        committedLocMsg = new TemplateLocMessage(initLocMsg.getKey());
                        // Blank values are skipped, so those locales get no prompt. Values with
                        // template code are rendered with each ENTITY property's code bound to its
                        // field's current value. A rendering failure is logged at debug and leaves
                        // that locale without a prompt.
                        for (Map.Entry<String, String> initLocValuesEntry : initLocMsg.getValues().entrySet()) {
                            String msgValue = initLocValuesEntry.getValue();
                            if (StringUtils.isBlank(msgValue))
                                continue;
                            if (containsCodeInset(msgValue)) {
                                Map<String, Object> binding = new HashMap<>();
                                for (TemplateProperty property : fields.keySet()) {
                                    if (property.getPropertyType() == TemplateProperty.PropertyType.ENTITY) {
                                        Field entityField = fields.get(property);
                                        binding.put(property.getCode(), entityField.getValue());
                                    }
                                }
                                try {
                                    String prompt = templateEngine.processString(msgValue, binding);
                                    committedLocMsg.getPromptValues().put(initLocValuesEntry.getKey(), prompt);
                                } catch (Exception e) {
                                    log.debug("Cannot processed prompt value for template message. Key: " +
                                            initLocValuesEntry.getKey() + "; Value: " + msgValue);
                                }
                            } else {
                                committedLocMsg.getPromptValues().put(initLocValuesEntry.getKey(), initLocValuesEntry.getValue());
                            }
                        }
                    }

                    // The editor is switched to uncommitted, buffered mode before loading the
                    // copy. The window opens only if `editMessage` reports success.
                    messageEditor.setUncommittedMode(true);
                    messageEditor.setBuffered(true);
                    if (messageEditor.editMessage(committedLocMsg)) {
                        app.showWindow(messageEditor);
                    }
                }
            });
        }

        /**
         * Because `&&` binds tighter than `||`, this is true for any `$`, or for `<%` and `%>`
         * appearing together. `<%` alone gives false.
         */
        protected boolean containsCodeInset(@Nonnull String source) {
            Preconditions.checkNotNullArgument(source, "Source is null");
            return (source.contains("$") || source.contains("<%") && source.contains("%>"));
        }

        @Nullable
        public TemplateLocMessage getCommittedLocMsg() {
            return committedLocMsg;
        }
    }
}
