/*
 * Builds the property editor for one screen menu item, choosing fields by base platform version.
 * The constructor gathers the property ids, and the table asks the inner field factory to build a
 * field for each of them. The id or screen field gets a listener that moves the item's caption
 * message when that value changes, and a validator that rejects identifiers already used in the
 * menu tree. The activating flag is true only while the table first builds its fields. commit,
 * validate and focus pass through to the table or one of its fields.
 */
package com.telsaria.studio.ui.md;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.LocMessageLoader;
import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.StudioUtils;
import com.telsaria.studio.common.model.LocMessage;
import com.telsaria.studio.common.model.MenuScreenItem;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.common.LocalizableTextField;
import com.telsaria.studio.ui.common.validator.ext.AbstractStringValidatorExt;
import com.telsaria.studio.ui.menunav.OpenTypeChangeListener;
import com.telsaria.studio.ui.ed.attr.PropertiesTable;
import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.data.util.BeanItem;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.combobox.FilteringMode;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.AbstractTextField;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.DefaultFieldFactory;
import com.vaadin.ui.Field;
import com.vaadin.ui.TextField;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class MenuScreenItemPropertiesPanel extends AbstractMenuItemLayout implements ItemPropertiesPanel {

    private App app;
    private Project project;
    private Module module;

    private LocMessageEditor messageEditor;
    private LocMessageLoader messageLoader;

    /**
     * The bean under edit; the BeanItem and the parameter and permission editors all work on this
     * same instance.
     */
    private MenuScreenItem item;
    /**
     * Identifiers already present in the menu tree, checked by ExistingAttributeIdValidator.
     */
    private Set<String> treeElements;
    private EventEngine eventEngine;
    /**
     * When true, an id or screen change does not post MenuItemIdChangeEvent.
     */
    private boolean createNewItem;

    public PropertiesTable props;

    /**
     * True only while the constructor runs setItemDataSource, so the insert-before and
     * insert-after factories can tell the first build from later ones.
     */
    private boolean activating;

    public MenuScreenItemPropertiesPanel(App app, Project project,  Module module, Messages msg, LocMessageEditor messageEditor,
                                         LocMessageLoader messageLoader, MenuScreenItem item, List<String> itemIds, boolean insertableInBase,
                                         Set<String> treeElements, EventEngine eventEngine, boolean createNewItem, MenuDesignPage menuDesignPage) {
        super(msg, itemIds, menuDesignPage, item, app, module);
        this.app = app;
        this.project = project;
        this.module = module;
        this.messageEditor = messageEditor;
        this.messageLoader = messageLoader;
        this.item = item;
        this.treeElements = treeElements;
        this.eventEngine = eventEngine;
        this.createNewItem = createNewItem;

        // The flag must be set before setItemDataSource, because that call is what runs the
        // factory for every property.
        activating = true;

        FormFieldFactory formFieldFactory = new FormFieldFactory();
        props = new PropertiesTable(formFieldFactory);

        props.getLayout().setWidth(100f, Sizeable.Unit.PERCENTAGE);
        props.setImmediate(true);
        props.setValidationVisible(false);
        props.setValidationVisibleOnCommit(false);

        BeanItem<MenuScreenItem> menuItem = new BeanItem<>(item);

        List<String> propertyIds = new ArrayList<>();

        // The property list depends on the platform version: "screen" comes first only on 6.5+,
        // "stylename" needs 6.2+, and "description" and "icon" need 6.3+. "params" and
        // "permissions" are always added last.
        if (BaseProjectVersions.platform_6_5_plus(project.getBaseProjectsGroup())) {
            propertyIds.add("screen");
        }
        propertyIds.addAll(Arrays.asList("id", "caption", "openType", "resizable", "shortcut"));
        // The insert-before and insert-after properties appear only when the caller says the item
        // can be inserted into a base menu.
        if (insertableInBase) {
            propertyIds.add("insertBefore");
            propertyIds.add("insertAfter");
        }
        if (BaseProjectVersions.platform_6_2_plus(project.getBaseProjectsGroup())) {
            propertyIds.add("stylename");
        }

        if (BaseProjectVersions.platform_6_3_plus(project.getBaseProjectsGroup())) {
            propertyIds.add("description");
            propertyIds.add("icon");
        }

        propertyIds.add("params");
        propertyIds.add("permissions");

        props.setItemDataSource(menuItem, propertyIds);

        addComponent(props);

        activating = false;
    }

    class FormFieldFactory extends DefaultFieldFactory {

        public static final String FIELD_WIDTH = "100%";

        @Override
        public Field createField(com.vaadin.data.Item fieldItem, Object propertyId, Component uiContext) {
            // The default field is built first, so properties with no branch below keep it, and
            // the description branch reuses its caption.
            Field f = super.createField(fieldItem, propertyId, uiContext);
            // Nothing is required by default. Only the screen or id combo box below sets required
            // to true.
            f.setRequired(false);


            // The version is checked on each call, because the id and screen branches depend on
            // it.
            boolean platform_6_5_plus = BaseProjectVersions.platform_6_5_plus(project.getBaseProjectsGroup());
            if ("openType".equals(propertyId)) {
                f = new ComboBox(msg.get("MenuScreenItemPropertiesPanel.MenuScreenItem.openType"),
                        Arrays.asList(MenuScreenItem.OpenType.values()));

                ((ComboBox) f).addValueChangeListener(new OpenTypeChangeListener(MenuScreenItemPropertiesPanel.this));

            } else if ("resizable".equals(propertyId)) {
                List<String> options = Arrays.asList("true", "false");
                f = new ComboBox(msg.get("MenuScreenItemPropertiesPanel.MenuScreenItem.resizable"), options);

                // Visibility is set from the openType value at the moment the field is built, so
                // the field shows only for DIALOG items.
                f.setVisible(MenuScreenItem.OpenType.DIALOG == fieldItem.getItemProperty("openType").getValue());
            } else if (platform_6_5_plus && ("id".equals(propertyId))) {
                f = new TextField();
                ((TextField) f).setNullRepresentation("");
                f.setCaption(msg.get("MenuScreenItemPropertiesPanel.MenuScreenItem.id"));
                f.addValidator(new ExistingAttributeIdValidator(msg.get("MenuScreenItemPropertiesPanel.MenuScreenItem.existsId")));
                f.addValueChangeListener(new MenuScreenIdChangeListener(item.getId()));
            } else if (platform_6_5_plus && ("screen".equals(propertyId)) || ("id".equals(propertyId))) {

                List<String> availableScreens = new ArrayList<>();

                List<String> baseScreens = new ArrayList<>();
                for (BaseProject baseProject : project.allBaseProjects()) {
                    for (Screen screen : baseProject.getScreens()) {
                        baseScreens.add(screen.getId());
                    }
                }

                // Only project screens from the item's own module or from the module named "gui"
                // are offered, ahead of every base project screen.
                for (Screen screen : project.getScreens()) {
                    if (module.getName().equals(screen.getModule().getName()) ||
                            "gui".equals(screen.getModule().getName())) {
                        availableScreens.add(screen.getId());
                    }
                }

                // The current value is added even when it is not in the filtered list, so the
                // combo box can still display it.
                String itemIdentifier = platform_6_5_plus ? item.getScreen() : item.getId();

                if (!(Strings.isNullOrEmpty(itemIdentifier))) {
                    availableScreens.add(itemIdentifier);
                }

                // Each group is sorted on its own, so project screens come first in order, then
                // base screens in order. For example, project {b, a} and base {z, c} give a, b, c,
                // z.
                Collections.sort(availableScreens);
                Collections.sort(baseScreens);

                availableScreens.addAll(baseScreens);

                String caption = platform_6_5_plus ? "MenuScreenItemPropertiesPanel.MenuScreenItem.screen" :
                        "MenuScreenItemPropertiesPanel.MenuScreenItem.id";


                f = new ComboBox(msg.get(caption), availableScreens);
                ((ComboBox) f).setFilteringMode(FilteringMode.CONTAINS);
                f.setRequired(true);
                ((ComboBox) f).setNullSelectionAllowed(false);
                ((ComboBox) f).setNullSelectionItemId(null);

                // The listener starts with the value held when the field was built, so the first
                // change moves the right message key.
                f.addValueChangeListener(new MenuScreenIdChangeListener(itemIdentifier));

                // Only the older id combo box is checked for duplicates here. On 6.5+ the check
                // sits on the free-text id field instead.
                if (!(platform_6_5_plus)) {
                    f.addValidator(new ExistingAttributeIdValidator(msg.get("MenuScreenItemPropertiesPanel.MenuScreenItem.existsId")));
                }

            } else if ("caption".equals(propertyId)) {
                f = new CaptionField(fieldItem, messageEditor);
            } else if ("stylename".equals(propertyId)) {
                f = createStyleNameField();
            } else if ("insertAfter".equals(propertyId)) {
                f = createInsertAfterField(props, fieldItem, propertyId, activating);
            } else if ("insertBefore".equals(propertyId)) {
                f = createInsertBeforeField(props, fieldItem, propertyId, activating);
            } else if ("params".equals(propertyId)) {
                f = new ButtonField(msg.get("MenuScreenItemPropertiesPanel.MenuScreenItem.params"), new Button.ClickListener() {
                    @Override
                    public void buttonClick(Button.ClickEvent event) {
                        // A fresh editor bean is fetched on each click and given the item's own
                        // params, then shown as a window.
                        ParamEditor paramEditor = app.getBean(ParamEditor.class);
                        paramEditor.editParams(item.getParams());
                        app.addWindow(paramEditor);
                        paramEditor.focus();
                    }
                });
            } else if ("permissions".equals(propertyId)) {
                f = new ButtonField(msg.get("MenuScreenItemPropertiesPanel.MenuScreenItem.permissions"), new Button.ClickListener() {
                    @Override
                    public void buttonClick(Button.ClickEvent event) {
                        PermissionEditor permissionEditor = app.getBean(PermissionEditor.class);
                        permissionEditor.editPermissions(item.getPermissions());
                        app.addWindow(permissionEditor);
                        permissionEditor.focus();
                    }
                });
            } else if ("icon".equals(propertyId)) {
                f = createIconField();
            } else if (platform_6_5_plus && "description".equals(propertyId)) {
                LocalizableTextField locField = new LocalizableTextField(f.getCaption());
                // The window is shown only when editMainMessage returns true. The CommitToField
                // callback writes the edited result back into this field.
                locField.addAction((event, currentValue) -> {
                    LocMessageEditor messageEditor = app.getBean(LocMessageEditor.class);
                    if (messageEditor.editMainMessage(module, Strings.nullToEmpty(currentValue),
                            new LocMessageEditor.CommitToField(locField))) {
                        app.showWindow(messageEditor);
                    }
                });
                f = locField;
            }

            // The message names the raw property id, for example "Field screen is required"
            // followed by a newline.
            f.setRequiredError(String.format("Field %s is required\n", propertyId));
            // These settings apply to every field, custom ones included, after the branch that
            // built it.
            if (f instanceof AbstractTextField) {
                ((AbstractTextField) f).setNullRepresentation("");
            }

            if (f instanceof AbstractComponent) {
                ((AbstractComponent) f).setImmediate(true);
            }
            f.setWidth(FIELD_WIDTH);

            return f;
        }
    }

    @Override
    public void commit() {
        props.commit();
    }

    @Override
    public void validate() {
        props.validate();
    }

    private class MenuScreenIdChangeListener implements Property.ValueChangeListener {

        /**
         * The key value seen last. The message key moved on each change is built from it.
         */
        private String prevId;
        private static final String KEY_PREFIX = "menu-config.";

        public MenuScreenIdChangeListener(String menuId) {
            this.prevId = menuId;
        }

        @Override
        public void valueChange(Property.ValueChangeEvent event) {
            // In read-only mode the method returns before prevId is updated, so the next change
            // still compares against the older value.
            if (app.isReadOnlyMode()) {
                return;
            }
            String value = (String) event.getProperty().getValue();
            if (Objects.equals(prevId, value)) {
                return;
            }

            String mainMsgPack = messageLoader.getMainMessagePack(module);
            // Without a main message pack there is nowhere to move the caption, and prevId is left
            // as it was.
            if (StringUtils.isBlank(mainMsgPack)) {
                return;
            }

            // The old caption is moved only when the new key has no "default" value. If it already
            // has one, both keys stay as they are. Example: "orders" → "customers" copies
            // "menu-config.orders" to "menu-config.customers", then removes "menu-config.orders".
            // On 6.5+ the caption is keyed by the screen only while the id is blank, so a screen
            // change leaves the messages alone when the item has an id.
            Field idField = props.getField("id");
            // keyedById holds only for a change from some field other than id, while the id field
            // holds non-blank text. An event from the id field itself never counts as keyed by id.
            boolean keyedById = idField != null && event.getProperty() != idField
                    && StringUtils.isNotBlank((String) idField.getValue());
            LocMessage msg = messageLoader.loadMessage(module, mainMsgPack, KEY_PREFIX + value);
            if (!keyedById && msg.getValues().get("default") == null) {
                // A null new value skips the copy but still removes the old key, so the caption
                // message is dropped.
                if (value != null) {
                    messageLoader.copyMessage(module, mainMsgPack, KEY_PREFIX + prevId, KEY_PREFIX + value, StudioUtils.makeScreenNaturalCaption(value, project));
                }
                messageLoader.removeMessage(module, mainMsgPack, KEY_PREFIX + prevId);
            }

            // prevId is updated even when no message moved, so the next change starts from this
            // value.
            prevId = value;

            if (!createNewItem) {
                eventEngine.post(new MenuItemIdChangeEvent());
            }
        }
    }

    private class ExistingAttributeIdValidator extends AbstractStringValidatorExt {

        public ExistingAttributeIdValidator(String errorMessage) {
            super(errorMessage);
        }

        /**
         * A value fails only if it matches a tree element other than the item's own identifier.
         * For example, with tree {orders, customers} and own identifier orders, "orders" passes
         * and "customers" fails.
         */
        @Override
        protected boolean isValidNotEmptyValue(String value) {
            for (String currItem : treeElements) {
                if (currItem.equals(value) && !currItem.equals(item.getItemIdentifier())) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Focuses the screen field on 6.5+ and the id field below that. If the table has no such
     * field, it falls back to the layout's own focus.
     */
    @Override
    public void focus() {
        Field screenIdField = props.getField("id");

        if (BaseProjectVersions.platform_6_5_plus(module.getProject().getBaseProjectsGroup())) {
            screenIdField = props.getField("screen");
        }

        if (screenIdField != null) {
            screenIdField.focus();
        } else {
            super.focus();
        }
    }
}
