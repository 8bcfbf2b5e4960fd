/*
 * Optional platform add-ons that a supported version's feature set can include.
 */
package com.telsaria.studio.backend.project;

enum PlatformFeature {
    REPORTS, WORKFLOW, FTS, CHARTS, CCPAYMENTS, BPM
}
