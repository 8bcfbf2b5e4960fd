/*
 * Callback handed a data store right after an editor has committed it.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.common.model.DataStore;

public interface DataStoreCommitListener {
    void afterCommit(DataStore dataStore);
}
