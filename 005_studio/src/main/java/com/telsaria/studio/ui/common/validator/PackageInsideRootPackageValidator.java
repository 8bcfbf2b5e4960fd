package com.telsaria.studio.ui.common.validator;

import com.vaadin.data.Validator;

public class PackageInsideRootPackageValidator implements Validator {
    private String rootPackage;

    /**
     * Constructs a validator for checking that the package is the root package or lies inside it
     */
    public PackageInsideRootPackageValidator(String rootPackage) {
        this.rootPackage = rootPackage;
    }

    @Override
    public void validate(Object value) throws InvalidValueException {
        if (!isValid(value))
            throw new InvalidValueException("Package should be inside root package: " + rootPackage);
    }

    private boolean isValid(Object value) {
        // The added dot keeps "com.foobar" from passing for root "com.foo". Null fails, and a
        // non-String value that differs from the root throws ClassCastException.
        return value != null && (value.equals(this.rootPackage) || ((String) value).startsWith(this.rootPackage + "."));
    }
}
