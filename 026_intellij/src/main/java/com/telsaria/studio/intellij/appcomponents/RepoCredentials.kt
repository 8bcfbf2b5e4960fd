/*
 * A plain user-and-password pair for a repository, with no validation.
 */
package com.telsaria.studio.intellij.appcomponents

class RepoCredentials(val user: String, val pass: String)
