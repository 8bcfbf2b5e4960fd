/*
 * Declares no members; ChartsProject, CubaProject and FtsProject implement it.
 */
package com.telsaria.studio.common.model.base;

public interface ReloadAppProperties {
}
