/*
 * Groovy code editor for an appProperties value, validated by parsing it as the right-hand side of
 * an assignment.
 */
package com.telsaria.studio.ui.pm.clouddeployment;

import com.telsaria.studio.backend.ast.AstGenerator;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.ScriptLanguage;
import com.telsaria.studio.ui.common.vaadin.CodeEditor;
import com.vaadin.data.Validator;

import org.apache.commons.lang.StringUtils;
import org.vaadin.aceeditor.AceMode;

public class AppPropertiesEditor extends CodeEditor {
    private AstGenerator groovyCompiler;

    public AppPropertiesEditor(Messages messages, AstGenerator compiler) {
        this.groovyCompiler = compiler;
        setCaption(messages.getMessage("CloudDeploymentPropertiesPage.appProperties"));
        setMode(AceMode.groovy);
        setWidth("100%");
        setHeight("100px");
    }

    @Override
    public void validate() {
        String value = getValue();
        if (StringUtils.isBlank(value)) {
            return;
        }
        // Blank input passes; otherwise e.g. "[a: 1]" becomes "def appProperties = [a: 1]", and
        // any parse exception is rethrown as InvalidValueException carrying its message.
        String classScript = "def appProperties = " + value;
        try {
            groovyCompiler.parse(classScript, "", ScriptLanguage.GROOVY);
        } catch (Exception e) {
            throw new Validator.InvalidValueException("Incorrect appProperties value. " + e.getMessage());
        }
    }

}
