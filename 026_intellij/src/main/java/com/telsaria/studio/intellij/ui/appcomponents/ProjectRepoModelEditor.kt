/*
 * Lets callers read and set one isUseMavenLocal flag on a repository model.
 */
package com.telsaria.studio.intellij.ui.appcomponents

interface ProjectRepoModelEditor {
  var isUseMavenLocal: Boolean
}
