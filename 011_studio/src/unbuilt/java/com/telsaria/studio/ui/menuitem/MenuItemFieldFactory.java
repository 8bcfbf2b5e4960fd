/*
 * Creates the form fields for a screen menu item on a MenuScreenItemPropertiesPanel, reading that
 * panel's project, module, messages and item. Each property id picks a dedicated field, and
 * properties without a branch keep the default field from DefaultFieldFactory. Whether the project
 * group supports a screen attribute decides how id and screen are edited. With support, id is free
 * text and screen is a combo of screen ids; without it, id itself is the combo. Listeners created
 * here reach back into the panel and its form, for instance to toggle the resizable field when the
 * open type changes.
 */
package com.telsaria.studio.ui.menuitem;

import com.telsaria.studio.ui.md.MenuScreenItemPropertiesPanel;
import com.google.common.base.Strings;
import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.common.model.OpenType;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.backend.project.ProjectGroups;
import com.telsaria.studio.ui.common.LocalizableTextField;
import com.telsaria.studio.ui.common.LocalizedFieldSaveListener;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.vaadin.data.Item;
import com.vaadin.shared.ui.combobox.FilteringMode;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.AbstractTextField;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.DefaultFieldFactory;
import com.vaadin.ui.Field;
import com.vaadin.ui.TextField;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

class MenuItemFieldFactory extends DefaultFieldFactory {

    public static final String FULL_WIDTH = "100%";

    final MenuScreenItemPropertiesPanel panel;

    MenuItemFieldFactory(MenuScreenItemPropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public Field createField(Item item, final Object propertyId, Component uiContext) {
        Field field = super.createField(item, propertyId, uiContext);

        // Default fields come back optional; only the screen-id combo below turns the required
        // flag on again.
        field.setRequired(false);

        boolean withScreen = ProjectGroups.supportsScreenAttribute(panel.baseProject.getBaseProjectsGroup());

        if ("openType".equals(propertyId)) {
            field = new ComboBox(panel.messages.get("MenuScreenItemPropertiesPanel.MenuScreenItem.openType"), Arrays.asList(OpenType.values()));
            // Changing the open type shows or hides the resizable field.
            field.addValueChangeListener(new ResizableVisibilityListener(this));

        } else if ("resizable".equals(propertyId)) {
            // Resizable is offered as the strings "true" and "false", not as a boolean.
            List<String> data = Arrays.asList("true", "false");
            field = new ComboBox(panel.messages.get("MenuScreenItemPropertiesPanel.MenuScreenItem.resizable"), data);

            // Initial visibility follows the item's current open type, and only DIALOG shows the
            // field.
            field.setVisible(OpenType.DIALOG == item.getItemProperty("openType").getValue());

        } else if (withScreen && "id".equals(propertyId)) {
            // This branch is tested before the combo branch, which also matches "id". With screen
            // support, the id is therefore a free text field checked for clashes with existing
            // ids.
            field = new TextField();
            ((TextField) field).setNullRepresentation("");

            field.setCaption(panel.messages.get("MenuScreenItemPropertiesPanel.MenuScreenItem.id"));
            field.addValidator(new ExistingIdValidator(panel, panel.messages.get("MenuScreenItemPropertiesPanel.MenuScreenItem.existsId")));
            // The listener receives the id the item had when the field was built.
            field.addValueChangeListener(new ItemIdListener(panel, panel.menuScreenItem.getId()));

        } else if ((withScreen && "screen".equals(propertyId)) || "id".equals(propertyId)) {
            // Reached for "screen" when screens are supported and for "id" when they are not.
            List<String> ids = new ArrayList<>();

            List<String> baseIds = new ArrayList<>();

            // get all base projects ids
            for (BaseProject baseProject : panel.baseProject.getBaseProjects()) {
                for (Screen screen : baseProject.getScreens()) {
                    baseIds.add(screen.getId());
                }
            }

            // get all editing project ids
            for (Screen screen : panel.baseProject.getScreens()) {
                // Screens of the edited project are taken only from the panel's module or from the
                // module named "gui".
                if (panel.module.getName().equals(screen.getModule().getName())
                        || "gui".equals(screen.getModule().getName())) {
                    ids.add(screen.getId());
                }
            }

            // The current value is added even when it appears in neither list, so an existing
            // value stays selectable; without screen support the item's id plays this role.
            String screenId = withScreen ? panel.menuScreenItem.getScreen() : panel.menuScreenItem.getId();
            if (!Strings.isNullOrEmpty(screenId)) {
                ids.add(screenId);
            }

            // Each list is sorted separately and base-project ids are appended afterwards, so the
            // project's own screens come first; duplicates are kept. Example: own ["b","a"] and
            // base ["d","c"] give ["a","b","c","d"].
            Collections.sort(ids);
            Collections.sort(baseIds);

            ids.addAll(baseIds);

            field = new ComboBox(panel.messages.get(withScreen ? "MenuScreenItemPropertiesPanel.MenuScreenItem.screen"
                            : "MenuScreenItemPropertiesPanel.MenuScreenItem.id"),
                    ids);
            ((ComboBox) field).setFilteringMode(FilteringMode.CONTAINS);

            // The combo is required and refuses a null selection; typed text is matched anywhere
            // in an id.
            field.setRequired(true);
            ((ComboBox) field).setNullSelectionAllowed(false);
            ((ComboBox) field).setNullSelectionItemId(null);

            // The listener receives the screen or id value the item had when the field was built.
            field.addValueChangeListener(new ItemIdListener(panel, screenId));

            // With screen support, the clash check sits on the id text field instead.
            if (!withScreen) {
                field.addValidator(new ExistingIdValidator(panel, panel.messages.get("MenuScreenItemPropertiesPanel.MenuScreenItem.existsId")));
            }

        } else if ("caption".equals(propertyId)) {
            field = new CaptionField(panel, item, panel.uiContext);

        } else if ("stylename".equals(propertyId)) {
            field = (Field) panel.createStylenameField();

        } else if ("insertAfter".equals(propertyId)) {
            // The initializing flag tells the panel whether the form is still being built.
            field = (Field) panel.createInsertAfterField(panel.form, item, propertyId, panel.initializing);

        } else if ("insertBefore".equals(propertyId)) {
            field = (Field) panel.createInsertBeforeField(panel.form, item, propertyId, panel.initializing);

        } else if ("params".equals(propertyId)) {
            field = new TabularEditorField(panel.messages.get("MenuScreenItemPropertiesPanel.MenuScreenItem.params"),
                    new ParamsEditorOpener(this));

        } else if ("permissions".equals(propertyId)) {
            field = new TabularEditorField(panel.messages.get("MenuScreenItemPropertiesPanel.MenuScreenItem.permissions"),
                    new PermissionsEditorOpener(this));

        } else if ("icon".equals(propertyId)) {
            field = panel.createIconField();

        } else if (withScreen && "description".equals(propertyId)) {
            // With screen support, description becomes a localizable text field that keeps the
            // default field's caption.
            final LocalizableTextField descriptionField = new LocalizableTextField(field.getCaption());
            descriptionField.setEditListener((source, text) -> {
                LocMessageEditor editor = panel.app3.getBean(LocMessageEditor.class);
                // The message editor window opens only when editMessageWithListener returns true;
                // the save listener writes the result back into the field.
                if (editor.editMessageWithListener(panel.module, text, new LocalizedFieldSaveListener(descriptionField))) {
                    panel.app3.showWindow(editor);
                }
            });

            field = descriptionField;
        }

        // Applied to every field. Example: property "screen" gives "Field screen is required"
        // followed by a newline.
        field.setRequiredError(String.format("Field %s is required\n", propertyId));

        // Null values show as empty text.
        if (field instanceof AbstractTextField) {
            ((AbstractTextField) field).setNullRepresentation("");
        }

        // Immediate mode sends each change to the server at once, so value listeners such as the
        // open-type one run while the user edits.
        if (field instanceof AbstractComponent) {
            ((AbstractComponent) field).setImmediate(true);
        }

        field.setWidth(FULL_WIDTH);

        return field;
    }

}
