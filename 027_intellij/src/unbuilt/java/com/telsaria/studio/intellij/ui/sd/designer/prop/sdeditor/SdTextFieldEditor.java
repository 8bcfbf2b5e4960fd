/*
 * Base class for property editors backed by a text component. It holds the value being edited,
 * whether it has been committed, and the validation messages last shown. Enter commits the current
 * text, Escape restores the text and cancels, and every commit passes through the property item's
 * validation. Messages appear on the component through ComponentValidator, with updates queued on
 * the application's event thread.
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
import java.util.Optional;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.KeyStroke;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class SdTextFieldEditor<T extends JComponent> extends BaseComponentEditor {

    protected T editorComponent;

    protected Project project;

    protected Object myValue;

    protected boolean isCommitted;

    private List<ValidationInfo> myInfo = new ArrayList<>();


    public SdTextFieldEditor(@NotNull SdEditingListener listener) {
        this(listener, null);
    }

    /**
     * The project is assigned before createEditorComponent runs because subclasses build their
     * component from it. A component that is not a TextAccessor is rejected, since every text read
     * and write below casts to it.
     */
    public SdTextFieldEditor(@NotNull SdEditingListener listener, @Nullable Project project) {
        super(listener);
        this.project = project;
        editorComponent = createEditorComponent();
        if (!(editorComponent instanceof TextAccessor)) {
            throw new IllegalStateException("Invalid editor component");
        }
        initKeyboardActions();
    }

    protected abstract T createEditorComponent();

    /**
     * Both keys fire while focus is anywhere inside the component, such as the inner text field of
     * a composite picker.
     */
    protected void initKeyboardActions() {
        editorComponent.registerKeyboardAction(
                __ -> stopEditing(((TextAccessor) editorComponent).getText()),
                KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
                JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        editorComponent.registerKeyboardAction(
                __ -> cancel(),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    }

    @NotNull
    @Override
    public JComponent getComponent() {
        return this.editorComponent;
    }

    @Nullable
    @Override
    public Object getValue() {
        return myValue;
    }

    @Override
    public void setProperty(@NotNull SdPropertyItem propertyItem) {
        super.setProperty(propertyItem);
        // Loading a new property resets the commit flag and removes any message shown for the
        // previous property before the new value is displayed.
        isCommitted = false;
        myInfo.clear();
        ComponentValidator.getInstance(editorComponent).ifPresent(cv -> cv.updateInfo(null));
        myValue = myPropertyItem.getValue();
        ((TextAccessor) editorComponent).setText(getTextValue());
    }

    protected String getTextValue() {
        return myValue == null ? null : myValue.toString();
    }

    @Override
    public void stopEditing(@Nullable Object newValue) {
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
        // Commits the current text only if Enter has not already done so; a failed validation is
        // ignored here.
        if (!isCommitted) {
            commitValue(((TextAccessor) editorComponent).getText());
        }
    }

    protected void cancel() {
        ((TextAccessor) editorComponent).setText(getTextValue());
        cancelEditing();
    }

    protected boolean validate(@Nullable Object value) {
        List<ValidationInfo> curInfo = myPropertyItem.validate(value).stream()
                .map(message -> new ValidationInfo(message, editorComponent))
                .collect(Collectors.toList());

        // An unchanged set of messages needs no UI update, and the value is valid only when that
        // set is empty. For example, a repeated identical error returns false without touching the
        // validators again.
        if (myInfo.equals(curInfo)) {
            return curInfo.isEmpty();
        }

        // clear validation messages that are no longer reported
        List<ValidationInfo> invalidList = ContainerUtil.filter(myInfo, v -> !curInfo.contains(v));
        ApplicationManager.getApplication().invokeLater(() ->
                invalidList.stream()
                        .filter(info -> info.component != null)
                        .map(info -> ComponentValidator.getInstance(info.component))
                        .filter(Optional::isPresent)
                        .forEach(valid -> valid.get().updateInfo(null)));
        myInfo = curInfo;
        // Installs a validator on components that lack one and then shows each message. This
        // runnable reads the field when it runs, not when it is queued.
        ApplicationManager.getApplication().invokeLater(() ->
                myInfo.forEach(info -> {
                    if (info.component != null) {
                        ComponentValidator.getInstance(info.component)
                                .orElseGet(() -> new ComponentValidator(this).installOn(info.component))
                                .updateInfo(info);
                    }
                }));
        return myInfo.isEmpty();
    }
}
