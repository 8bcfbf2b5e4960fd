/*
 * Callback that takes the split group, artifact and version and reports acceptance.
 */
package com.telsaria.studio.ui.projectprops;

public interface GavSubmitHandler {
    boolean commit(String group, String artifact, String version);
}
