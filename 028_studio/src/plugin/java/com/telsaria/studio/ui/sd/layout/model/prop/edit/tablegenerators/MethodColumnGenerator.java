/*
 * Renders a table cell as a NavigateTextField bound to the cell's property, whose action opens or
 * creates a handler method in code. If the field is empty, a method name is derived from the row's
 * "id" property and written back into the field before commitAction runs and the navigation
 * context is returned. Without an id, a notification with idNeededMsg is shown and returning null
 * cancels the navigation.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators;

import com.google.common.base.CaseFormat;
import com.google.common.base.Strings;
import com.telsaria.studio.backend.Studio;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.ui.common.NavigateTextField;
import com.telsaria.studio.ui.util.CodeNavigator;
import com.vaadin.ui.Table;

public class MethodColumnGenerator implements Table.ColumnGenerator {

    private CodeNavigator codeNavigator;
    String idNeededMsg;
    Runnable commitAction;
    String signatureFqn;

    /**
     * Creates new method column generator.
     *
     * @param codeNavigator Code navigator.
     * @param idNeededMsg   Message for case when id not defined.
     * @param commitAction  Runnable commitAction.
     */
    public MethodColumnGenerator(CodeNavigator codeNavigator, String idNeededMsg, Runnable commitAction, String signatureFqn) {
        this.codeNavigator = codeNavigator;
        this.idNeededMsg = idNeededMsg;
        this.commitAction = commitAction;
        this.signatureFqn = signatureFqn;
    }

    @Override
    public Object generateCell(final Table source, Object itemId, Object columnId) {
        NavigateTextField handler = new NavigateTextField(codeNavigator);
        final NavigateTextField field = handler;
        handler.setAction(new NavigateTextField.NavigateAction() {
            @Override
            public CodeNavigator.Context navigate(String fieldValue) {
                //on create
                String processingInstructionName = fieldValue;
                if (Strings.isNullOrEmpty(processingInstructionName)) {
                    String id = (String) source.getItem(itemId).getItemProperty("id").getValue();
                    if (Strings.isNullOrEmpty(id)) {
                        //if id not defined... Display warning message...
                        CubaNotificationsManager.showNotification(idNeededMsg, "");
                        return null;
                    }
                    // The id, after Studio.convertToJavaIdentifier, gets its first letter
                    // upper-cased and an "on" prefix, so an identifier "saveBtn" yields
                    // "onSaveBtn".
                    processingInstructionName = Studio.convertToJavaIdentifier(id);
                    processingInstructionName = "on" + CaseFormat.LOWER_CAMEL.to(CaseFormat.UPPER_CAMEL, processingInstructionName);
                    field.setValue(processingInstructionName);
                }
                // commitAction runs after any generated name is in the field; the returned context
                // asks for creation of a method with that name, the signatureFqn signature type
                // and one parameter named "source".
                commitAction.run();
                return new CodeNavigator.Context()
                        .setMethod(true)
                        .setName(processingInstructionName)
                        .addSignature(signatureFqn)
                        .setCreate(true)
                        .setParamNames(new String[] {"source"});
            }
        });
        field.setPropertyDataSource(source.getItem(itemId).getItemProperty(columnId));
        return field;
    }
}
