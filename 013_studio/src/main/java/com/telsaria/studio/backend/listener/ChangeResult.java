/*
 * Enum of the three outcomes that addImplementsInterface reports back to applyListener.
 */
package com.telsaria.studio.backend.listener;

enum ChangeResult {
        GENERIC,
        NEW,
        UNCHANGED
    }
