/*
 * Six add-on module constants; their declaration order fixes each ordinal value.
 */
package com.telsaria.studio.backend.project;

public enum AddonModule {

    REPORTS,
    WORKFLOW,
    FTS,
    CHARTS,
    CCPAYMENTS,
    BPM
}
