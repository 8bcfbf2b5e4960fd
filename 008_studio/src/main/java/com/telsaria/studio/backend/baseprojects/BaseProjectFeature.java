/*
 * Lists the optional add-on modules that a platform version group can include in its base
 * projects.
 */
package com.telsaria.studio.backend.baseprojects;

public enum BaseProjectFeature {

    REPORTS,
    WORKFLOW,
    FTS,
    CHARTS,
    CCPAYMENTS,
    BPM
}
