/*
 * Marker interface with no members, returned by APICredentialsProvider calls.
 */
package com.telsaria.studio.intellij.login

interface APICredentials
