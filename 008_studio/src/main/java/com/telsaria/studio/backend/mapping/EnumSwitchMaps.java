package com.telsaria.studio.backend.mapping;

/**
 * Declares no members and is package-private, so only this package can refer to it.
 */
class EnumSwitchMaps {
}
