/*
 * Three constants naming the kinds of license the code distinguishes.
 */
package com.telsaria.studio.backend.licensing;

public enum LicenseType {

    COMMERCIAL,
    TRIAL,
    FREE

}
