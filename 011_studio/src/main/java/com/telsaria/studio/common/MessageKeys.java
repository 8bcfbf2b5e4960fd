/*
 * Gives each common caption one shared string constant, so code that builds buttons, dialogs and
 * titles names its key through a constant instead of a bare literal. The class holds nothing else
 * and cannot be instantiated or subclassed.
 */
package com.telsaria.studio.common;

/**
 * Keys of the common captions (buttons, confirmations, titles) that callers hand to
 * {@link Messages#getMessage(String)}. Like {@link Messages.Common}, each key is the lower-cased
 * constant name, so DONT_SAVE reads key "dont_save"; a key missing from the loaded message files is
 * shown as it is.
 */
public final class MessageKeys {

    /**
     * Each value is a compile-time constant that Java inlines into calling classes, so changing a
     * key string here reaches a caller only after that caller is recompiled.
     */
    public static final String ADD = "add";
    public static final String ADD_CAPTION = "add_caption";
    public static final String APPLY = "apply";
    public static final String CANCEL = "cancel";
    /**
     * CANCEL and CANCEL_BUTTON are separate keys, so each can carry its own wording; the same
     * holds for OK and OK_BUTTON and for CREATE and CREATE_BUTTON.
     */
    public static final String CANCEL_BUTTON = "cancel_button";
    public static final String CAPTION = "caption";
    public static final String CHANGES_SAVED = "changes_saved";
    public static final String CLOSE = "close";
    public static final String CLOSE_WITHOUT_SAVING = "close_without_saving";
    public static final String CONFIGURE_DB = "configure_db";
    public static final String CONFIRM = "confirm";
    public static final String CONTINUE = "continue";
    public static final String COPY = "copy";
    public static final String CREATE = "create";
    public static final String CREATE_BUTTON = "create_button";
    public static final String DELETE = "delete";
    public static final String DETAILS = "details";
    public static final String DISCARD = "discard";
    public static final String DONT_SAVE = "dont_save";
    public static final String EDIT = "edit";
    public static final String ERROR = "error";
    public static final String GENERATE_DB = "generate_db";
    public static final String IDE = "ide";
    public static final String NEW = "new";
    public static final String NO = "no";
    public static final String OK = "ok";
    public static final String OK_BUTTON = "ok_button";
    public static final String OPEN_IN_IDE = "open_in_ide";
    public static final String OPEN_SETTINGS = "open_settings";
    public static final String PROCEED = "proceed";
    public static final String REMOVE = "remove";
    public static final String SAVE = "save";
    public static final String SAVED = "saved";
    public static final String SAVE_AND_CLOSE = "save_and_close";
    public static final String SETTINGS = "settings";
    public static final String SKIP = "skip";
    public static final String SOURCE = "source";
    public static final String TOMCAT_RUNNING_TITLE = "tomcat_running_title";
    public static final String VALIDATION_ERROR = "validation_error";
    public static final String WARNING = "warning";
    public static final String WARNING_CAPTION = "warning_caption";
    public static final String YES = "yes";

    /**
     * Private, so no instance can be created from outside; callers only read the static fields.
     */
    private MessageKeys() {
    }
}
