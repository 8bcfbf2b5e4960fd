/*
 * Lists the kinds of form widget FieldGenerator can emit, each tied to the template path it passes
 * to TemplateEngine.render.
 */
package com.telsaria.studio.backend.polymer.template;

enum WidgetType {
    TEXT("polymer/formFields/textField.html"),

    NUMBER("polymer/formFields/numberField.html"),

    FP_NUMBER("polymer/formFields/fpNumberField.html"),

    BOOLEAN("polymer/formFields/booleanField.html"),

    ENUM("polymer/formFields/enumField.html"),

    LOOKUP("polymer/formFields/lookupField.html"),

    DATE("polymer/formFields/dateField.html"),

    TIME("polymer/formFields/timeField.html"),

    DATE_TIME("polymer/formFields/dateTimeField.html");

    /**
     * Set once per constant; FieldGenerator maps Long and Integer to NUMBER, Double and BigDecimal
     * to FP_NUMBER, and UUID to TEXT.
     */
    private String templatePath;

    WidgetType(String templatePath) {
        this.templatePath = templatePath;
    }

    public String getTemplatePath() {
        return templatePath;
    }
}
