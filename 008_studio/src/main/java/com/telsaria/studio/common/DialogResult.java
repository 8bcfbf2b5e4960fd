/*
 * Lists dialog outcomes. LocalizationManager turns each constant into a message key by lowercasing
 * its name, so DONT_SAVE looks up dont_save.
 */
package com.telsaria.studio.common;

public enum DialogResult {
    OK,
    CANCEL,
    YES,
    NO,
    NEW,
    OPEN,
    EDIT,
    COPY,
    REMOVE,
    APPLY,
    DISCARD,
    ADD,
    DELETE,
    SAVE,
    DONT_SAVE,
    CREATE,
    IDE,
    DONE,
    WARNING,
    CONTINUE,
    VALIDATION_ERROR
}
