/*
 * Holds one set of studio options as plain typed fields behind getters and setters, with no logic,
 * validation or storage of its own. A new instance starts with every boolean false and every
 * reference null: the Integer, the Strings and the AccessModifier. Each setter stores its argument
 * as given. Several options share names with keys that SettingsHelper reads from a Project, but
 * the defaults differ: a missing key there reads as true for most flags, while the matching field
 * here starts false.
 */
package com.telsaria.studio.backend.settings;

import com.telsaria.studio.common.model.AccessModifier;

import javax.annotation.Nullable;

/**
 * Being final, it cannot be subclassed, and the implicit no-argument constructor is the only way
 * to create one.
 */
public final class StudioSettings {
    private boolean askBeforeClosing;
    private boolean showInfoOutdatedScheme;
    private boolean askToSetInstanceName;
    private boolean makePluralForm;
    private boolean displayAttributesOnSeparateLine;
    /**
     * Boxed so that null can mean no value was chosen. SettingsHelper.getMaxLengthOfString
     * likewise returns an Integer: a parsed value, the caller's default, or 120 on a parse error.
     */
    private Integer maxLengthOfString;
    private String doNotDeleteColumnsStartedWith;
    /**
     * Kept as text rather than a number, matching the "50" string default in SettingsHelper.
     * Nothing here checks that it parses as an integer.
     */
    private String columnLengthOfEnums;
    /**
     * Null until setAccessModifier is called, and nothing substitutes a default.
     */
    private AccessModifier accessModifier;
    private boolean rememberLocalChanges;
    private boolean scriptNameMinuteFormat;
    private boolean repeatEntityPackageForScreen;
    private String defaultPackageForScreen;
    private boolean separateEntityPackageWithUnderscore;
    private boolean showPortInUse;
    private boolean generateSeparatelyDropScripts;
    private boolean useNvarcharForMssql;
    /**
     * The explicit false matches the default a boolean field gets anyway, so it changes nothing at
     * construction.
     */
    private boolean askExecuteRemoveScripts = false;

    public boolean isAskExecuteRemoveScripts() {
        return askExecuteRemoveScripts;
    }

    public void setAskExecuteRemoveScripts(boolean askExecuteRemoveScripts) {
        this.askExecuteRemoveScripts = askExecuteRemoveScripts;
    }

    public boolean isShowInfoOutdatedScheme() {
        return showInfoOutdatedScheme;
    }

    public void setShowInfoOutdatedScheme(boolean showInfoOutdatedScheme) {
        this.showInfoOutdatedScheme = showInfoOutdatedScheme;
    }

    public boolean isAskToSetInstanceName() {
        return askToSetInstanceName;
    }

    public void setAskToSetInstanceName(boolean askToSetInstanceName) {
        this.askToSetInstanceName = askToSetInstanceName;
    }

    public boolean isAskBeforeClosing() {
        return askBeforeClosing;
    }

    public boolean isDisplayAttributesOnSeparateLine() {
        return displayAttributesOnSeparateLine;
    }

    /**
     * Returns null when no value was set or when setMaxLengthOfString was given null, so callers
     * must handle that case before unboxing.
     */
    @Nullable
    public Integer getMaxLengthOfString() {
        return maxLengthOfString;
    }

    public void setAskBeforeClosing(boolean askBeforeClosing) {
        this.askBeforeClosing = askBeforeClosing;
    }

    public void setDisplayAttributesOnSeparateLine(boolean displayAttributesOnSeparateLine) {
        this.displayAttributesOnSeparateLine = displayAttributesOnSeparateLine;
    }

    public void setMaxLengthOfString(Integer maxLengthOfString) {
        this.maxLengthOfString = maxLengthOfString;
    }

    public String getDoNotDeleteColumnsStartedWith() {
        return doNotDeleteColumnsStartedWith;
    }

    /**
     * Accepts null or an empty string without checks. How this text is interpreted is left to
     * whatever code reads it.
     */
    public void setDoNotDeleteColumnsStartedWith(String doNotDeleteColumnsStartedWith) {
        this.doNotDeleteColumnsStartedWith = doNotDeleteColumnsStartedWith;
    }

    public boolean isMakePluralForm() {
        return makePluralForm;
    }

    public void setMakePluralForm(boolean makePluralForm) {
        this.makePluralForm = makePluralForm;
    }

    public String getColumnLengthOfEnums() {
        return columnLengthOfEnums;
    }

    /**
     * Stores the string unchanged, so an empty or non-numeric value is kept as it is.
     */
    public void setColumnLengthOfEnums(String columnLengthOfEnums) {
        this.columnLengthOfEnums = columnLengthOfEnums;
    }

    public AccessModifier getAccessModifier() {
        return accessModifier;
    }

    public void setAccessModifier(AccessModifier accessModifier) {
        this.accessModifier = accessModifier;
    }

    public boolean isRememberLocalChanges() {
        return rememberLocalChanges;
    }

    public void setRememberLocalChanges(boolean rememberLocalChanges) {
        this.rememberLocalChanges = rememberLocalChanges;
    }

    public boolean isScriptNameMinuteFormat() {
        return scriptNameMinuteFormat;
    }

    public void setScriptNameMinuteFormat(boolean scriptNameMinuteFormat) {
        this.scriptNameMinuteFormat = scriptNameMinuteFormat;
    }

    public boolean isRepeatEntityPackageForScreen() {
        return repeatEntityPackageForScreen;
    }

    public void setRepeatEntityPackageForScreen(boolean repeatEntityPackageForScreen) {
        this.repeatEntityPackageForScreen = repeatEntityPackageForScreen;
    }

    public String getDefaultPackageForScreen() {
        return defaultPackageForScreen;
    }

    public void setDefaultPackageForScreen(String defaultPackageForScreen) {
        this.defaultPackageForScreen = defaultPackageForScreen;
    }

    public boolean isSeparateEntityPackageWithUnderscore() {
        return separateEntityPackageWithUnderscore;
    }

    public void setSeparateEntityPackageWithUnderscore(boolean separateEntityPackageWithUnderscore) {
        this.separateEntityPackageWithUnderscore = separateEntityPackageWithUnderscore;
    }

    public boolean isShowPortInUse() {
        return showPortInUse;
    }

    public void setShowPortInUse(boolean showPortInUse) {
        this.showPortInUse = showPortInUse;
    }

    public boolean isGenerateSeparatelyDropScripts() {
        return generateSeparatelyDropScripts;
    }

    public void setGenerateSeparatelyDropScripts(boolean generateSeparatelyDropScripts) {
        this.generateSeparatelyDropScripts = generateSeparatelyDropScripts;
    }

    public boolean isUseNvarcharForMssql() {
        return useNvarcharForMssql;
    }

    public void setUseNvarcharForMssql(boolean useNvarcharForMssql) {
        this.useNvarcharForMssql = useNvarcharForMssql;
    }
}
