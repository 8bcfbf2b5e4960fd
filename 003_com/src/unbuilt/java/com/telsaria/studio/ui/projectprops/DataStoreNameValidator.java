/*
 * Validates the store name typed in the editor's name field, reading the editor's project, store
 * list and current store, and reports any failure with one fixed message.
 */
package com.telsaria.studio.ui.projectprops;

import com.google.common.base.Strings;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.DataStore;
import com.vaadin.data.validator.AbstractStringValidator;

import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import com.telsaria.studio.ui.pm.DataStoreEditor;

public class DataStoreNameValidator extends AbstractStringValidator {

    /**
     * Requires one or more word characters, so sales_db passes and sales-db fails on the hyphen.
     */
    public final Pattern namePattern = Pattern.compile("\\w+");

    final DataStoreEditor editor;

    public DataStoreNameValidator(DataStoreEditor editor, Messages messages) {
        super(messages.getMessage("DataStoreEditor.nameError"));
        this.editor = editor;
    }

    // "_MAIN_" and the project name are reserved; names must be unique ignoring case
    protected boolean isValidName(String name) {
        return !Strings.isNullOrEmpty(name) && namePattern.matcher(name).matches()
                && !name.equalsIgnoreCase("_MAIN_") && !name.equalsIgnoreCase(editor.namespace.getName())
                && isUniqueName(name);
    }

    /**
     * Uses an identity comparison, so the edited store never clashes with itself; renaming Sales
     * to SALES passes, but SALES fails if another listed store is named sales.
     */
    private boolean isUniqueName(String name) {
        for (DataStore other : editor.dataStores) {
            if (StringUtils.equalsIgnoreCase(name, other.getName())
                    && editor.dataStore != other)
                return false;
        }
        return true;
    }


    @Override
    protected boolean isValidValue(String o) {
        return isValidName(o);
    }
}
