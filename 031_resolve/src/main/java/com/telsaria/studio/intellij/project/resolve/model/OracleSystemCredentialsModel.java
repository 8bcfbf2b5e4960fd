/*
 * Read-only, serializable pair of a system user name and password.
 */
package com.telsaria.studio.intellij.project.resolve.model;

import java.io.Serializable;

public interface OracleSystemCredentialsModel extends Serializable {

    String getSystemUser();

    String getSystemPassword();
}
