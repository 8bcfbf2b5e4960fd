/*
 * Edits a property value as text in a component that must implement TextAccessor, which the
 * constructor checks right after the subclass builds it. setProperty loads the item's value into
 * the text and resets the commit flag and the shown messages. Enter passes the current text to
 * stopEditing, which commits and notifies the base editor only when validate passes. Escape
 * restores the last committed text and cancels. validate turns the property's error strings into
 * ValidationInfo entries and queues event-thread tasks that clear stale messages and show new
 * ones.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor;

import com.telsaria.studio.intellij.ui.sd.designer.prop.SdPropertyItem;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComponentValidator;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.ui.TextAccessor;
import com.intellij.util.containers.ContainerUtil;

import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.KeyStroke;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class SdTextFieldEditor<T extends JComponent> extends BaseComponentEditor {

    /**
     * Built once by createEditorComponent during construction; the constructor throws unless it is
     * a TextAccessor, so the casts below hold.
     */
    protected T editorComponent;
    protected Project project;

    /**
     * Loaded from the property in setProperty and replaced only by a successful commitValue;
     * cancel rebuilds the text from it.
     */
    protected Object myValue;

    /**
     * Set by commitValue and cleared by setProperty, so the no-argument stopEditing does not
     * commit again after Enter has already committed.
     */
    protected boolean isCommitted;

    /**
     * Messages currently shown; validate compares the new list with it to skip redundant UI
     * updates.
     */
    private List<ValidationInfo> myInfo = new ArrayList<>();

    public SdTextFieldEditor(@NotNull SdEditingListener listener) {
        this(listener, null);
    }

    public SdTextFieldEditor(@NotNull SdEditingListener listener, @Nullable Project project) {
        super(listener);
        this.project = project;

        // Runs while this constructor is still executing, so subclass field initializers have not
        // run yet.
        editorComponent = createEditorComponent();

        if (editorComponent instanceof TextAccessor) {
            initKeyboardActions();
        } else {
            throw new IllegalStateException("Invalid editor component");
        }
    }

    protected abstract T createEditorComponent();

    protected void initKeyboardActions() {
        editorComponent.registerKeyboardAction(event -> {
            stopEditing(((TextAccessor) editorComponent).getText());
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        editorComponent.registerKeyboardAction(event -> cancel(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    }

    @Override
    @NotNull
    public JComponent getComponent() {
        return editorComponent;
    }

    @Override
    @Nullable
    public Object getValue() {
        return myValue;
    }

    @Override
    public void setProperty(@NotNull SdPropertyItem propertyItem) {
        super.setProperty(propertyItem);

        isCommitted = false;
        myInfo.clear();
        ComponentValidator.getInstance(editorComponent).ifPresent(v -> v.updateInfo(null));

        myValue = myPropertyItem.getValue();

        ((TextAccessor) editorComponent).setText(getTextValue());
    }

    protected String getTextValue() {
        return myValue == null ? null : myValue.toString();
    }

    @Override
    public void stopEditing(@Nullable Object newValue) {
        // On failed validation the base stopEditing is not called, so editing stays open with the
        // messages shown.
        if (commitValue(newValue)) {
            super.stopEditing(newValue);
        }
    }

    protected boolean commitValue(@Nullable Object newValue) {
        if (validate(newValue)) {
            myValue = newValue;
            isCommitted = true;
            return true;
        }
        return false;
    }

    @Override
    public void stopEditing() {
        if (!isCommitted) {
            commitValue(((TextAccessor) editorComponent).getText());
        }
    }

    protected void cancel() {
        ((TextAccessor) editorComponent).setText(getTextValue());
        cancelEditing();
    }

    protected boolean validate(@Nullable Object newValue) {
        List<ValidationInfo> infos = myPropertyItem.validate(newValue).stream()
                .map(errorMessage -> new ValidationInfo(errorMessage, editorComponent))
                .collect(Collectors.toList());
        // Same messages as last time means nothing to redraw, and the result is whether the list
        // is empty.
        if (myInfo.equals(infos)) {
            return infos.isEmpty();
        }

        // Old messages absent from the new list; for old [A, B] and new [B, C] only A is cleared,
        // and B and C are shown.
        List<ValidationInfo> myObsoleteInfo = ContainerUtil.filter(myInfo,
                old -> !infos.contains(old)
        );

        // clear an obsolete message
        ApplicationManager.getApplication().invokeLater(() -> {
                    // Queued before the task that shows new messages; invokeLater keeps that
                    // order, so clearing a component does not wipe a message just set on it.
                    myObsoleteInfo.stream()
                            .filter(info -> info.component != null)
                            .map(info -> ComponentValidator.getInstance(info.component))
                            .filter(validator -> validator.isPresent())
                            .forEach(validator -> validator.get().updateInfo(null));
                }
        );

        myInfo = infos;

        ApplicationManager.getApplication().invokeLater(
                () -> {
                    myInfo
                            .forEach(info -> {
                                if (info.component != null) {
                                    // Installs a validator on first use, with this editor as its
                                    // parent disposable.
                                    ComponentValidator validator = ComponentValidator.getInstance(info.component)
                                            .orElseGet(() -> new ComponentValidator(this)
                                                    .installOn(info.component));
                                    validator.updateInfo(info);
                                }
                            });
                }
        );

        return myInfo.isEmpty();
    }
}
