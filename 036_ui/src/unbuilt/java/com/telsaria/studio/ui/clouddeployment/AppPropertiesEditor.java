/*
 * A Groovy-mode code editor for the app properties value. validate prefixes the text with a
 * variable assignment and asks the script store to evaluate it. Any evaluation failure becomes a
 * Vaadin InvalidValueException, which callers catch and show.
 */
package com.telsaria.studio.ui.clouddeployment;

import com.telsaria.studio.backend.script.AppPropertiesStore;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.ControllerLanguage;
import com.telsaria.studio.ui.common.vaadin.CodeEditor;
import com.vaadin.data.Validator.InvalidValueException;

import org.apache.commons.lang.StringUtils;
import org.vaadin.aceeditor.AceMode;

public class AppPropertiesEditor extends CodeEditor {

    private AppPropertiesStore scriptService;

    public AppPropertiesEditor(Messages messages, AppPropertiesStore scriptService) {
        this.scriptService = scriptService;
        setCaption(messages.getMessage("CloudDeploymentPropertiesPage.appProperties"));
        setMode(AceMode.groovy);
        setWidth("100%");
        setHeight("100px");
    }

    @Override
    public void validate() {
        String value = getValue();
        // Blank text counts as valid, so an empty editor never triggers script evaluation.
        if (StringUtils.isBlank(value))
            return;
        // Example: text ['a' : 1] becomes def appProperties = ['a' : 1], so the value must be a
        // Groovy expression that can stand on the right of an assignment.
        String appPropertiesScript = "def appProperties = " + value;
        try {
            scriptService.evaluate(appPropertiesScript, "", ControllerLanguage.GROOVY);
        } catch (Exception e) {
            throw new InvalidValueException("Incorrect appProperties value. " + e.getMessage());
        }
    }
}
