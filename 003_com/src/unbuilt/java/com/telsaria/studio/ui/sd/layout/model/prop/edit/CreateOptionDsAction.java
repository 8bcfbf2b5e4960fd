/*
 * Creates a collection datasource for the association attribute named by the current row's key,
 * adds it to the screen, and selects it in the picker. The checks run in order: the name must not
 * be blank, the entity must be known, the attribute must exist, its type must be an entity, and no
 * datasource may already use the chosen name. Each failed check shows a message and stops the
 * action.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit;

import com.telsaria.studio.common.NameUtils;
import com.telsaria.studio.common.model.Datasource;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.ui.common.vaadin.picker.AbstractPickerField;
import com.vaadin.data.Item;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Button;

import java.util.List;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

class CreateOptionDsAction extends AbstractPickerField.Action {

    final FieldGroupFieldsEditor editor;

    /**
     * The table row whose key names the attribute; it is read when the action runs, not when it is
     * built.
     */
    private Item item;

    public CreateOptionDsAction(FieldGroupFieldsEditor editor, Item item) {
        super("createOptionDs");
        this.editor = editor;
        this.item = item;
        setIcon(FontAwesome.PLUS);
        setDescription(editor.msg.getMessage("CreateOptionDsAction.caption"));
    }

    @Override
    protected void actionPerformed(Button.ClickEvent e, AbstractPickerField pickerField) {
        // The key is read from the id column in plain mode and from the property column in
        // property mode, as chosen by propertyIdentifier.
        String id = ObjectUtils.toString(item.getItemProperty(editor.propertyIdentifier()).getValue());
        if (StringUtils.isBlank(id)) {
            editor.app.showNotification(editor.msg.getMessage("CreateOptionDsAction.emptyId"));
            return;
        }
        if (editor.entity == null) {
            editor.app.showNotification(editor.msg.getMessage("CreateOptionDsAction.entityNotFound"));
            return;
        }

        EntityAttribute attribute = editor.entity.findAttribute(id);
        if (attribute == null) {
            editor.app.showNotification(editor.msg.formatMessage("CreateOptionDsAction.attrNotFound", id, editor.entity.getFqn()));
            return;
        }

        if (!(attribute.getType() instanceof Entity)) {
            editor.app.showNotification(editor.msg.formatMessage("CreateOptionDsAction.attrNotAssociation", id));
            return;
        }

        Entity referencedEntity = (Entity) attribute.getType();

        // A name already typed into the picker is kept. If the picker is blank, the attribute name
        // is turned into an identifier and the suffix Ds is appended.
        String dsName = ObjectUtils.toString(pickerField.getValue(), null);
        if (StringUtils.isBlank(dsName)) {
            dsName = NameUtils.toIdentifier(id, null) + "Ds";
        }

        // checkExistDs returns true when the name is free, so a false result means a clash.
        if (!checkExistDs(dsName)) {
            editor.app.showNotification(editor.msg.formatMessage("CreateOptionDsAction.dsAlreadyExist", dsName));
            return;
        }

         // create optionDs
        Datasource ds = new Datasource("collectionDatasource");
        ds.setEntity(referencedEntity);
        ds.setEntityClassName(referencedEntity.getFqn());
        ds.setId(dsName);
        ds.setViewName("_minimal");
        ds.setQuery("select e from " + referencedEntity.getName() + " e");

        List<Datasource> datasources = ((List<Datasource>) editor.screen.getDatasources());
        datasources.add(ds);

        // The new name is put into the picker before initDatasource rebuilds the popup list from
        // the screen's collection datasources.
        pickerField.setValue(dsName);
        editor.initDatasource(pickerField, true);

        editor.app.showNotification(editor.msg.formatMessage("CreateOptionDsAction.dsWasCreated", dsName));
    }

    /**
     * Compares the name, ignoring case, against every datasource of the screen. It returns false
     * on the first match, so MyDs and myds clash.
     */
    private boolean checkExistDs(String dsName) {
        for (Datasource ds : editor.screen.getAllDatasources()) {
            if (dsName.equalsIgnoreCase(ds.getId())) {
                return false;
            }
        }
        return true;
    }
}
