/*
 * Code editor field for a Groovy value describing app properties, checked by parsing it as the
 * right-hand side of a Groovy assignment.
 */
package com.telsaria.studio.ui.pm.clouddeployment;

import com.telsaria.studio.backend.ast.AstGenerator;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.SourceType;
import com.telsaria.studio.ui.common.vaadin.CodeEditor;
import com.vaadin.data.Validator;

import org.apache.commons.lang.StringUtils;
import org.vaadin.aceeditor.AceMode;

public class AppPropertiesLayout extends CodeEditor {

    private AstGenerator astGenerator;

    public AppPropertiesLayout(Messages msg, AstGenerator astGenerator) {
        this.astGenerator = astGenerator;
        setCaption(msg.get("CloudDeploymentPropertiesPage.appProperties"));
        setMode(AceMode.groovy);
        setWidth("100%");
        setHeight("100px");
    }

    @Override
    public void validate() throws Validator.InvalidValueException {
        String value = getValue();
        // A blank value passes, so the setting is optional.
        if(StringUtils.isBlank(value))
            return;

        // The prefix turns a bare expression into a full statement: "[a: 1]" becomes "def
        // appProperties = [a: 1]"; the parsed tree is discarded, so only syntax is checked.
        String contents = "def appProperties = " + value;
        try {
            astGenerator.getRootNode(contents, "", SourceType.GROOVY);
        } catch (Exception e) {
            // Any parse failure, checked or unchecked, becomes a validation error carrying the
            // parser's message.
            throw new Validator.InvalidValueException("Incorrect appProperties value. " + e.getMessage());
        }
    }
}
