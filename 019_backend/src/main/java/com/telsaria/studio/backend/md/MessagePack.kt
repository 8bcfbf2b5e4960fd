/*
 * Sealed root of message pack kinds; QualifierMessagePack is one subclass.
 */
package com.telsaria.studio.backend.md

sealed class MessagePack {
}
