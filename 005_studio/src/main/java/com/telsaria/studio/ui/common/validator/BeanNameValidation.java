/*
 * Accepts only namespace_ followed by word characters, e.g. with namespace app, app_main passes
 * but app_ and app-main fail.
 */
package com.telsaria.studio.ui.common.validator;

import com.vaadin.data.validator.RegexpValidator;

/**
 * Bean name validation
 */
public class BeanNameValidation extends RegexpValidator {
    public BeanNameValidation(String namespace) {
        super(namespace + "_(\\w)+", "Bean name must begin with " + namespace + "_");
    }
}
