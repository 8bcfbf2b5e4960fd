/*
 * Holds one layout analysis finding: a severity, the path of the component it concerns, a message,
 * and a flag for findings tied to dialog open type. The static factories set the severity, and the
 * pattern variants build the message with String.format before constructing. getProblemTypePrefix
 * turns the severity and the flag into a bracketed label to show ahead of the message.
 */
package com.telsaria.studio.intellij.ui.sd.designer.analyzer;

public class LayoutTip {

    private final LayoutProblemType problemType;

    private final String componentPath;

    private final String message;

    private final boolean dialogOpenType;

    /**
     * This form leaves the dialog flag false, so the prefix never gets the open-type label.
     */
    public LayoutTip(LayoutProblemType type, String componentPath, String message) {
        this(type, componentPath, message, false);
    }

    public LayoutTip(LayoutProblemType type, String componentPath, String message, boolean dialogOpenType) {
        this.problemType = type;
        this.componentPath = componentPath;
        this.message = message;
        this.dialogOpenType = dialogOpenType;
    }

    public LayoutProblemType getProblemType() {
        return problemType;
    }

    /**
     * The dialog label comes before the severity: an ERROR tip with the flag set yields
     * "[OpenType.DIALOG] [ERROR] ", and a WARN tip without it yields "[WARN] ". Each label ends in
     * a space so the message can follow directly.
     */
    public String getProblemTypePrefix() {
        String openTypePrefix = "";
        String problemTypePrefix = "[" + problemType.name() + "] ";
        if (dialogOpenType) {
            openTypePrefix = "[OpenType.DIALOG] ";
        }
        return openTypePrefix + problemTypePrefix;
    }

    public String getComponentPath() {
        return componentPath;
    }

    public String getMessage() {
        return message;
    }

    public static LayoutTip warn(String componentPath, String message) {
        return new LayoutTip(LayoutProblemType.WARN, componentPath, message);
    }

    public static LayoutTip warn(String componentPath, String messagePattern, Object... args) {
        return new LayoutTip(LayoutProblemType.WARN, componentPath, String.format(messagePattern, args));
    }

    public static LayoutTip error(String componentPath, String message) {
        return new LayoutTip(LayoutProblemType.ERROR, componentPath, message);
    }

    public static LayoutTip error(String componentPath, String messagePattern, Object... args) {
        return new LayoutTip(LayoutProblemType.ERROR, componentPath, String.format(messagePattern, args));
    }

    /**
     * This is the only factory that sets the dialog flag, and it always uses the WARN severity.
     */
    public static LayoutTip warnDialog(String componentPath, String messagePattern, Object... args) {
        return new LayoutTip(LayoutProblemType.WARN, componentPath, String.format(messagePattern, args), true);
    }

}
