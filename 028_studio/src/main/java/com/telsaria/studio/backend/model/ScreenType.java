/*
 * Maps descriptor XML namespace URIs to screen schema kinds. findByXmlns checks each constant's
 * namespace list in declaration order and returns the first kind that contains the exact URI, or
 * null, while isNew groups the two non-legacy kinds.
 */
package com.telsaria.studio.backend.model;

import java.util.Arrays;

import javax.annotation.Nullable;

/**
 * Type / schema version of gui descriptor
 *
 */
public enum ScreenType {
    /**
     * Only this constant carries two namespace URIs, so either of them resolves to it.
     */
    OLD_SCREEN("http://www.telsaria.com/schema/cuba/gui/window.xsd", "http://schemas.telsaria.com/cuba/window.xsd"),
    NEW_SCREEN("http://schemas.telsaria.com/cuba/screen/window.xsd"),
    FRAGMENT("http://schemas.telsaria.com/cuba/screen/fragment.xsd");

    private String[] xmlns;

    ScreenType(String... xmlns) {
        this.xmlns = xmlns;
    }

    public String[] getXmlns() {
        return xmlns;
    }

    @Nullable
    public static ScreenType findByXmlns(String xmlns) {
        return Arrays.stream(ScreenType.values())
                .filter(screenType -> Arrays.asList(screenType.getXmlns()).contains(xmlns))
                .findFirst()
                .orElse(null);
    }

    public boolean isNew() {
        return this == NEW_SCREEN || this == FRAGMENT;
    }
}
