/*
 * Checks a proposed data store name for a Vaadin field. The field calls isValidValue, which runs
 * isValidName, and on false it reports the message under the DataStoreEditor.nameError key. The
 * checks read the editor's project, its actualDataStores list and its current dataStore each time
 * they run, so they follow the editor's state at validation time rather than at construction.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.DataStoreEditor;
import com.google.common.base.Strings;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.DataStore;
import com.vaadin.data.validator.AbstractStringValidator;

import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class DataStoreNameValidator extends AbstractStringValidator {
    /**
     * matches() must cover the whole string, so "Orders_2" passes while "my-store" or "a b" fails.
     */
    public final Pattern namePattern = Pattern.compile("\\w+");
    final DataStoreEditor dataStoreEditor;
    public DataStoreNameValidator(DataStoreEditor dataStoreEditor, Messages messages) {
        super(messages.getMessage("DataStoreEditor.nameError"));
        this.dataStoreEditor = dataStoreEditor;
    }

    @Override
    protected boolean isValidValue(String value) {
        return isValidName(value);
    }

    /**
     * Accepted names are non-empty and consist of \w characters only (letters, digits,
     * underscore). They must not match "_MAIN_", the project name or another store's name,
     * ignoring case.
     */
    protected boolean isValidName(String name) {
        if (Strings.isNullOrEmpty(name) || !namePattern.matcher(name).matches()) {
            return false;
        }

        if (name.equalsIgnoreCase("_MAIN_")) {
            return false;
        }

        if (name.equalsIgnoreCase(dataStoreEditor.project.getName())) {
            return false;
        }

        return isNameUnused(name);
    }

    /**
     * Compares by identity, so the store being edited may keep or recase its own name. Renaming
     * "Sales" to "SALES" passes when the only match is that same object, while any other store
     * named "sales" rejects the name.
     */
    private boolean isNameUnused(String name) {
        for (DataStore dataStore : dataStoreEditor.actualDataStores) {
            if (StringUtils.equalsIgnoreCase(name, dataStore.getName())) {
                if (dataStoreEditor.dataStore != dataStore) {
                    return false;
                }
            }
        }
        return true;
    }

}
