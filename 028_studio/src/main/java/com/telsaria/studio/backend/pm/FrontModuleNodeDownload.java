package com.telsaria.studio.backend.pm;

/**
 * Outcome of the Node.js prompt shown before creating a front module.
 */
enum FrontModuleNodeDownload {
    YES, // Will be downloaded during front module creation
    NO,  // Assume node is available in PATH (or CUBA platform < 7.1)
    CANCEL //The whole operation was cancelled
}
