/*
 * Enumerates fixed permission tokens as Model values, each carrying its hyphenated string form,
 * and every constant reports itself as a default value.
 */
package com.telsaria.studio.ui.util;

public enum  Allow implements Model {
    AUTOPLAY("autoplay"),
    CAMERA("camera"),
    DOCUMENT_DOMAIN("document-domain"),
    ENCRYPTED_MEDIA("encrypted-media"),
    FULLSCREEN("fullscreen"),
    GEOLOCATION("geolocation"),
    MICROPHONE("microphone"),
    MIDI("midi"),
    PAYMENT("payment"),
    VR("vr");

    private final String value;

    Allow(String value) {
        this.value = value;
    }

    @Override
    public String getValue() {
        return value;
    }

    /**
     * Returning true means StringModelHelper.updateAndGetRemovedValues keeps these constants in
     * its map even when they are reported as removed.
     */
    @Override
    public boolean isDefaultValue() {
        return true;
    }
}
