/*
 * Renders a column of method-name fields that navigate to code through CodeNavigator. If the
 * navigate action runs with an empty value, a name is derived from the row's "id" property and
 * written back into the field. commitAction then runs, and the returned context asks for that
 * method with the given signature, allows creating it, and names one parameter "source".
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators;

import com.google.common.base.CaseFormat;
import com.google.common.base.Strings;
import com.telsaria.studio.common.Studio;
import com.telsaria.studio.ui.CodeNavigator;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.NavigateTextField;
import com.vaadin.ui.Table;

public class MethodColumnGenerator implements Table.ColumnGenerator {
    private CodeNavigator codeNavigator;
    private String idNeededMsg;
    private Runnable commitAction;
    private String signatureFqn;

    public MethodColumnGenerator(CodeNavigator codeNavigator, String idNeededMsg, Runnable commitAction,
                                 String signatureFqn) {
        this.codeNavigator = codeNavigator;
        this.idNeededMsg = idNeededMsg;
        this.commitAction = commitAction;
        this.signatureFqn = signatureFqn;
    }

    @Override
    public Object generateCell(Table source, Object itemId, Object columnId) {
        NavigateTextField field = new NavigateTextField(codeNavigator);
        field.setAction(new NavigateTextField.NavigateAction() {
            @Override
            public CodeNavigator.Context navigate(String currentValue) {
                String methodName = currentValue;
                if (Strings.isNullOrEmpty(methodName)) {
                    // The "id" property must hold a String, or this cast fails.
                    String id = (String) source.getItem(itemId).getItemProperty("id").getValue();
                    if (Strings.isNullOrEmpty(id)) {
                        // Without an id no name can be derived, so the user sees idNeededMsg and
                        // null is returned instead of a context.
                        App.tryShowNotification(idNeededMsg, null);
                        return null;
                    }

                    id = Studio.convertToJavaIdentifier(id);
                    // For example, if convertToJavaIdentifier returns "saveBtn", converting
                    // LOWER_CAMEL to UPPER_CAMEL gives "SaveBtn", and the name becomes
                    // "onSaveBtn".
                    methodName = "on" + CaseFormat.LOWER_CAMEL.to(CaseFormat.UPPER_CAMEL, id);
                    field.setValue(methodName);
                }

                // Runs after the derived name is set, so that name is already in the bound
                // property when the commit happens.
                commitAction.run();
                return new CodeNavigator.Context()
                        .setMethod(true)
                        .setName(methodName)
                        .addSignature(signatureFqn)
                        .setCreate(true)
                        .setParamNames(new String[]{"source"});
            }
        });
        field.setPropertyDataSource(source.getItem(itemId).getItemProperty(columnId));
        return field;
    }
}
