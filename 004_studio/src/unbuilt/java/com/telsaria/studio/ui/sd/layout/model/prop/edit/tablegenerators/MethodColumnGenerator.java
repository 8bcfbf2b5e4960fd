/*
 * Builds a cell for a handler-method name that can navigate to that method in code. When the user
 * triggers navigation on an empty field, a name is derived from the row's "id" value and written
 * into the field. The commit callback then runs, and a MemberContext is returned asking for a
 * method with that name and the configured signature type, to be created if needed. Without an id,
 * a tray message is shown and navigation is cancelled.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators;

import com.google.common.base.CaseFormat;
import com.google.common.base.Strings;
import com.telsaria.studio.ui.NavigationListener;
import com.telsaria.studio.ui.MemberContext;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.ActionField;
import com.telsaria.studio.ui.common.NavigationAction;
import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.ui.Table;

public class MethodColumnGenerator implements Table.ColumnGenerator {

    String idNeededMsg;
    Runnable commitAction;
    String signatureFqn;
    private NavigationListener codeNavigator;

    public MethodColumnGenerator(NavigationListener codeNavigator, String idNeededMsg, Runnable commitAction, String signatureFqn) {
        this.codeNavigator = codeNavigator;
        this.idNeededMsg = idNeededMsg;
        this.commitAction = commitAction;
        this.signatureFqn = signatureFqn;
    }

    @Override
    public Object generateCell(final Table source, final Object itemId, Object columnId) {
        final ActionField field = new ActionField(codeNavigator);
        field.setAction(new NavigationAction() {
            @Override
            public MemberContext navigate(String fieldValue) {
                String methodName = fieldValue;
                if (Strings.isNullOrEmpty(methodName)) {
                    // The id is read from the row when navigation runs, so edits made after the
                    // cell was built are seen.
                    String id = (String)source.getItem(itemId).getItemProperty("id").getValue();
                    if (Strings.isNullOrEmpty(id)) {
                        App.showGlobalTrayMessage(idNeededMsg, null);
                        return null;
                    }
                    // Lower camel id to upper camel with an "on" prefix: id "okButton" becomes
                    // "onOkButton".
                    methodName = "on" + CaseFormat.LOWER_CAMEL.to(CaseFormat.UPPER_CAMEL, id);
                    field.setValue(methodName);
                }
                // Runs after the derived name is written to the field, so the commit sees the new
                // name.
                commitAction.run();
                return new MemberContext()
                        .setMethod(true)
                        .setName(methodName)
                        .addSignature(new String[]{signatureFqn})
                        .setCreate(true)
                        .setExceptions(new String[]{"source"});
            }
        });

        Item row = source.getItem(itemId);
        Property propertyDatasource = row.getItemProperty(columnId);
        // The field is bound to the cell's property, so the value typed or derived here is stored
        // in the row.
        field.setPropertyDataSource(propertyDatasource);
        return field;
    }
}
