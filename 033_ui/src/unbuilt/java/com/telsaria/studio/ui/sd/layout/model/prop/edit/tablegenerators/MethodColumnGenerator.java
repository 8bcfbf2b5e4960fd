/*
 * Table column generator that renders each cell as an ActionField bound to that cell's property,
 * using codeNavigator. When navigating with an empty value, it derives a handler name from the
 * row's "id" property and writes it into the field. It then runs commitAction and returns a
 * NavigationResult carrying the method name and signatureFqn. If both the value and the id are
 * empty, it shows idNeededMsg and returns null without committing.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators;

import com.telsaria.studio.ui.NavigationResult;
import com.telsaria.studio.ui.ValueBinding;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.ActionField;
import com.telsaria.studio.ui.common.Navigator;
import com.google.common.base.CaseFormat;
import com.google.common.base.Strings;
import com.vaadin.ui.Table;

public class MethodColumnGenerator implements Table.ColumnGenerator {

    private ValueBinding codeNavigator;
    /**
     * Text shown when the row has no id to derive a method name from.
     */
    String idNeededMsg;
    /**
     * Runs before each successful navigation, after any generated name has been written to the
     * field.
     */
    Runnable commitAction;
    String signatureFqn;

    public MethodColumnGenerator(ValueBinding codeNavigator, String idNeededMsg, Runnable commitAction, String signatureFqn) {
        this.codeNavigator = codeNavigator;
        this.idNeededMsg = idNeededMsg;
        this.commitAction = commitAction;
        this.signatureFqn = signatureFqn;
    }

    @Override
    public Object generateCell(final Table source, final Object itemId, Object columnId) {
        final ActionField actionField = new ActionField(codeNavigator);

        actionField.setAction(new Navigator() {
            @Override
            public NavigationResult navigate(String value) {
                String methodName = value;
                // A name typed in the field is used as-is. Only an empty value triggers
                // generation.
                if (Strings.isNullOrEmpty(methodName)) {
                    String id = (String) source.getItem(itemId).getItemProperty("id").getValue();
                    if (Strings.isNullOrEmpty(id)) {
                        App.b(idNeededMsg, null);
                        return null;
                    }
                    // LOWER_CAMEL to UPPER_CAMEL capitalises the first letter, so id "saveBtn"
                    // gives "onSaveBtn".
                    methodName = "on" + CaseFormat.LOWER_CAMEL.to(CaseFormat.UPPER_CAMEL, id);
                    // Setting the value here updates the bound property, so commitAction sees the
                    // generated name.
                    actionField.setValue(methodName);

                }
                commitAction.run();
                return new NavigationResult()
                        .a(true)
                        .a(methodName)
                        .a(new String[]{signatureFqn})
                        .c(true)
                        .b(new String[]{"source"});
            }
        });
        // Binding happens at cell creation, before any navigation can run.
        actionField.setPropertyDataSource(source.getItem(itemId).getItemProperty(columnId));

        return actionField;
    }
}
