/*
 * Fixed set of action names; LocalizationManager.getMessage looks each up by its lowercased name,
 * for example DONT_SAVE as dont_save.
 */
package com.telsaria.studio.common;

public enum CommonAction {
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

    IDE,

    DONE,

    WARNING,

    CONTINUE
}
