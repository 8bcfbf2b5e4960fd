/*
 * Accepts a package name equal to the given root package or nested under it.
 */
package com.telsaria.studio.ui.common.validator;

import com.vaadin.data.Validator;

public class PackageInsideRootPackageValidator implements Validator {

    private String rootPackage;

    public PackageInsideRootPackageValidator(String rootPackage) {
        this.rootPackage = rootPackage;
    }

    @Override
    public void validate(Object value) {
        if (!isValid(value)) {
            throw new InvalidValueException("Package should be inside root package: " + rootPackage);
        }
    }

    //proposed package should be inside root package:
    //rootPackage.*
    private boolean isValid(Object value) {
        // Null fails. The dot in the prefix makes root "com.example" accept "com.example.model"
        // but reject "com.examplex". The cast expects String values.
        return value != null
                && (value.equals(rootPackage)
                || ((String) value).startsWith(rootPackage + "."));
    }
}
