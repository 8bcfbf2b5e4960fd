/*
 * Immutable validation result holding a level, a location text, a detail text and a flag marking
 * it for the dialog.
 */
package com.telsaria.studio.ui.sd.validation;

public class ValidationMessage {
    private final Severity level;
    private final String message;
    private final String details;
    private final boolean openInDialog;

    public ValidationMessage(Severity level, String message, String details) {
        this(level, message, details, false);
    }

    public ValidationMessage(Severity level, String message, String details, boolean openInDialog) {
        this.level = level;
        this.message = message;
        this.details = details;
        this.openInDialog = openInDialog;
    }

    public Severity getLevel() {
        return level;
    }

    /**
     * Gives '[WARN] ' for a plain warning and '[OpenType.DIALOG] [WARN] ' when flagged; a null
     * level throws NullPointerException here.
     */
    public String getLabel() {
        String label = "[" + level.name() + "] ";
        if (openInDialog) {
            label = "[OpenType.DIALOG] " + label;
        }
        return label;
    }

    public String getMessage() {
        return message;
    }

    public String getDetails() {
        return details;
    }

    /**
     * With only two arguments Java picks this fixed-arity overload, so the title is kept verbatim
     * and a lone % needs no escaping.
     */
    public static ValidationMessage warn(String containerId, String title) {
        return new ValidationMessage(Severity.WARN, containerId, title);
    }

    /**
     * The title is a format string here, so a literal percent sign must be written %%, as the
     * checkers do.
     */
    public static ValidationMessage warn(String containerId, String title, Object... detailsParams) {
        return new ValidationMessage(Severity.WARN, containerId, String.format(title, detailsParams));
    }

    public static ValidationMessage error(String containerId, String title) {
        return new ValidationMessage(Severity.ERROR, containerId, title);
    }

    public static ValidationMessage error(String containerId, String title, Object... detailsParams) {
        return new ValidationMessage(Severity.ERROR, containerId, String.format(title, detailsParams));
    }

    /**
     * Always WARN with the dialog flag set; there is no dialog form of error.
     */
    public static ValidationMessage dialogWarn(String containerId, String title, Object... detailsParams) {
        return new ValidationMessage(Severity.WARN, containerId, String.format(title, detailsParams), true);
    }
}
