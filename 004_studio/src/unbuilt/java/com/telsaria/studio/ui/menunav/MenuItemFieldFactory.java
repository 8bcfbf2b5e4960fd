/*
 * Creates the form field for each menu item property. A default field is made first and replaced
 * by a specific one for known properties; afterwards every field gets a required message, an empty
 * null text, immediate mode and full width. The id combo box lists candidate screens, checks
 * uniqueness through IdValidator and renames the caption message through IdChangeListener.
 */
package com.telsaria.studio.ui.menunav;

import com.google.common.base.Strings;
import com.telsaria.studio.common.model.OpenType;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.base.ArtifactGroup;
import com.vaadin.data.Item;
import com.vaadin.shared.ui.combobox.FilteringMode;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.AbstractTextField;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.DefaultFieldFactory;
import com.vaadin.ui.Field;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

class MenuItemFieldFactory extends DefaultFieldFactory {

    public static final String FULL_WIDTH = "100%";
    final MenuItemEditor editor;

    MenuItemFieldFactory(final MenuItemEditor outer) {
        this.editor = outer;
    }

    @Override
    public Field createField(Item item, Object propertyId, Component uiContext) {
        // The default field stays in use for any property not matched below, such as shortcut;
        // setRequired(false) affects only it, because each replacement is a new object.
        Field field = super.createField(item, propertyId, uiContext);
        field.setRequired(false);

        if ("openType".equals(propertyId)) {
            field = new ComboBox(editor.messages.getMessage("MenuScreenItemPropertiesPanel.MenuScreenItem.openType"),
                    Arrays.asList(OpenType.values()));
            field.addValueChangeListener(new OpenTypeChangeListener(this));

        } else if ("resizable".equals(propertyId)) {
            field = new ComboBox(editor.messages.getMessage("MenuScreenItemPropertiesPanel.MenuScreenItem.resizable"),
                    Arrays.asList("true", "false"));

            // Visibility is set from the current openType once here; later switches are handled by
            // the listener added to the openType combo box.
            field.setVisible(OpenType.DIALOG == item.getItemProperty("openType").getValue());

        } else if ("id".equals(propertyId)) {
            // ids holds screens of this project and baseIds screens of its base projects; each
            // list is sorted on its own and base ids are appended, so module screens b, a and base
            // screens z, c give the choices a, b, c, z.
            List<String> ids = new ArrayList<>();
            List<String> baseIds = new ArrayList<>();
            for (ArtifactGroup baseProject : editor.project2.getBaseProjects()) {
                for (Screen screen : baseProject.getScreens()) {
                    baseIds.add(screen.getId());
                }
            }

            for (Screen screen : editor.project2.getScreens()) {
                // only screens of the edited module or of the gui module are offered
                if (!editor.menuItem2.getName().equals(screen.getModule().getName())
                        && !"gui".equals(screen.getModule().getName())) {
                    continue;
                }

                ids.add(screen.getId());
            }

            // The current id is offered even when no matching screen lists it, so an existing
            // value stays selectable; it appears twice when a screen also supplies it.
            if (!Strings.isNullOrEmpty(editor.itemModel.getId()))
                ids.add(editor.itemModel.getId());

            Collections.sort(ids);
            Collections.sort(baseIds);
            ids.addAll(baseIds);

            field = new ComboBox(editor.messages.getMessage("MenuScreenItemPropertiesPanel.MenuScreenItem.id"),
                    ids);

            ((ComboBox) field).setFilteringMode(FilteringMode.CONTAINS);

            field.setRequired(true);
            ((ComboBox) field).setNullSelectionAllowed(false);
            ((ComboBox) field).setNullSelectionItemId(null);
            // The listener starts from the item's id at field creation, which is the key its first
            // caption rename moves from.
            field.addValueChangeListener(new IdChangeListener(editor, editor.itemModel.getId()));

            field.addValidator(new IdValidator(editor, editor.messages.getMessage("MenuScreenItemPropertiesPanel.MenuScreenItem.existsId")));

        } else if ("caption".equals(propertyId)) {
            field = new MessageEditField(editor, item, editor.formFactory);

        } else if ("stylename".equals(propertyId)) {
            field = (Field) editor.createStyleField();

        } else if ("insertAfter".equals(propertyId)) {
            field = (Field) editor.createInsertAfterField(editor.itemForm, item, propertyId, editor.initializing);

        } else if ("insertBefore".equals(propertyId)) {
            field = (Field) editor.createInsertBeforeField(editor.itemForm, item, propertyId, editor.initializing);
        } else if ("params".equals(propertyId)) {
            field = new EditButtonField(editor.messages.getMessage("MenuScreenItemPropertiesPanel.MenuScreenItem.params"),
                    new ParamsClickListener(this));
        } else if ("permissions".equals(propertyId)) {
            field = new EditButtonField(editor.messages.getMessage("MenuScreenItemPropertiesPanel.MenuScreenItem.permissions"),
                    new PermissionsClickListener(this));
        } else if ("icon".equals(propertyId)) {
            field = editor.createIconField();
        }

        // Applied to every field, required or not, with the property id in the text, for example
        // Field id is required.
        field.setRequiredError(String.format("Field %s is required\n", propertyId));
        if (field instanceof AbstractTextField) {
            ((AbstractTextField) field).setNullRepresentation("");
        }
        if (field instanceof AbstractComponent) {
            ((AbstractComponent) field).setImmediate(true);
        }
        field.setWidth(FULL_WIDTH);
        return field;
    }
}
