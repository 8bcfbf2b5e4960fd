/*
 * Sealed root for message pack kinds, such as the package-named qualifier pack.
 */
package com.telsaria.studio.backend.md

sealed class MessagePack
