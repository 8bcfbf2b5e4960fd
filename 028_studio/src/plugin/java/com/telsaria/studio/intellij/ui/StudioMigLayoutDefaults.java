/*
 * Sets MigLayout's global gap and inset defaults to one of three fixed pixel presets chosen by an
 * integer. The pixel values are scaled for HiDPI through JBUI.scale. PlatformDefaults is static,
 * so a call affects every MigLayout laid out afterwards. An unknown value throws before anything
 * is changed.
 */
package com.telsaria.studio.intellij.ui;

import com.intellij.util.ui.JBUI;

import net.miginfocom.layout.PlatformDefaults;
import net.miginfocom.layout.UnitValue;

public class StudioMigLayoutDefaults {

    /**
     * Scaled once when the class is initialized; for example, at a scale factor of 2, PX7 becomes
     * 14 pixels, and later scale changes are not picked up.
     */
    private static final UnitValue PX6 = new UnitValue(JBUI.scale(6), UnitValue.PIXEL, null);
    private static final UnitValue PX7 = new UnitValue(JBUI.scale(7), UnitValue.PIXEL, null);
    private static final UnitValue PX11 = new UnitValue(JBUI.scale(11), UnitValue.PIXEL, null);
    private static final UnitValue PX12 = new UnitValue(JBUI.scale(12), UnitValue.PIXEL, null);
    private static final UnitValue PX18 = new UnitValue(JBUI.scale(18), UnitValue.PIXEL, null);
    private static final UnitValue PX20 = new UnitValue(JBUI.scale(20), UnitValue.PIXEL, null);
    private static final UnitValue PX24 = new UnitValue(JBUI.scale(24), UnitValue.PIXEL, null);
    private static final UnitValue PX30 = new UnitValue(JBUI.scale(30), UnitValue.PIXEL, null);

    public static void setPlatform(int platform) {
        switch (platform) {
            case 0:
                // Each gap setter takes the horizontal value, then the vertical one; here both are
                // equal.
                PlatformDefaults.setRelatedGap(PX7, PX7);
                PlatformDefaults.setUnrelatedGap(PX11, PX11);
                PlatformDefaults.setParagraphGap(PX20, PX20);
                PlatformDefaults.setIndentGap(PX11, PX11);
                PlatformDefaults.setGridCellGap(PX7, PX7);

                // All four inset sides share one value, so their order does not matter.
                PlatformDefaults.setDialogInsets(PX11, PX11, PX11, PX11);
                PlatformDefaults.setPanelInsets(PX7, PX7, PX7, PX7);
                break;
            case 1:
                PlatformDefaults.setRelatedGap(PX11, PX11);
                PlatformDefaults.setUnrelatedGap(PX18, PX18);
                PlatformDefaults.setParagraphGap(PX30, PX30);
                PlatformDefaults.setIndentGap(PX18, PX18);
                PlatformDefaults.setGridCellGap(PX11, PX11);

                PlatformDefaults.setDialogInsets(PX30, PX30, PX30, PX30);
                PlatformDefaults.setPanelInsets(PX24, PX24, PX24, PX24);
                break;
            case 2:
                PlatformDefaults.setRelatedGap(PX6, PX6);
                PlatformDefaults.setUnrelatedGap(PX12, PX12);
                PlatformDefaults.setParagraphGap(PX18, PX18);
                PlatformDefaults.setIndentGap(PX12, PX12);
                PlatformDefaults.setGridCellGap(PX6, PX6);

                PlatformDefaults.setDialogInsets(PX12, PX12, PX12, PX12);
                PlatformDefaults.setPanelInsets(PX6, PX6, PX6, PX6);
                break;
            // No setter has run yet on this path, so the earlier defaults stay in place.
            default:
                throw new IllegalArgumentException("Unknown platform: " + platform);
        }
    }

}
