/*
 * Provides a Groovy code editor for the appProperties value and validates it by evaluating the
 * text as the right-hand side of a Groovy assignment.
 */
package com.telsaria.studio.ui.deployment;

import com.telsaria.studio.backend.script.GroovyEvaluator;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.ScriptLanguage;
import com.telsaria.studio.ui.common.vaadin.CodeEditor;
import com.vaadin.data.Validator;

import org.apache.commons.lang.StringUtils;
import org.vaadin.aceeditor.AceMode;

public class AppPropertiesEditor extends CodeEditor {

    private GroovyEvaluator scriptEvaluator;

    public AppPropertiesEditor(Messages messages, GroovyEvaluator evaluator) {
        this.scriptEvaluator = evaluator;
        setCaption(messages.getMessage("CloudDeploymentPropertiesPage.appProperties"));
        setMode(AceMode.groovy);
        setWidth("100%");
        setHeight("100px");
    }

    @Override
    public void validate() {
        String value = (String) getValue();
        // Blank or empty content is accepted without evaluation.
        if (StringUtils.isBlank(value))
            return;

        // The prefix turns the text into a statement; for example, [a: 1] becomes def
        // appProperties = [a: 1], so a map literal passes and unbalanced brackets fail.
        String content = "def appProperties = " + value;
        try {
            scriptEvaluator.evaluate(content, "", ScriptLanguage.GROOVY);
        } catch (Exception ex) {
            // Every evaluation failure is turned into Vaadin's validation exception, with the
            // original message appended.
            throw new Validator.InvalidValueException("Incorrect appProperties value. " + ex.getMessage());
        }
    }
}
