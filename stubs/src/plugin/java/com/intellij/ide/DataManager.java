// Stand-in for IntelliJ's com.intellij.ide.DataManager (IDE platform, not in kotlin-compiler):
// hands out the data context of a component: the answers of the DataProviders registered on it and
// its parents (registerDataProvider), innermost first. The focused component's context is that of
// the keyboard focus owner; without one (the host has no IDE frame) the context holds no data.
package com.intellij.ide;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DataProvider;
import com.intellij.openapi.util.AsyncResult;

import java.awt.Component;
import java.awt.KeyboardFocusManager;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DataManager {
    private static final DataManager INSTANCE = new DataManager();
    private static final String PROVIDER_KEY = "DataManager.dataProvider";

    public static DataManager getInstance() {
        return INSTANCE;
    }

    public static void registerDataProvider(@NotNull JComponent component, @NotNull DataProvider provider) {
        component.putClientProperty(PROVIDER_KEY, provider);
    }

    @Nullable
    public static DataProvider getDataProvider(@NotNull JComponent component) {
        return (DataProvider) component.getClientProperty(PROVIDER_KEY);
    }

    @NotNull
    public DataContext getDataContext(@Nullable Component component) {
        return dataId -> {
            for (Component c = component; c != null; c = c.getParent()) {
                if (c instanceof DataProvider) {
                    Object data = ((DataProvider) c).getData(dataId);
                    if (data != null) {
                        return data;
                    }
                }
                if (c instanceof JComponent) {
                    DataProvider provider = getDataProvider((JComponent) c);
                    Object data = provider == null ? null : provider.getData(dataId);
                    if (data != null) {
                        return data;
                    }
                }
            }
            return null;
        };
    }

    @NotNull
    public DataContext getDataContext() {
        return getDataContext(KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner());
    }

    public AsyncResult<DataContext> getDataContextFromFocus() {
        return AsyncResult.done(getDataContext());
    }

    public AsyncResult<DataContext> getDataContextFromFocusAsync() {
        return getDataContextFromFocus();
    }
}
