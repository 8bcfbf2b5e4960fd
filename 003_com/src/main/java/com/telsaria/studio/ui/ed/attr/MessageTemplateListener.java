package com.telsaria.studio.ui.ed.attr;

import com.telsaria.studio.ui.common.LocMessageEditor;
import com.vaadin.ui.Field;

import java.util.Objects;

class MessageTemplateListener implements LocMessageEditor.CommitListener {
    private Field target;
    private String firstName;
    private String secondName;
    final BeanValidationLayout layout;

    /**
     * firstName is the message pack and secondName is the entity package, in the order the layout
     * passes them.
     */
    public MessageTemplateListener(final BeanValidationLayout layout, final Field targetField, final String firstName, final String secondName) {
        this.layout = layout;
        this.target = targetField;
        this.firstName = firstName;
        this.secondName = secondName;
    }

    @Override
    public void afterCommit(final String key) {
        final StringBuilder builder = new StringBuilder(key);
        // add the message pack after "msg://" when it differs from the entity package
        if (!Objects.equals(this.firstName, this.secondName)) {
            builder.insert("msg://".length(), "/");
            builder.insert("msg://".length(), this.firstName);
        }
        builder.insert(0, "{");
        builder.append("}");
        this.target.setValue(builder.toString());
    }
}
