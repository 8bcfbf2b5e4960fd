/*
 * Declares the stock chart component, which hands the label "Stock chart" to
 * AbstractChartComponent and reports a fixed qualified class name from another package.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl.charts;

import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.vaadin.ui.VerticalLayout;

@DisplayName("stockChart")
@VaadinComponent(VerticalLayout.class)
public class StockChart extends AbstractChartComponent {

  public StockChart() {
    super("Stock chart");
  }

  @Override
  public String getClassQualifiedName() {
    return "com.telsaria.charts.gui.components.charts.StockChart";
  }
}
