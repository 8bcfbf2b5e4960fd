/*
 * Creates an options datasource for the association attribute named in one row of the field group
 * editor, then writes its id into the options-datasource picker. The attribute comes from the
 * row's "property" value and is resolved against the editor's entity. The id is the picker's text
 * or, when that is blank, one derived from the attribute name. If no datasource of the root window
 * already uses that id, it adds a GroupDatasourceComponent to the window's DsContext and rebuilds
 * the picker's popup list through the editor. Failed checks show a notification and return with
 * nothing changed, except a missing DsContext, which returns silently.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit;

import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.msg.SdResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.util.StudioUtils;
import com.telsaria.studio.ui.common.vaadin.picker.AbstractPickerField;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.gui.impl.RootWindow;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.AbstractDataDatasource;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.ds.DsContext;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.ds.GroupDatasourceComponent;
import com.vaadin.data.Item;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Button;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

class CreateOptionDsAction extends AbstractPickerField.Action {

    /**
     * Row of the editor's tree table; its "property" value names the attribute.
     */
    private Item item;
    final FieldGroupFieldsEditor editor;

    public CreateOptionDsAction(FieldGroupFieldsEditor editor, Item item) {
        // The id distinguishes this button from the "selectDs" popup action that initDatasource
        // looks up.
        super("createOptionDs");
        this.editor = editor;
        this.item = item;
        setIcon(FontAwesome.PLUS);
        setDescription(SdResourceBundle.message("CreateOptionDsAction.caption"));
    }

    @Override
    protected void actionPerformed(Button.ClickEvent event, AbstractPickerField pickerField) {
        // ObjectUtils.toString turns null into an empty string, so an unset property also ends at
        // the blank check.
        final String attributeName = ObjectUtils.toString(item.getItemProperty(editor.propertyIdentifier()).getValue());
        if (StringUtils.isBlank(attributeName)) {
            CubaNotificationsManager.showNotification(SdResourceBundle.message("CreateOptionDsAction.emptyId"));
            return;
        }
        // The editor fills entity lazily when a field form is built; it stays null when no entity
        // was found.
        if (null == editor.entity) {
            CubaNotificationsManager.showNotification(SdResourceBundle.message("CreateOptionDsAction.entityNotFound"));
            return;
        }

        EntityAttribute attribute = editor.entity.getAttributeEx(attributeName);
        if (null == attribute) {
            CubaNotificationsManager.showNotification(SdResourceBundle.message("CreateOptionDsAction.attrNotFound",
                    attributeName, editor.entity.getFqn()));
            return;
        }

        // Only attributes typed by an entity get an options datasource; that entity supplies the
        // datasource's fqn and the query's entity name.
        if (!(attribute.getType() instanceof Entity)) {
            CubaNotificationsManager.showNotification(SdResourceBundle.message("CreateOptionDsAction.attrNotAssociation", attributeName));
            return;
        }

        Entity associatedEntity = (Entity) attribute.getType();
        String dsId = ObjectUtils.toString(pickerField.getValue(), null);
        // With a blank picker the id is the plural form of the attribute name from StudioUtils,
        // with "Ds" appended.
        if (StringUtils.isBlank(dsId)) {
            dsId = StudioUtils.pluralForm(attributeName, null) + "Ds";
        }

        // checkExistDs answers true when the id is still free, so false means it is taken.
        if (!checkExistDs(dsId)) {
            CubaNotificationsManager.showNotification(SdResourceBundle.message("CreateOptionDsAction.dsAlreadyExist", dsId));
            return;
        }

        RootWindow window = ModelHelper.findRootWindowNN(editor.component);
        if (null == window) {
            CubaNotificationsManager.showNotification("RootWindow not found");
            return;
        }
        DsContext dsContext = window.getDsContext();
        if (null == dsContext) {
            return;
        }
        GroupDatasourceComponent component = new GroupDatasourceComponent();
        component.setEntity(associatedEntity.getFqn());
        component.setId(dsId);
        component.setViewName("_minimal");
        // Loads every instance of the associated entity, named by its entity name, with the
        // "_minimal" view.
        component.setQuery("select e from " + associatedEntity.getName() + " e");
        dsContext.addComponent(component);
        // The component is registered before initDatasource rebuilds the popup list from the
        // window's datasources.
        pickerField.setValue(dsId);

        // true limits the rebuilt list to collection datasources, as when the options field was
        // first set up.
        editor.initDatasource(pickerField,true);

        CubaNotificationsManager.showNotification(SdResourceBundle.message("CreateOptionDsAction.dsWasCreated", dsId));
    }

    /**
     * Returns true when no datasource of the root window has this id, compared ignoring case, so
     * "ordersDs" and "OrdersDs" clash.
     */
    private boolean checkExistDs(String dsId) {
        final RootWindow rootWindow = RootWindow.getInstance(editor.component);
        List<AbstractDataDatasource> allDataDatasources = new ArrayList<>(rootWindow.getAllDataDatasources());
        for (AbstractDataDatasource ds : allDataDatasources) {
            if (dsId.equalsIgnoreCase(ds.getComponentId())) {
                return false;
            }
        }
        return true;
    }
}
