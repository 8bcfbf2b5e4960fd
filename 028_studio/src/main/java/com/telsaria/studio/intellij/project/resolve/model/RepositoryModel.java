/*
 * A serializable repository address with the user and password used to reach it.
 */
package com.telsaria.studio.intellij.project.resolve.model;

import java.io.Serializable;

public interface RepositoryModel extends Serializable {
    String getUrl();
    String getUser();
    String getPassword();
}
