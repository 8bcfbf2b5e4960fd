/*
 * Model for the MapViewer component named mapViewer; its children are built as models, not kept as
 * raw XML.
 */
package com.telsaria.studio.ui.sd.layout.model.charts;

import com.telsaria.studio.ui.sd.layout.gui.impl.charts.MapViewer;
import com.telsaria.studio.ui.sd.layout.model.ForComponent;

@ForComponent(classes = MapViewer.class, name = "mapViewer")
public class MapViewerModel extends ChartComponentModel { }
