/*
 * Renders caption cells as localizable text fields bound to the row's column property. Each
 * field's action button opens the message editor for the current text. The editor window is shown
 * only when editMessage returns true, and edits are committed back into the same field through
 * CommitToField.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators;

import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.common.LocalizableTextField;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.Table;

public abstract class CaptionColumnGenerator implements Table.ColumnGenerator {
    protected LocMessageEditor messageEditor;
    protected App app;

    public CaptionColumnGenerator(LocMessageEditor messageEditor, App app) {
        this.messageEditor = messageEditor;
        this.app = app;
    }

    /**
     * Called on every button click rather than at construction, so it may return a different
     * screen over time.
     */
    public abstract Screen getScreen();

    @Override
    public Component generateCell(Table source, Object itemId, Object columnId) {
        // The field starts with a null action and gets its action later, because that action needs
        // a reference to the field itself.
        LocalizableTextField field = new LocalizableTextField((LocalizableTextField.Action) null);
        field.setPropertyDataSource(source.getItem(itemId).getItemProperty(columnId));
        field.addAction(new LocalizableTextField.Action() {
            @Override
            public void actionPerformed(Button.ClickEvent event, String currentValue) {
                if (messageEditor.editMessage(getScreen(), currentValue, new LocMessageEditor.CommitToField(field))) {
                    app.showWindow(messageEditor);
                }
            }
        });
        return field;
    }
}
