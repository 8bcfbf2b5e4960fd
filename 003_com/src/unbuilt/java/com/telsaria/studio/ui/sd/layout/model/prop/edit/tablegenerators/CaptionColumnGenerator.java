/*
 * Renders a caption cell as a LocalizableTextField bound to the cell's property, whose action
 * opens the message editor for the screen a subclass returns from getScreen(). When
 * showScreenMessage returns true, the application reloads its messages from that editor. The
 * handler reaches the field through a ChooseCallback built on it.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators;

import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.LocalizableTextField;
import com.telsaria.studio.ui.common.ChooseCallback;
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

    abstract public Screen getScreen();

    @Override
    public Component generateCell(Table table, Object o, Object o1) {
        // The field starts with a null action and gets its handler only after it exists, because
        // the handler's callback needs a reference to the field itself.
        final LocalizableTextField textField = new LocalizableTextField((LocalizableTextField.Action) null);
        textField.setPropertyDataSource(table.getItem(o).getItemProperty(o1));
        textField.setActionHandler(new LocalizableTextField.Action() {
            @Override
            public void actionPerformed(Button.ClickEvent clickEvent, String nullValOptionCaption) {
                if (messageEditor.showScreenMessage(getScreen(), nullValOptionCaption, new ChooseCallback(textField))) {
                    app.reloadMessages(messageEditor);
                }
            }
        });
        return textField;
    }
}
