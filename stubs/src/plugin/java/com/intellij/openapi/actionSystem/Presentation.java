// Stand-in for IntelliJ's com.intellij.openapi.actionSystem.Presentation (IDE platform, not in
// kotlin-compiler): an action's text, description, icon and enabled/visible state, as its callers set
// and read them; the host's toolbars and menus show it.
package com.intellij.openapi.actionSystem;

import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Presentation implements Cloneable {
    private String text;
    private String description;
    private Icon icon;
    private Icon disabledIcon;
    private boolean enabled = true;
    private boolean visible = true;
    private Map<Object, Object> clientProperties = new HashMap<>();

    public Presentation() {
    }

    public Presentation(@Nullable String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setText(@Nullable String text) {
        this.text = text;
    }

    /**
     * The flag is ignored and the text kept as given, mnemonic marks included, whereas the
     * platform strips such marks and records the mnemonic.
     */
    public void setText(@Nullable String text, boolean mayContainMnemonic) {
        this.text = text;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(@Nullable String description) {
        this.description = description;
    }

    public Icon getIcon() {
        return icon;
    }

    public void setIcon(@Nullable Icon icon) {
        this.icon = icon;
    }

    public Icon getDisabledIcon() {
        return disabledIcon;
    }

    public void setDisabledIcon(@Nullable Icon disabledIcon) {
        this.disabledIcon = disabledIcon;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isEnabledAndVisible() {
        return enabled && visible;
    }

    public void setEnabledAndVisible(boolean enabledAndVisible) {
        enabled = enabledAndVisible;
        visible = enabledAndVisible;
    }

    @Nullable
    public Object getClientProperty(@NotNull Object key) {
        return clientProperties.get(key);
    }

    public void putClientProperty(@NotNull Object key, @Nullable Object value) {
        clientProperties.put(key, value);
    }

    public void copyFrom(@NotNull Presentation other) {
        text = other.text;
        description = other.description;
        icon = other.icon;
        disabledIcon = other.disabledIcon;
        enabled = other.enabled;
        visible = other.visible;
    }

    @Override
    public Presentation clone() {
        try {
            Presentation copy = (Presentation) super.clone();
            copy.clientProperties = new HashMap<>(clientProperties);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
