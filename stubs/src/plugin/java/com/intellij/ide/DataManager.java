// Stand-in for IntelliJ's com.intellij.ide.DataManager (IDE platform, not in kotlin-compiler):
// hands out the data context of the focused component. The host has no IDE frame, project view or
// focus, so the context it hands out holds no data.
package com.intellij.ide;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.util.AsyncResult;

public class DataManager {
    private static final DataManager INSTANCE = new DataManager();

    public static DataManager getInstance() {
        return INSTANCE;
    }

    public AsyncResult<DataContext> getDataContextFromFocus() {
        return AsyncResult.done(dataId -> null);
    }
}
