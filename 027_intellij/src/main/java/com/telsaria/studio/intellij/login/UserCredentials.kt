/*
 * Marker interface with no members, returned by UserCredentialsProvider and UserAuthenticator
 * results.
 */
package com.telsaria.studio.intellij.login

interface UserCredentials
