package com.telsaria.studio.ui.project;

import com.google.common.base.Strings;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.DataStore;
import com.vaadin.data.validator.AbstractStringValidator;

import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * Accepts a data store name made only of word characters that is not "_MAIN_", differs from the
 * project name, and is not used by another store in the list, all ignoring case.
 */
public class DataStoreNameValidator extends AbstractStringValidator {

    public final Pattern namePattern = Pattern.compile("\\w+");
    final DataStoreEditor editor;

    public DataStoreNameValidator(DataStoreEditor editor, Messages messages) {
        super(messages.getMessage("DataStoreEditor.nameError"));
        this.editor = editor;
    }

    protected boolean isValidName(String name) {
        return !Strings.isNullOrEmpty(name)
                && namePattern.matcher(name).matches() && !"_MAIN_".equalsIgnoreCase(name)
                && !name.equalsIgnoreCase(editor.project.getName()) && isNameUnique(name);
    }

    private boolean isNameUnique(String name) {
        for (DataStore ds : editor.dataStores) {
            // Matching ignores case, so "Orders" clashes with an existing "orders". The store
            // being edited is skipped by reference, so keeping its own name passes.
            if (StringUtils.equalsIgnoreCase(name, ds.getName()) && editor.dataStore != ds) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected boolean isValidValue(Object value) {
        return isValidName((String) value);
    }
}
