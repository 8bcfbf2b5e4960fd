/*
 * Abstract table column generator that renders each cell as an IconField bound to that cell's item
 * property. An action is attached to the field's inner component. When the action runs, it passes
 * the field's current text and the subclass's getScreen() result to
 * messageEditor.createMessageAttr and writes the returned attribute back into the field.
 * Subclasses supply only getScreen.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators;

import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.AttributeClickHandler;
import com.telsaria.studio.ui.common.AttributeCreator;
import com.telsaria.studio.ui.common.IconField;
import com.vaadin.ui.Component;
import com.vaadin.ui.Table;

public abstract class CaptionColumnGenerator implements Table.ColumnGenerator {

    protected AttributeCreator messageEditor;
    protected App app;

    public CaptionColumnGenerator(AttributeCreator messageEditor, App app) {
        this.messageEditor = messageEditor;
        this.app = app;
    }

    /**
     * Called each time the action runs, not when the cell is built, so the result reflects the
     * screen at that moment.
     */
    public abstract Screen getScreen();

    @Override
    public Component generateCell(final Table source, Object itemId, Object columnId) {
        // Create the component.
        final IconField iconField = new IconField((AttributeClickHandler) null);

        // Set the property data source.
        iconField.setPropertyDataSource(source.getItem(itemId).getItemProperty(columnId));
        // The decorator receives the field's inner component and attaches an ActionExtension to
        // it.
        iconField.a(new FieldDecorator<ProxyComponent>() {
            @Override
            public void decorate(ProxyComponent component) {
                ActionExtension extension = new ActionExtension();
                extension.setAction(new Action() {
                    @Override
                    public void execute() {
                        String caption = iconField.getFieldValue();
                        final Screen screen = getScreen();
                        String attrValue = messageEditor.createMessageAttr(caption, screen);
                        // Writing through setFieldValue updates the bound cell property with the
                        // generated attribute value.
                        iconField.setFieldValue(attrValue);
                    }
                });
                extension.decorate(component);
            }
        });

        return iconField;
    }
}
