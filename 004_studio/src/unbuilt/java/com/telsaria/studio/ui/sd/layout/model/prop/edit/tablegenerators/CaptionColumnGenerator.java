/*
 * Abstract column generator that edits a caption cell with a LocalizableTextField bound to the
 * cell's property. Its action button opens the shared message editor for the key in the field, in
 * the context of the screen that the subclass returns from getScreen. The editor window is shown
 * only when editMessage accepts the request.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators;

import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.ActionHandler;
import com.telsaria.studio.ui.common.CaptionFieldArgs;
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

    public abstract Screen getScreen();

    @Override
    public Component generateCell(Table source, Object itemId, Object columnId) {
        // The field is built with no handler, because the handler below has to refer to the field
        // itself through CaptionFieldArgs.
        final LocalizableTextField field = new LocalizableTextField((ActionHandler) null);
        field.setPropertyDataSource(source.getItem(itemId).getItemProperty(columnId));
        field.setAction(new ActionHandler() {
            @Override
            public void actionPerformed(Button.ClickEvent event, String key) {
                if (messageEditor.editMessage(getScreen(), key, new CaptionFieldArgs(field))) {
                    app.showWindow(messageEditor);
                }
            }
        });
        return field;
    }

}
