/*
 * Renders a cell as a MethodField whose navigate action opens, and asks to create, a handler
 * method in code. When the cell is empty, a name is derived from the row's id property and written
 * into the field before navigating. commitAction runs before the NavigationContext is built, and
 * that context names the method, its signature type and the exceptions value.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators;

import com.google.common.base.CaseFormat;
import com.google.common.base.Strings;
import com.telsaria.studio.common.AppDirectories;
import com.telsaria.studio.ui.NavigationListener;
import com.telsaria.studio.ui.NavigationContext;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.MethodField;
import com.telsaria.studio.ui.common.NavigateAction;
import com.vaadin.ui.Table;

public class MethodColumnGenerator implements Table.ColumnGenerator {
    private NavigationListener codeNavigator;
    String idNeededMsg;
    /**
     * Run on every navigation that gets a method name, before the context is returned.
     */
    Runnable commitAction;
    String signatureFqn;

    public MethodColumnGenerator(NavigationListener codeNavigator, String idNeededMsg, Runnable commitAction, String signatureFqn) {
        this.codeNavigator = codeNavigator;
        this.idNeededMsg = idNeededMsg;
        this.commitAction = commitAction;
        this.signatureFqn = signatureFqn;
    }

    @Override
    public Object generateCell(final Table source, final Object itemId, final Object columnId) {
        final MethodField methodField = new MethodField(codeNavigator);
        methodField.setAction(new NavigateAction() {
            @Override
            public NavigationContext navigate(String value) {
                if (Strings.isNullOrEmpty(value)) {
                    // The id property is cast to String; a row without an id shows idNeededMsg,
                    // and returning null cancels the navigation.
                    String id = (String) source.getItem(itemId).getItemProperty("id").getValue();
                    if (Strings.isNullOrEmpty(id)) {
                        App.showNotification(idNeededMsg, null);
                        return null;
                    }

                    // Example: for an id that toLowerCamel turns into okButton, the upper-camel
                    // form is OkButton and the name becomes onOkButton.
                    id = AppDirectories.toLowerCamel(id);
                    id = "on" + CaseFormat.LOWER_CAMEL.to(CaseFormat.UPPER_CAMEL, id);
                    // Writing the derived name back fills the empty cell, so the next navigation
                    // uses it directly.
                    methodField.setValue(id);
                    value = id;
                }
                commitAction.run();

                return new NavigationContext()
                        .setMethod(true)
                        .setName(value)
                        .addSignature(new String[]{signatureFqn})
                        .setCreate(true)
                        .setExceptions(new String[]{"source"});
            }
        });

        methodField.setPropertyDataSource(source.getItem(itemId).getItemProperty(columnId));
        return methodField;
    }
}
