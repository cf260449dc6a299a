/*
 * Shows a vehicle's spending and fuel statistics for a chosen period, as summary totals and four
 * androidplot charts: a cumulative cost line, stacked cost bars per month or year, and two fuel
 * consumption lines. Two chip groups pick the period, and every selection goes through
 * applyPeriodSelection, which asks DatePeriods for start and end millis and then calls
 * refreshData. refreshData loads events from TalnoRaDatabase, fills the line series and summary
 * texts, and passes the same event list to updateBarChart for bucketing. The series objects are
 * created in configurePlot and refilled on each refresh, so configurePlot must run before any data
 * load. Chart x values are whole days since the epoch, except on ownership-year bars, and cost y
 * values are in thousands of the currency unit.
 */
package app.talnora.screens;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import app.talnora.util.TalnoRaUtil;
import app.data.TalnoRaDatabase;
import app.export.DatePeriods;
import app.garage.VehicleUnits;

import com.androidplot.Region;
import com.androidplot.ui.Anchor;
import com.androidplot.ui.HorizontalPositioning;
import com.androidplot.ui.Size;
import com.androidplot.ui.SizeMode;
import com.androidplot.ui.VerticalPositioning;
import com.androidplot.util.PixelUtils;
import com.androidplot.xy.BarFormatter;
import com.androidplot.xy.BarRenderer;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.StepMode;
import com.androidplot.xy.StepModelFit;
import com.androidplot.xy.XYGraphWidget;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYRegionFormatter;
import com.androidplot.xy.XYSeriesFormatter;
import com.torsavex.android.carapps.talnora.activities.GarageActivity;
import com.torsavex.android.carapps.talnora.activities.MainActivity;
import com.torsavex.android.carapps.talnora.data.BasicCarEventInfo;
import com.torsavex.android.carapps.talnora.data.FuelCarEventInfo;
import com.torsavex.android.carapps.talnora.data.RepairCarEventInfo;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import com.google.android.material.color.MaterialColors;

import common.ColorRes;
import common.DrawableIds;
import common.EventType;
import common.IdRes;
import common.LayoutIds;
import common.PlotType;
import common.StringRes;
import common.StyleRes;
import common.ThemeColorAttr;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.TimeZone;

import app.model.CostBucket;

/**
 * Fragment holding the statistics screen. Its views are found in onCreateView, and all later
 * updates go through the period chips, reloadData or refreshPlots.
 */
public class StatsFragment extends Fragment {

    /**
     * Only one of the two summary layouts is visible at a time; updateLayoutVisibility picks the
     * extended one when fuel statistics are enabled.
     */
    private ConstraintLayout basicSummaryLayout;
    private ConstraintLayout extendedSummaryLayout;
    private TextView otherCostView;
    private TextView repairCostView;
    private TextView otherCostSummaryView;
    private TextView repairCostSummaryView;
    private TextView fuelCostView;
    private ChipGroup periodTypeGroup;
    private ChipGroup periodChipGroup;
    /**
     * Turns the checked chips into chip labels, period bounds and bar buckets. It is built in
     * onCreateView, and reloadData refreshes its buy date and first event date.
     */
    private DatePeriods periodModel;
    private TalnoRaDatabase statsRepository;
    /**
     * Purchase date in millis, with -1 meaning none is stored. With -1 the ownership period type
     * is refused and the calendar type is checked instead.
     */
    private long carBuyDate = -1;
    private TextView totalCostView;
    private TextView totalCostSummaryView;
    private XYPlot costsLinePlot;
    /**
     * True when the period chip with the years id is checked in the period group. Bar bucketing
     * and date labels switch between yearly and monthly on this value.
     */
    private boolean isYearView() {
        int checkedChipId = periodChipGroup.getCheckedChipId();
        return checkedChipId == IdRes.chip_period_years; // Year
    }
    /**
     * True when the ownership period type is checked in the type group. Combined with isYearView
     * it selects the ownership-year bar layout, where x values are year indexes rather than days.
     */
    private boolean isSingleYearChecked() {
        int checkedChipId = periodTypeGroup.getCheckedChipId();
        return checkedChipId == IdRes.chip_period_type_ownership;
    }
    /**
     * Cost values are plotted in thousands; for example 2500 becomes 2.5. The selection texts
     * multiply by 1000 again before showing a value.
     */
    private double toThousands(double value) {
        return value / 1000.0;
    }
    /**
     * Integer division by 86,400,000, so any time within a day maps to the same x value. For
     * example 172,800,000 gives 2 and 172,799,999 gives 1.
     */
    private long millisToDays(long value) {
        return value / (24 * 60 * 60 * 1000);
    }
    /**
     * Sets the layout, label formats, step models, series and touch handling of one plot,
     * depending on type. It assigns the series fields for that type and reads the selected-value
     * views and thirdSeriesLayout, so those views must be found first. refreshPlots calls it again
     * after clear(), which replaces the series objects.
     */
    private void configurePlot(XYPlot plot, PlotType type) {
        // Line labels go on the bottom and left edges, with a range label on every second grid
        // line.
        plot.getGraph().setLineLabelEdges(XYGraphWidget.Edge.BOTTOM, XYGraphWidget.Edge.LEFT);
        plot.getGraph().setLinesPerRangeLabel(2);

        Paint gridPaint = new Paint();
        // The theme colour is used as the grid background; -1 is the fallback when the attribute
        // is missing.
        gridPaint.setColor(MaterialColors.getColor(requireContext(), ThemeColorAttr.colorPlotBackground, -1));
        plot.getGraph().setBackgroundPaint(gridPaint);

        plot.getLegend().setVisible(false);

        // The bar plot anchors its graph 20 dp above the bottom and places the range title 180 dp
        // up from the bottom, 7 dp from the left.
        if (type == PlotType.COSTS_BAR_PLOT) {
            plot.getRangeTitle().setText(getString(StringRes.plot_costs_range_title,
                    TalnoRaUtil.getCurrencyUnit(requireContext())));
            //Draw the graph to the bottom of the plot
            plot.getGraph().position(0, HorizontalPositioning.ABSOLUTE_FROM_CENTER,
                    PixelUtils.dpToPix(20), VerticalPositioning.ABSOLUTE_FROM_BOTTOM, Anchor.BOTTOM_MIDDLE);
            plot.getGraph().setSize(new Size(.9f, SizeMode.RELATIVE, .9f, SizeMode.RELATIVE));
            plot.getRangeTitle().position(PixelUtils.dpToPix(7),
                    HorizontalPositioning.ABSOLUTE_FROM_LEFT, PixelUtils.dpToPix(180), VerticalPositioning.ABSOLUTE_FROM_BOTTOM,
                    Anchor.BOTTOM_MIDDLE);
        } else if (type == PlotType.COSTS_LINE_PLOT || type == PlotType.AVERAGE_FUEL_CONSUMPTION_PLOT || type == PlotType.AVERAGE_FUEL_CONSUMPTION_KM_PER_L_PLOT) {
            // The range title shows the unit for each line plot: currency for costs, volume per
            // distance unit for consumption, and distance per volume for the inverse plot, which
            // also gets a plot title.
            if (type == PlotType.COSTS_LINE_PLOT) {
                plot.getRangeTitle().setText(getString(StringRes.plot_costs_range_title,
                        TalnoRaUtil.getCurrencyUnit(requireContext())));
            } else if (type == PlotType.AVERAGE_FUEL_CONSUMPTION_PLOT) {
                plot.getRangeTitle().setText(getString(StringRes.plot_fuel_consumption_range_title,
                        TalnoRaUtil.getVolumeUnitSymbol(requireContext()),
                        VehicleUnits.getCurrentUnitShortName(requireContext())));
            } else {
                plot.getRangeTitle().setText(getString(StringRes.plot_km_per_volume_range_title,
                        VehicleUnits.getCurrentUnitShortName(requireContext()), TalnoRaUtil.getVolumeUnitSymbol(requireContext())));
                plot.setTitle(getString(StringRes.plot_km_per_volume_title,
                        TalnoRaUtil.getVolumeUnitName(requireContext())));
            }
            //Draw the graph to the bottom of the plot
            plot.getGraph().position(0, HorizontalPositioning.ABSOLUTE_FROM_CENTER,
                    PixelUtils.dpToPix(10), VerticalPositioning.ABSOLUTE_FROM_BOTTOM, Anchor.BOTTOM_MIDDLE);
            plot.getGraph().setSize(new Size(.9f, SizeMode.RELATIVE, .9f, SizeMode.RELATIVE));
        }

        // Sets default month-style bottom labels; updateBarChart later replaces them on the bar
        // plot to match the period type.
        setLabelFormats(false, false, plot);

        // Candidate increments for the y axis, from 0.01 up to 1e14, so both small consumption
        // values and large cost totals fit.
        double[] rangeSteps = {0.01, 0.05, 0.1, 0.3, 0.5, 1, 3, 5, 10, 15, 30, 50, 70, 100, 300, 700, 1000, 5000, 10000, 30000, 100000, 300000, 1000000, 3000000, 10000000, 100000000, 1000000000, 10000000000.0, 100000000000.0, 1000000000000.0, 10000000000000.0, 100000000000000.0};
        // StepModelFit receives these candidate increments with the value 8 and picks the range
        // step for the current y region.
        StepModelFit rangeStepModel = new StepModelFit(plot.getBounds().getyRegion(), rangeSteps, 8);
        plot.setRangeStepModel(rangeStepModel);

        // Dashed line for the highlight series
        Paint seriesPaint = new Paint();
        // One dashed formatter is shared by every highlight series of this plot, drawn in the
        // theme highlight colour.
        seriesPaint.setColor(MaterialColors.getColor(plot.getContext(), ThemeColorAttr.colorPlotHighlight, -1));
        seriesPaint.setStyle(Paint.Style.STROKE);
        // The bar plot converts 2 dp to pixels, while the line plots use a raw 2 pixel stroke.
        if (type == PlotType.COSTS_BAR_PLOT) {
            seriesPaint.setStrokeWidth(TalnoRaUtil.dpToPx(2, requireContext()));
        } else {
            seriesPaint.setStrokeWidth(2);
        }
        // Dash pattern of 10 pixels drawn and 5 pixels skipped, starting at phase 0.
        seriesPaint.setPathEffect(new DashPathEffect(new float[]{10, 5}, 0));
        // The formatter has line colour only; vertex and fill colours are 0 and there is no point
        // label formatter, so only the dashed line shows.
        LineAndPointFormatter highlightFormatter = new LineAndPointFormatter(seriesPaint.getColor(),
                0, 0, null);
        highlightFormatter.setLinePaint(seriesPaint);

        // All three line plots share the same domain step choices and the same nearest-point touch
        // behaviour; only the series, style and target views differ.
        if (type == PlotType.COSTS_LINE_PLOT || type == PlotType.AVERAGE_FUEL_CONSUMPTION_PLOT
                || type == PlotType.AVERAGE_FUEL_CONSUMPTION_KM_PER_L_PLOT) {
            // Domain steps are multiples of 31 days, so the grid falls roughly on months, up to
            // 744 days.
            double[] domainSteps = {31, 62, 93, 124, 248, 372, 496, 744};
            StepModelFit domainStepModel = new StepModelFit(plot.getBounds().getxRegion(), domainSteps, 5);

            plot.setDomainStepModel(domainStepModel);
            // These locals feed the touch listener below, so each plot's lambda updates its own
            // series and its own date and value views.
            SimpleXYSeries chosenSeries;
            SimpleXYSeries chosenHighlightSeries;
            TextView chosenDateView;
            TextView chosenValueView;
            if (type == PlotType.COSTS_LINE_PLOT) {
                costsLineSeries  = new SimpleXYSeries(SimpleXYSeries.ArrayFormat.XY_VALS_INTERLEAVED,
                        plot.getContext().getString(StringRes.series_costs));
                XYSeriesFormatter<XYRegionFormatter> lineFormatted = new LineAndPointFormatter(
                        plot.getContext(), StyleRes.LineFormatter_Costs);
                // Turning off point labels keeps values from being drawn next to every vertex.
                lineFormatted.setPointLabelFormatter(null);
                // The highlight series is empty until showSelectedPoint sets it to a vertical
                // two-point line.
                costsHighlightSeries = new SimpleXYSeries(SimpleXYSeries.ArrayFormat.XY_VALS_INTERLEAVED, "");
                plot.addSeries(costsLineSeries, lineFormatted);
                plot.addSeries(costsHighlightSeries, highlightFormatter);
                chosenSeries = costsLineSeries;
                chosenHighlightSeries = costsHighlightSeries;
                chosenDateView = selectedCostDateView;
                chosenValueView = selectedCostValueView;
            } else if (type == PlotType.AVERAGE_FUEL_CONSUMPTION_PLOT) {
                fuelSeries  = new SimpleXYSeries(SimpleXYSeries.ArrayFormat.XY_VALS_INTERLEAVED,
                        plot.getContext().getString(StringRes.series_fuel_consumption));
                XYSeriesFormatter<XYRegionFormatter> lineFormatted = new LineAndPointFormatter(
                        plot.getContext(), StyleRes.LineFormatter_Fuel);
                lineFormatted.setPointLabelFormatter(null);
                plot.addSeries(fuelSeries, lineFormatted);
                fuelHighlightSeries = new SimpleXYSeries(SimpleXYSeries.ArrayFormat.XY_VALS_INTERLEAVED, "");
                plot.addSeries(fuelHighlightSeries, highlightFormatter);
                chosenSeries = fuelSeries;
                chosenHighlightSeries = fuelHighlightSeries;
                chosenDateView = selectedFuelDateView;
                chosenValueView = selectedFuelValueView;
            } else {
                fuelKmSeries  = new SimpleXYSeries(SimpleXYSeries.ArrayFormat.XY_VALS_INTERLEAVED,
                        plot.getContext().getString(StringRes.plot_km_per_volume_title,
                                TalnoRaUtil.getVolumeUnitName(plot.getContext())));
                XYSeriesFormatter<XYRegionFormatter> lineFormatted = new LineAndPointFormatter(
                        plot.getContext(), StyleRes.LineFormatter_FuelKm);
                lineFormatted.setPointLabelFormatter(null);
                plot.addSeries(fuelKmSeries, lineFormatted);
                fuelKmHighlightSeries = new SimpleXYSeries(SimpleXYSeries.ArrayFormat.XY_VALS_INTERLEAVED, "");
                plot.addSeries(fuelKmHighlightSeries, highlightFormatter);
                chosenSeries = fuelKmSeries;
                chosenHighlightSeries = fuelKmHighlightSeries;
                chosenDateView = selectedFuelKmDateView;
                chosenValueView = selectedFuelKmValueView;
            }

            // Only a finger lift triggers a selection. Returning true consumes every touch event
            // on the plot, including down and move.
            plot.setOnTouchListener((view, event) -> {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    showSelectedPoint(plot, type, chosenSeries, chosenHighlightSeries, chosenDateView, chosenValueView,
                            new PointF(event.getX(), event.getY()));
                }
                return true;
            });
        } else if (type == PlotType.COSTS_BAR_PLOT) {
            // Bar series
            barSeries2 = new SimpleXYSeries(SimpleXYSeries.ArrayFormat.XY_VALS_INTERLEAVED,
                    plot.getContext().getString(StringRes.series_stack_bottom));
            // barSeries2 is later filled with repair totals, barSeries1 with other costs and
            // barSeries3 with fuel costs.
            BarFormatter barFormat = new BarFormatter(getResources().getColor(ColorRes.bar_stack_bottom),
                    getResources().getColor(ColorRes.bar_stack_bottom));
            // barSeries2 is added first and so forms the bottom of each stack, with barSeries1
            // above it and the fuel series on top.
            plot.addSeries(barSeries2, barFormat);
            barSeries1 = new SimpleXYSeries(SimpleXYSeries.ArrayFormat.XY_VALS_INTERLEAVED,
                    plot.getContext().getString(StringRes.series_stack_middle));
            BarFormatter barFormat1 = new BarFormatter(getResources().getColor(ColorRes.bar_stack_middle),
                    getResources().getColor(ColorRes.bar_stack_middle));
            plot.addSeries(barSeries1, barFormat1);

            // The fuel bar series and its legend row exist only when fuel statistics are enabled;
            // every later use of barSeries3 checks the same setting.
            if (TalnoRaUtil.isFuelStatsEnabled(requireContext())) {
                barSeries3 = new SimpleXYSeries(SimpleXYSeries.ArrayFormat.XY_VALS_INTERLEAVED,
                        plot.getContext().getString(StringRes.series_fuel_costs));
                BarFormatter barFormat3 = new BarFormatter(MaterialColors.getColor(requireContext(), ThemeColorAttr.colorFuelBar,
                        Color.YELLOW), MaterialColors.getColor(requireContext(), ThemeColorAttr.colorFuelBar, Color.YELLOW));
                plot.addSeries(barSeries3, barFormat3);
                thirdSeriesLayout.setVisibility(View.VISIBLE);
            } else {
                thirdSeriesLayout.setVisibility(View.GONE);
            }

            BarRenderer barRenderer = plot.getRenderer(BarRenderer.class);

            // Stacked bars draw the series at the same x value on top of each other, so a bar's
            // height is the bucket total.
            barRenderer.setBarOrientation(BarRenderer.BarOrientation.STACKED);
            // Bars have a fixed width of 11 dp, whatever the domain span or bucket count.
            barRenderer.setBarGroupWidth(BarRenderer.BarGroupWidthMode.FIXED_WIDTH, PixelUtils.dpToPix(11));

            // Added after the bar series, so its dashed line is drawn over the bars.
            highlightSeries = new SimpleXYSeries((SimpleXYSeries.ArrayFormat.XY_VALS_INTERLEAVED), "");
            plot.addSeries(highlightSeries, highlightFormatter);
            // Bar selection uses only the touch x value, because stacked bars at one x share a
            // single bucket.
            plot.setOnTouchListener((view, event) -> {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    highlightNearestBarPoint(plot, new PointF(event.getX(), event.getY()));
                }
                return true;
            });
        }
    }
    /**
     * Rebuilds the period name chips for the current period type. The labels come from
     * periodModel, and the two fixed chips are kept while every other chip is replaced.
     */
    private void refreshPeriodChips() {
        int periodTypeId = periodTypeGroup.getCheckedChipId();
        boolean isSingleYear = periodTypeId == IdRes.chip_period_type_ownership;

        // True for ownership periods, in which case the model builds ownership-year labels instead
        // of calendar ones.
        ArrayList<String> newPeriodNames = periodModel.buildLabels(isSingleYear, requireContext());
        // Clear previous chips from periods
        ArrayList<View> viewsToRemove = new ArrayList<View>();
        // Stale chips are first collected and then removed in a second loop, because removing
        // views during this loop would shift the child indexes.
        for (int viewIndex = 0; viewIndex < periodChipGroup.getChildCount(); viewIndex++) {
            View viewAt = periodChipGroup.getChildAt(viewIndex);
            if (viewAt instanceof Chip) {
                Chip chip = (Chip) viewAt;
                String chipLabel = (String) chip.getText();
                // A chip survives only when its text matches one of the two fixed period labels;
                // all other chips are dropped.
                if (!chipLabel.equals(getString(StringRes.fixed_period_label))
                        && !chipLabel.equals(getString(StringRes.second_fixed_period_label))) {
                    viewsToRemove.add(chip);
                }
            }
        }
        for (View stale : viewsToRemove) {
            periodChipGroup.removeView(stale);
        }
        // Add new chips for periods
        for (String label : newPeriodNames) {
            // Each chip is inflated without attaching it, then added, so new chips follow the
            // fixed ones in label order.
            Chip fresh = (Chip) LayoutInflater.from(periodChipGroup.getContext())
                    .inflate(LayoutIds.chip_period, periodChipGroup, false);
            fresh.setText(label);
            periodChipGroup.addView(fresh);
        }
    }

    /**
     * Date and value texts showing the point picked on each line plot, filled by
     * showSelectedPoint.
     */
    private TextView selectedCostDateView;
    private TextView selectedCostValueView;
    private TextView selectedFuelDateView;
    private TextView selectedFuelValueView;
    /**
     * Legend and value row for the fuel bar series; configurePlot hides it when fuel statistics
     * are disabled.
     */
    private ConstraintLayout thirdSeriesLayout;
    private TextView selectedFuelKmDateView;
    private TextView selectedFuelKmValueView;
    /**
     * Texts for the selected bar: date, other costs, repair costs and fuel costs, filled by
     * highlightNearestBarPoint.
     */
    private TextView selectedDateView;
    private TextView selectedBarValueView;
    private TextView selectedLineValueView;
    private TextView selectedThirdValueView;

    /**
     * Returns a fragment with no arguments; all state is loaded in onCreateView.
     */
    public static StatsFragment newInstance() {
        return new StatsFragment();
    }
    /**
     * Selects a bar bucket and shows its date and per-series costs. With a touch inside the grid,
     * the bucket with a positive value nearest in x is chosen; otherwise, including the null point
     * passed after each refresh, the bucket with the greatest x and a positive value is chosen.
     * With no positive values anywhere the selection is cleared.
     */
    private void highlightNearestBarPoint(XYPlot plot, PointF point) {
        // The fuel series is searched only when fuel statistics are enabled, matching when
        // configurePlot creates it.
        ArrayList<SimpleXYSeries> seriesToCheck = new ArrayList<SimpleXYSeries>();
        seriesToCheck.add(barSeries1);
        seriesToCheck.add(barSeries2);
        if (TalnoRaUtil.isFuelStatsEnabled(plot.getContext())) {
            seriesToCheck.add(barSeries3);
        }

        // shortestDistance starts at 0 but is only compared once closestSeriesIndex is set, so the
        // first candidate is always taken.
        double shortestDistance = 0.0;

        SimpleXYSeries closestSeries = null;

        int closestSeriesIndex = -1;

        // Touches outside the grid rectangle, and the null point, skip the search and fall through
        // to the latest bucket below.
        if(point != null && plot.getGraph().getGridRect().contains(point.x, point.y)) {
            // Converts the screen x into a domain value, a day number or a year index, so it can
            // be measured against the series x values.
            Number x = plot.screentoSeries(point).x;
            double x2;

            for (SimpleXYSeries xyseries : seriesToCheck) {
                for (int i = 0; i < xyseries.size(); i++) {
                    Number thisX = xyseries.getX(i);
                    Number thisY = xyseries.getY(i);

                    if (thisX != null && thisY != null) {
                        // Zero-height bars are skipped, so touching an empty bucket selects the
                        // nearest bucket that actually has costs.
                        if (thisY.doubleValue() > 0) {
                            x2 = Region.measure(x, thisX).doubleValue();
                            // Ties keep the first point found, in the order barSeries1,
                            // barSeries2, barSeries3, since only a strictly smaller distance
                            // replaces it.
                            if (closestSeriesIndex == -1 || x2 < shortestDistance) {
                                shortestDistance = x2;
                                closestSeries = xyseries;

                                closestSeriesIndex = i;
                            }
                        }
                    }
                }
            }
        }
        // Fallback: scans every series for the greatest x with a positive value, which is the
        // latest bucket that has costs.
        if (closestSeriesIndex == -1) {
            long greatestXValue = -1;

            for (SimpleXYSeries xyseries : seriesToCheck) {
                for (int i = 0; i < xyseries.size(); i++) {

                    Number thisX = xyseries.getX(i);
                    Number thisY = xyseries.getY(i);

                    if (thisX != null && thisY != null) {
                        if (thisY.doubleValue() > 0) {
                            if (thisX.longValue() > greatestXValue) {
                                closestSeries = xyseries;

                                closestSeriesIndex = i;
                                greatestXValue = thisX.longValue();
                            }
                        }
                    }

                }
            }
        }
        // Nothing was found: the highlight gets an empty model and all four value texts are set to
        // the placeholder.
        if (closestSeriesIndex == -1) {
            // No data was found, reset the highlight and the selection texts
            ArrayList<Number> dummySeries = new ArrayList<Number>();
            // An empty interleaved list removes the dashed line from the plot.
            highlightSeries.setModel(dummySeries, SimpleXYSeries.ArrayFormat.XY_VALS_INTERLEAVED);

            selectedDateView.setText("- - -");
            selectedBarValueView.setText("- - -");
            selectedLineValueView.setText("- - -");
            selectedThirdValueView.setText("- - -");
        } else {
            // -1 marks a series with no point at the chosen x, and the text below then shows the
            // placeholder.
            double costValue = -1;
            for (int i = 0; i < barSeries1.size(); i++) {

                // Each series is matched by x value rather than by index, because the chosen point
                // may come from any of the three series.
                if (barSeries1.getX(i).longValue() == closestSeries.getX(closestSeriesIndex).longValue()) {
                    costValue = barSeries1.getY(i).doubleValue();
                }
            }

            // barSeries2 holds the repair totals and barSeries3 the fuel totals.
            double repairValue = -1;
            for (int i = 0; i < barSeries2.size(); i++) {
                if (barSeries2.getX(i).longValue() == closestSeries.getX(closestSeriesIndex).longValue()) {
                    repairValue = barSeries2.getY(i).doubleValue();

                }
            }
            double fuelValue = -1;

            // The fuel lookup runs only with fuel statistics on, since barSeries3 is not created
            // otherwise.
            if (TalnoRaUtil.isFuelStatsEnabled(plot.getContext())) {
                for (int i = 0; i < barSeries3.size(); i++) {
                    if (barSeries3.getX(i).longValue() == closestSeries.getX(closestSeriesIndex).longValue()) {
                        fuelValue = barSeries3.getY(i).doubleValue();

                    }
                }
            }

            // Converts the day number back to UTC millis for date formatting; in ownership-year
            // mode x is a year index and this value goes unused.
            long day = closestSeries.getX(closestSeriesIndex).longValue() * (24 * 60 * 60 * 1000);
            String dateToShow;

            // Three date forms: the year index with the year label for ownership years, the UTC
            // calendar year, or the UTC month and year.
            if (isYearView()) {
                if (isSingleYearChecked()) {
                    // In ownership-year mode x is 1 for the first bucket, 2 for the second and so
                    // on, as set in updateBarChart.
                    dateToShow = closestSeries.getX(closestSeriesIndex).intValue()
                            + " " + requireContext().getString(StringRes.label_year);
                } else {
                    // UTC is used because bar x values come from bucket starts in millis that were
                    // divided into whole days, so formatting in UTC yields the bucket's own year.
                    DateFormat dateFormatter = new SimpleDateFormat("yyyy", requireContext().getResources().getConfiguration().locale);
                    dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                    dateToShow = dateFormatter.format(new Date(day))
                            + " " + requireContext().getString(StringRes.label_year);
                }
            } else {
                DateFormat dateFormatter = new SimpleDateFormat("MMM yyyy", requireContext().getResources().getConfiguration().locale);
                dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                // The same substitution as in the bottom axis labels keeps this month text
                // identical to the axis label.
                dateToShow = dateFormatter.format(new Date(day)).replace("мая", "май");
            }
            selectedDateView.setText(dateToShow);
            // Stored values are in thousands, so each text multiplies by 1000 again; 0.25 is shown
            // as 250 with two decimals.
            if (costValue == -1) {
                selectedBarValueView.setText("- - -");
            } else {
                selectedBarValueView.setText(TalnoRaUtil.formatDecimals((costValue * 1000), 2) + " "
                        + TalnoRaUtil.getCurrencyUnit(plot.getContext()));
            }
            if (repairValue == -1) {
                selectedLineValueView.setText("- - -");
            } else {
                selectedLineValueView.setText(TalnoRaUtil.formatDecimals((repairValue * 1000), 2) + " "
                        + TalnoRaUtil.getCurrencyUnit(plot.getContext()));
            }
            // The third value text is written only with fuel statistics on; with them off its row
            // is hidden.
            if (TalnoRaUtil.isFuelStatsEnabled(plot.getContext())) {
                if (fuelValue == -1) {
                    selectedThirdValueView.setText("- - -");
                } else {
                    selectedThirdValueView.setText(TalnoRaUtil.formatDecimals((fuelValue * 1000), 2) + " "
                            + TalnoRaUtil.getCurrencyUnit(plot.getContext()));
                }
            }
            // Create and display the new highlight line
            ArrayList<Number> nearestPoint = new ArrayList<Number>();
            // The highlight is a vertical line from y 0 to the current top of the range at the
            // chosen x, given as two interleaved points.
            nearestPoint.add(closestSeries.getX(closestSeriesIndex));
            nearestPoint.add(0);
            nearestPoint.add(closestSeries.getX(closestSeriesIndex));
            // Uses the plot's current bounds, so setRangeBounds must already have run for the line
            // to reach the top.
            nearestPoint.add(plot.getBounds().getMaxY());
            highlightSeries.setModel(nearestPoint, SimpleXYSeries.ArrayFormat.XY_VALS_INTERLEAVED);
        }
        // Redraws once after the series and texts change, covering both the cleared and the
        // selected cases.
        plot.redraw();
    }

    /**
     * Selects the point of one line series nearest to a touch and shows its date and value.
     * Distance is measured in series units over both axes. With a null or outside point the last
     * point of the series is selected, and with an empty series the selection is cleared.
     */
    private void showSelectedPoint(XYPlot plot, PlotType mode, SimpleXYSeries series,
                                   SimpleXYSeries highlightSeries, TextView dateView,
                                   TextView valueView, PointF point) {
        double shortestDistance = 0.0;
        int closestIndex = -1;

        // Only touches inside the grid are searched; anything else drops to the last-point
        // fallback below.
        if(point != null && plot.getGraph().getGridRect().contains(point.x, point.y)) {
            Number x = plot.screentoSeries(point).x;
            Number y = plot.screentoSeries(point).y;

            double x2;
            double y2;
            double distance;

            for (int i = 0; i < series.size(); i++) {
                Number thisX = series.getX(i);
                Number thisY = series.getY(i);

                if (thisX != null && thisY != null) {
                    x2 = Region.measure(x, thisX).doubleValue();
                    y2 = Region.measure(y, thisY).doubleValue();
                    // Euclidean distance from the two per-axis gaps. Because days and costs use
                    // different units, the x gap usually dominates.
                    distance = Math.sqrt((x2 * x2) + (y2 * y2));
                    // If this is the first analyzed point, set initial values
                    if (closestIndex == -1 || distance < shortestDistance) {
                        // Records the new nearest index; the strict less-than keeps the earlier
                        // point on ties.
                        closestIndex = i;
                        shortestDistance = distance;
                    }
                }
            }
        }
        // Without a usable touch, the last point is chosen, which is the latest date because the
        // series are built in ascending date order.
        if (series.size() > 0 && closestIndex == -1) {
            closestIndex = series.size() - 1;
        }
        // Only an empty series reaches this branch; the highlight is cleared and both texts show
        // the placeholder.
        if (closestIndex == -1) {
            highlightSeries.setModel(new ArrayList<>(), SimpleXYSeries.ArrayFormat.XY_VALS_INTERLEAVED);

            dateView.setText("- - -");
            valueView.setText("- - -");
        } else {
            // The x value is a day number, so it is multiplied back into millis before
            // TalnoRaUtil.formatDate.
            String dateString = TalnoRaUtil.formatDate(plot.getContext(), series.getX(closestIndex).longValue() * (24 * 60 * 60 * 1000));
            String valueString = "";
            if (mode == PlotType.COSTS_LINE_PLOT) {
                // Cost points are stored in thousands, so 1.234 is shown as 1234 with two decimals
                // and the currency unit.
                valueString = TalnoRaUtil.formatDecimals((series.getY(closestIndex).doubleValue() * 1000), 2) + " "
                        + TalnoRaUtil.getCurrencyUnit(plot.getContext());
            } else if (mode == PlotType.AVERAGE_FUEL_CONSUMPTION_PLOT) {
                // Consumption values are shown as stored, followed by the volume symbol per 100 of
                // the current distance unit.
                valueString =
                        TalnoRaUtil.formatDecimals(series.getY(closestIndex).doubleValue(), 2)
                                + " " + TalnoRaUtil.getVolumeUnitSymbol(plot.getContext()) + "/100 "
                                + VehicleUnits.getCurrentUnitShortName(plot.getContext());
            } else if (mode == PlotType.AVERAGE_FUEL_CONSUMPTION_KM_PER_L_PLOT) {
                // The inverse plot shows distance units per volume unit, using the value
                // calculated as 100 divided by consumption in refreshData.
                valueString =
                        TalnoRaUtil.formatDecimals(series.getY(closestIndex).doubleValue(), 2)
                                + " " + VehicleUnits.getCurrentUnitShortName(plot.getContext()) + "/"
                                + TalnoRaUtil.getVolumeUnitSymbol(plot.getContext());
            }
            // Create and display the new highlight line
            ArrayList<Number> nearestPoint = new ArrayList<Number>();
            // The vertical highlight runs from y 0 to the top of the plot's current range at the
            // selected x.
            nearestPoint.add(series.getX(closestIndex));
            nearestPoint.add(0);
            nearestPoint.add(series.getX(closestIndex));
            nearestPoint.add(plot.getBounds().getMaxY());
            dateView.setText(dateString);
            valueView.setText(valueString);
            highlightSeries.setModel(nearestPoint, SimpleXYSeries.ArrayFormat.XY_VALS_INTERLEAVED);
        }
        // Redraw after changing the model and texts so the highlight and texts appear together.
        plot.redraw();
    }
    /**
     * Series and plot fields are replaced whenever configurePlot runs, so refreshPlots must
     * configure before reloading data.
     */
    private SimpleXYSeries costsLineSeries;
    private SimpleXYSeries costsHighlightSeries;
    private XYPlot costsBarPlot;

    /**
     * barSeries1 holds other costs, barSeries2 repair costs and barSeries3 fuel costs, each as
     * interleaved x and y values in thousands.
     */
    private SimpleXYSeries barSeries1;
    private SimpleXYSeries barSeries2;
    private SimpleXYSeries barSeries3;
    /**
     * Dashed vertical line marking the selected bar.
     */
    private SimpleXYSeries highlightSeries;

    private MaterialCardView fuelConsumptionCard;

    private XYPlot fuelConsumptionPlot;
    private MaterialCardView fuelConsumptionKmCard;

    private XYPlot fuelConsumptionKmPlot;
    /**
     * fuelSeries holds consumption per 100 distance units and fuelKmSeries its inverse, both keyed
     * by event day.
     */
    private SimpleXYSeries fuelSeries;
    private SimpleXYSeries fuelKmSeries;

    /**
     * Dashed selection lines for the two fuel plots, set by showSelectedPoint.
     */
    private SimpleXYSeries fuelHighlightSeries;
    private SimpleXYSeries fuelKmHighlightSeries;

    /**
     * Millis bounds of the last applied period; refreshData receives them on every period change.
     */
    private long rangeStart;
    private long rangeEnd;
    /**
     * Turns the checked chips into a period and reloads everything for it. A period chip must be
     * checked, because its text is read through findViewById on the checked id.
     */
    private void applyPeriodSelection() {
        int typeId = periodTypeGroup.getCheckedChipId();
        int nameId = periodChipGroup.getCheckedChipId();
        // The label text is the key periodModel uses to find the matching period.
        String label = (String) ((Chip) periodChipGroup.findViewById(nameId)).getText();
        boolean isSingleYear = typeId == IdRes.chip_period_type_ownership;

        // periodModel stores the chosen period; getPeriodStart and getPeriodEnd then read its
        // bounds.
        periodModel.applySelection(label, isSingleYear, requireContext());
        rangeStart = periodModel.getPeriodStart();
        rangeEnd = periodModel.getPeriodEnd();

        // Reloads summaries, line plots and bars for the new bounds.
        refreshData(rangeStart, rangeEnd);
    }
    /**
     * Sums event costs into period buckets and draws them as stacked bars. Each bucket covers from
     * its start to the next bucket's start, the last one ending at toExclusive, or open-ended when
     * that is -1. It then sets domain bounds, step and label style for the period type, and
     * selects the latest non-empty bucket.
     */
    private void updateBarChart(long fromInclusive, long toExclusive, ArrayList<BasicCarEventInfo> events) {
        ArrayList<Number> costsLine = new ArrayList<Number>();
        ArrayList<Number> fuelLine = new ArrayList<Number>();
        ArrayList<Number> repairLine = new ArrayList<Number>();
        boolean isYearMode = isYearView();
        boolean isSingleYear = isSingleYearChecked();
        // Buckets come sorted by start from periodModel: one per month, one per calendar year, or
        // one per ownership year, depending on the two flags.
        ArrayList<CostBucket> buckets = periodModel.buildPeriods(fromInclusive, toExclusive, isYearMode, isSingleYear);

        for (BasicCarEventInfo event : events) {
            // Each event goes into the first bucket whose range holds its date; events earlier
            // than the first bucket start are not counted.
            for (int i = 0; i < buckets.size(); i++) {
                CostBucket bucket = buckets.get(i);
                long start = bucket.getStartMillis();
                // Example: with buckets starting at January, February and March and toExclusive
                // -1, a March event of any later date falls into March because the end is
                // Long.MAX_VALUE.
                long end = i == buckets.size() - 1
                        ? (toExclusive != -1 ? toExclusive : Long.MAX_VALUE)
                        : buckets.get(i + 1).getStartMillis();

                // Start is inclusive and end exclusive, so an event at the exact start of a bucket
                // belongs to that bucket, not the one before.
                if (event.getEventDate() >= start && event.getEventDate() < end) {
                    if (event instanceof RepairCarEventInfo) {
                        // A cost of -1 means no cost recorded; such events are matched to a bucket
                        // but add nothing.
                        if (event.getCost() != -1) {
                            bucket.addRepair(event.getCost());
                        }
                    } else if (event instanceof FuelCarEventInfo) {
                        if (event.getCost() != -1) {
                            bucket.addFuel(event.getCost());
                        }
                    } else {
                        if (event.getCost() != -1) {
                            bucket.addOther(event.getCost());
                        }
                    }
                    // Stops after the first matching bucket so an event is never counted twice.
                    break;
                }
            }
        }
        // The largest stacked total in thousands, used for the y bound; it stays 0 when there are
        // no buckets.
        double maxY = 0;
        double barWidth;
        double rangeStart;
        // rangeStart is the left domain bound in plot units and barWidth the spacing between bars:
        // 366 days per calendar year, 1 per ownership year, 31 days per month.
        if (isYearMode) {
            if (buckets.size() != 0) {
                if (!isSingleYear) {
                    // The false-flag year shift of the first bucket start, the same shift used as
                    // the lower bound for empty data below, gives space left of the first bar.
                    rangeStart = millisToDays(periodModel.shiftYear(buckets.get(0).getStartMillis(), false));
                    barWidth = 366;
                } else {
                    // Ownership-year bars sit at x 1, 2, 3 and so on, so the domain starts at 0.
                    rangeStart = 0;
                    barWidth = 1;
                }
            } else {
                rangeStart = 0;
                if (isSingleYear) {
                    barWidth = 1;
                } else {
                    barWidth = 366;
                }
            }

        } else {
            rangeStart = 0;
            if (buckets.size() != 0) {
                // Monthly bars start one month shift before the first bucket, matching the
                // empty-data bounds below.
                rangeStart = millisToDays(periodModel.shiftMonth(buckets.get(0).getStartMillis(), false));
            }
            barWidth = 31;
        }
        for (int i = 0; i < buckets.size(); i++) {
            CostBucket bucket = buckets.get(i);

            // All three totals are converted to thousands before they are stored in the series.
            double other = toThousands(bucket.getOtherTotal());
            double fuel = toThousands(bucket.getFuelTotal());
            double repair = toThousands(bucket.getRepairTotal());

            long start = bucket.getStartMillis();
            double domain;
            // Example: ownership years with 3 buckets give x values 0 + 1 × 1, 0 + 1 × 2 and 0 + 1
            // × 3, which are 1, 2 and 3.
            if (isSingleYear && isYearMode) {
                domain = rangeStart + (barWidth * (i + 1));
            } else {
                // Calendar buckets use the bucket start in whole days, the same unit as the axis
                // labels.
                domain = millisToDays(start);
            }

            costsLine.add(domain);
            costsLine.add(other);
            fuelLine.add(domain);
            fuelLine.add(fuel);
            repairLine.add(domain);
            repairLine.add(repair);

            // The stacked bar height is the sum of all three parts, so the range must fit the
            // largest sum rather than the largest single series.
            double total = other + fuel + repair;
            if (total > maxY) {
                maxY = total;
            }
        }

        // Leaves one bar width of room after the last bar. Example: 3 ownership years give 0 + 1 ×
        // 4 = 4, so the domain 0 to 4 has bars at 1, 2 and 3; 12 months give 31 × 13 = 403 days.
        double rangeEnd = rangeStart + (barWidth * (buckets.size() + 1));

        // barSeries1 receives the other costs and barSeries2 the repair costs, matching the values
        // texts in highlightNearestBarPoint.
        barSeries1.setModel(costsLine, SimpleXYSeries.ArrayFormat.XY_VALS_INTERLEAVED);
        barSeries2.setModel(repairLine, SimpleXYSeries.ArrayFormat.XY_VALS_INTERLEAVED);

        // The fuel list is built either way but stored only when fuel statistics are enabled.
        if (TalnoRaUtil.isFuelStatsEnabled(requireContext())) {
            barSeries3.setModel(fuelLine, SimpleXYSeries.ArrayFormat.XY_VALS_INTERLEAVED);
        }
        // The y axis runs from 0 to 1.1 times the largest total, or 0 to 10 when it is 0.
        setRangeBounds(costsBarPlot, maxY);

        // Without buckets, fixed placeholder bounds are used: 0 to 2 for ownership years, or one
        // shift either side of today.
        if (isYearMode) {
            if (buckets.size() != 0) {
                costsBarPlot.setDomainBoundaries(rangeStart, rangeEnd, BoundaryMode.FIXED);
            } else {
                if (isSingleYear) {
                    costsBarPlot.setDomainBoundaries(0, 2, BoundaryMode.FIXED);
                } else {
                    costsBarPlot.setDomainBoundaries(
                            millisToDays(periodModel.shiftYear(periodModel.getToday(), false)),
                            millisToDays(periodModel.shiftYear(periodModel.getToday(), true)),
                            BoundaryMode.FIXED);
                }
            }

            // One grid step per bar width, so each bar gets one label.
            costsBarPlot.setDomainStep(StepMode.INCREMENT_BY_VAL, barWidth);
            // Bottom labels show the year index or the UTC year, rotated 45 degrees.
            setLabelFormats(true, isSingleYear, costsBarPlot);
            XYGraphWidget.LineLabelStyle lls = costsBarPlot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.BOTTOM);
            lls.setRotation(-45f);
        } else {
            if (buckets.size() != 0) {
                costsBarPlot.setDomainBoundaries(rangeStart, rangeEnd, BoundaryMode.FIXED);
            } else {
                costsBarPlot.setDomainBoundaries(
                        millisToDays(periodModel.shiftMonth(periodModel.getToday(), false)),
                        millisToDays(periodModel.shiftMonth(periodModel.getToday(), true)),
                        BoundaryMode.FIXED);
            }

            costsBarPlot.setDomainStep(StepMode.INCREMENT_BY_VAL, barWidth);
            setLabelFormats(false, false, costsBarPlot);
            XYGraphWidget.LineLabelStyle lls = costsBarPlot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.BOTTOM);
            // Monthly labels are rotated 90 degrees, because a bar every 31 days leaves little
            // width for text.
            lls.setRotation(-90f);
        }


        // Recomputes the plot's bounds so the highlight line below reads the new top of the range.
        costsBarPlot.calculateMinMaxVals();
        // A null point selects the latest non-empty bucket and fills the value texts.
        highlightNearestBarPoint(costsBarPlot, null);
        costsBarPlot.redraw();
    }
    /**
     * Loads all events in the period and refreshes every view from them. Costs are summed by kind
     * and as a running total per day for the line plot, and fuel events give consumption points.
     * The same event list is then passed on to updateBarChart.
     */
    private void refreshData(long fromInclusive, long toExclusive) {
        ArrayList<BasicCarEventInfo> events;
        // Fuel events are loaded only when fuel statistics are enabled, so with them off every
        // fuel figure and plot below stays empty.
        if (TalnoRaUtil.isFuelStatsEnabled(requireContext())) {
            events = statsRepository.queryEvents(EventType.ALL,
                    fromInclusive, toExclusive, null);

        } else {
            events = statsRepository.queryEvents(EventType.ALL_BUT_FUEL,
                    fromInclusive, toExclusive, null);
        }

        // The loop below needs events in ascending date order, because it detects a new day only
        // when the day start grows; the reversed list must therefore be oldest first.
        Collections.reverse(events);
        double total = 0;
        double otherCosts = 0;
        double repairCosts = 0;
        double fuelCosts = 0;

        // -1 marks "no fuel data"; setRangeBounds treats a maximum of -1 like 0 and uses the
        // default range.
        double maxFuelConsumption = -1;
        double maxKmVolumeUnit = -1;

        // minDate is the first day with a cost, the left end of the cost line's data span.
        long minDate = -1;
        long maxFuelDate = -1;
        long minFuelDate = -1;

        // Start of the day currently being summed; -1 until the first costed event.
        long currentCostDay = -1;

        ArrayList<Number> costsLine = new ArrayList<Number>();
        ArrayList<Number> fuelConsumptionLine = new ArrayList<Number>();
        ArrayList<Number> fuelKmConsumptionLine = new ArrayList<Number>();

        for (BasicCarEventInfo event : events) {
            long thisStart;

            // Events without a cost are skipped for totals and the cost line but can still add
            // fuel points below.
            if (event.getCost() != -1) {
                if (event instanceof RepairCarEventInfo) {
                    repairCosts += event.getCost();
                } else if (event instanceof FuelCarEventInfo) {
                    fuelCosts += event.getCost();
                } else {
                    otherCosts += event.getCost();
                }

                // Events are grouped by TalnoRaUtil.startOfDay, so several events on one day give
                // one point.
                thisStart = TalnoRaUtil.startOfDay(event.getEventDate());
                // When a later day begins, the finished day is written with the running total so
                // far. Example: 100 and 50 on day A and then 30 on day B give the point (A, 0.15)
                // here and (B, 0.18) after the loop.
                if (thisStart > currentCostDay) {

                    // The first costed event has no earlier day to write.
                    if (currentCostDay != -1) {
                        costsLine.add(millisToDays(currentCostDay));
                        costsLine.add(toThousands(total));
                    }
                    currentCostDay = thisStart;
                }
                // The total is cumulative across the whole period, so the cost line never goes
                // down for non-negative costs.
                total += event.getCost();

                // Set only once, from the first costed event, which is the earliest because of the
                // ordering.
                if (minDate == -1) {
                    minDate = thisStart;
                }
            }
            // A fuel event without a distance value of -1 adds one point to each fuel plot, dated
            // to its day.
            if (event instanceof FuelCarEventInfo) {
                FuelCarEventInfo fuelCarEventInfo = (FuelCarEventInfo) event;
                // The getDistance value is plotted directly as the consumption per 100 distance
                // units.
                if (fuelCarEventInfo.getDistance() != -1) {
                    double fuelConsumption = fuelCarEventInfo.getDistance();
                    double kml;
                    // Division by zero is avoided by plotting 0 for a zero consumption.
                    if (fuelConsumption == 0) {
                        kml = 0;
                    } else {
                        // Example: a consumption of 8 gives 100 / 8 = 12.5 distance units per
                        // volume unit.
                        kml = 100 / fuelConsumption;
                    }

                    // Fuel points are keyed by day and not grouped, so two fuel events on one day
                    // give two points at the same x.
                    fuelConsumptionLine.add(millisToDays(event.getEventDate()));
                    fuelConsumptionLine.add(fuelConsumption);
                    fuelKmConsumptionLine.add(millisToDays(event.getEventDate()));
                    fuelKmConsumptionLine.add(kml);

                    // First and last fuel dates bound the domain of both fuel plots.
                    if (minFuelDate == -1) {
                        minFuelDate = event.getEventDate();
                    }
                    maxFuelDate = event.getEventDate();
                    if (fuelConsumption > maxFuelConsumption) {
                        maxFuelConsumption = fuelConsumption;
                    }
                    if (kml > maxKmVolumeUnit) {
                        maxKmVolumeUnit = kml;
                    }
                }
            }
        }
        // Writes the last open day, which the loop only writes when a later day starts.
        if (currentCostDay != -1) {
            costsLine.add(millisToDays(currentCostDay));
            costsLine.add(toThousands(total));
        }

        // The model is set before updatePlot so the single-point handling there can replace it
        // with an extended list.
        costsLineSeries.setModel(costsLine, SimpleXYSeries.ArrayFormat.XY_VALS_INTERLEAVED);

        updatePlot(costsLine, costsLinePlot, PlotType.COSTS_LINE_PLOT,
                costsLineSeries, costsHighlightSeries, selectedCostDateView, selectedCostValueView,
                toThousands(total), minDate, currentCostDay, fromInclusive, toExclusive);
        // Both fuel series are filled even when fuel statistics are off, but only drawn and sized
        // when they are on.
        fuelSeries.setModel(fuelConsumptionLine, SimpleXYSeries.ArrayFormat.XY_VALS_INTERLEAVED);
        fuelKmSeries.setModel(fuelKmConsumptionLine, SimpleXYSeries.ArrayFormat.XY_VALS_INTERLEAVED);

        // The fuel cards are shown only with fuel statistics on; the two plots share the fuel date
        // span but have their own y maxima.
        if (TalnoRaUtil.isFuelStatsEnabled(requireContext())) {
            updatePlot(fuelConsumptionLine, fuelConsumptionPlot, PlotType.AVERAGE_FUEL_CONSUMPTION_PLOT,
                    fuelSeries, fuelHighlightSeries, selectedFuelDateView, selectedFuelValueView,
                    maxFuelConsumption, minFuelDate, maxFuelDate, fromInclusive, toExclusive);
            fuelConsumptionCard.setVisibility(View.VISIBLE);
            updatePlot(fuelKmConsumptionLine, fuelConsumptionKmPlot,
                    PlotType.AVERAGE_FUEL_CONSUMPTION_KM_PER_L_PLOT, fuelKmSeries, fuelKmHighlightSeries,
                    selectedFuelKmDateView, selectedFuelKmValueView, maxKmVolumeUnit, minFuelDate,
                    maxFuelDate, fromInclusive, toExclusive);
            fuelConsumptionKmCard.setVisibility(View.VISIBLE);
        } else {
            fuelConsumptionCard.setVisibility(View.GONE);
            fuelConsumptionKmCard.setVisibility(View.GONE);
        }

        // The summary amounts are cast to long, which drops the fraction; 99.9 becomes 99.
        otherCostView.setText((long) otherCosts + " " + TalnoRaUtil.getCurrencyUnit(requireContext()));
        repairCostView.setText((long) repairCosts + " " + TalnoRaUtil.getCurrencyUnit(requireContext()));
        otherCostSummaryView.setText((long) otherCosts + " " + TalnoRaUtil.getCurrencyUnit(requireContext()));
        repairCostSummaryView.setText((long) repairCosts + " " + TalnoRaUtil.getCurrencyUnit(requireContext()));
        if (TalnoRaUtil.isFuelStatsEnabled(requireContext())) {
            fuelCostView.setText((long) fuelCosts + " " + TalnoRaUtil.getCurrencyUnit(requireContext()));
        }
        // total holds the sum of every loaded cost, so with fuel statistics off it excludes fuel.
        totalCostView.setText((long) total + " " + TalnoRaUtil.getCurrencyUnit(requireContext()));
        totalCostSummaryView.setText((long) total + " " + TalnoRaUtil.getCurrencyUnit(requireContext()));

        // Bars use the same event list, already in ascending order.
        updateBarChart(fromInclusive, toExclusive, events);
    }
    /**
     * Sets a fixed domain around a data span in days with padding on both sides. Spans under 32
     * days get 32 days each side, longer spans 10 percent each side, and a single day 62 days each
     * side. Example: 100 to 500 gives 60 to 540, and 100 to 110 gives 68 to 142.
     */
    private void setPaddedDomain(XYPlot plot, double minX, double maxX) {
        double span;
        if (maxX - minX != 0) {
            if (maxX - minX < 32) {
                span = 32;
            } else {
                span = (maxX - minX) * 0.1;
            }
        } else {
            // A zero span would leave no width, so one day of data is centred in 124 days.
            span = 31 * 2;
        }
        plot.setDomainBoundaries(minX - span, maxX + span, BoundaryMode.FIXED);
    }
    /**
     * Sets the y range from maxY and chooses the domain: around the data when there is any,
     * otherwise the requested period, otherwise the 100 days up to today.
     */
    private void setPlotBounds(XYPlot plot, double maxY, long minDate, long maxDate,
                               long fromInclusive, long toExclusive) {
        setRangeBounds(plot, maxY);

        // minDate -1 means the series has no data points.
        if (minDate != -1) {
            setPaddedDomain(plot, millisToDays(minDate), millisToDays(maxDate));
        } else if (fromInclusive != -1 && toExclusive != -1 && toExclusive > fromInclusive) {
            // Used only when both period bounds are known and in order; open or empty periods fall
            // to the last case.
            plot.setDomainBoundaries(millisToDays(fromInclusive),
                    millisToDays(toExclusive), BoundaryMode.FIXED);
        } else {
            // Default window of 100 days ending today when neither data nor a bounded period is
            // available.
            plot.setDomainBoundaries(
                    millisToDays(periodModel.getToday()) - 100,
                    millisToDays(periodModel.getToday()), BoundaryMode.FIXED);
        }
    }

    /**
     * Installs label formats for the left and bottom edges of a plot. The bottom format depends on
     * the two flags, which are captured when this is called, so updateBarChart calls it again when
     * the period type changes.
     */
    private void setLabelFormats(boolean isYearView, boolean isSingleYear, XYPlot plot) {
        plot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.LEFT).setFormat(new Format() {
            @Override
            public StringBuffer format(Object object, @NonNull StringBuffer buffer, @NonNull FieldPosition field) {
                Number num = (Number) object;
                double value = num.doubleValue();
                String formatted;
                // Values are shortened with k, m or b suffixes at 1,000, 1,000,000 and
                // 1,000,000,000. Example: 1500 gives formatTwoDecimals(1.5) followed by k.
                if (value < 1000) {
                    formatted = TalnoRaUtil.formatTwoDecimals(value);
                } else if (value < 1_000_000) {
                    formatted = TalnoRaUtil.formatTwoDecimals(value / 1_000) + "k";
                } else if (value < 1_000_000_000) {
                    formatted = TalnoRaUtil.formatTwoDecimals(value / 1_000_000) + "m";
                } else {
                    formatted = TalnoRaUtil.formatTwoDecimals(value / 1_000_000_000) + "b";
                }
                buffer.append(formatted);
                return buffer;
            }

            @Override
            public Object parseObject(String s, @NonNull ParsePosition parsePosition) {
                // Labels are formatted only; parsing is never needed, so it returns null.
                return null;
            }
        });
        plot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.BOTTOM).setFormat(new Format() {
            @Override
            public StringBuffer format(Object object, @NonNull StringBuffer buffer, @NonNull FieldPosition field) {
                // Year views print either the year index or the UTC year of the day value; other
                // views print a short month and two-digit year.
                if (isYearView) {
                    if (isSingleYear) {
                        // In ownership-year mode x is the year index 1, 2, 3 and so on, printed as
                        // a plain number.
                        buffer.append(((Number) object).longValue());
                    } else {
                        // Day values are UTC midnights, so the year is read in UTC to avoid
                        // shifting into a neighbouring year.
                        DateFormat dateFormatter = new SimpleDateFormat("yyyy", getResources().getConfiguration().locale);
                        dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                        buffer.append(dateFormatter.format(new Date(((Number) object).longValue() * (24 * 60 * 60 * 1000))));
                    }
                } else {
                    DateFormat dateFormat = new SimpleDateFormat("MMM", getResources().getConfiguration().locale);
                    // x values are UTC midnights, so the labels are read in UTC too.
                    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    Date d = new Date(((Number) object).longValue() * (24 * 60 * 60 * 1000));
                    String month = dateFormat.format(d);
                    // Month names are cut to three characters so all labels have the same width.
                    if (month.length() > 3) {
                        month = month.substring(0, 3);
                    }
                    // Normalises one month spelling; highlightNearestBarPoint applies the same
                    // substitution so both texts match.
                    if (month.equals("мая")) {
                        month = "май";
                    }
                    ((SimpleDateFormat) dateFormat).applyPattern("yy");
                    // The same formatter is switched to a two-digit year for the same date, so the
                    // label reads like month followed by two-digit year.
                    String yearShort = dateFormat.format(d);

                    buffer.append(month);
                    buffer.append(" ");
                    buffer.append(yearShort);
                }
                return buffer;
            }

            @Override
            public Object parseObject(String s, @NonNull ParsePosition parsePosition) {
                return null;
            }
        });
    }
    /**
     * Sets a fixed y range from 0. Both 0 and -1 mean no data and give 0 to 10; otherwise the top
     * is 10 percent above the maximum, so 20 gives 22.
     */
    private void setRangeBounds(XYPlot plot, double maxY) {
        if (maxY != 0 && maxY != -1) {
            plot.setRangeBoundaries(0, maxY * 1.1, BoundaryMode.FIXED);
        } else {
            plot.setRangeBoundaries(0, 10, BoundaryMode.FIXED);
        }
    }
    /**
     * Swaps the summary layouts by the fuel statistics setting; refreshPlots calls it again after
     * the setting may have changed.
     */
    private void updateLayoutVisibility() {
        if (TalnoRaUtil.isFuelStatsEnabled(requireContext())) {
            extendedSummaryLayout.setVisibility(View.VISIBLE);
            basicSummaryLayout.setVisibility(View.GONE);
        } else {
            extendedSummaryLayout.setVisibility(View.GONE);
            basicSummaryLayout.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Applies bounds to a line plot, pads a lone point into a visible line and selects the latest
     * point. data is the list already given to the series.
     */
    private void updatePlot(ArrayList<Number> data, XYPlot plot,
                            PlotType type, SimpleXYSeries series,
                            SimpleXYSeries highlightSeries,
                            TextView dateView, TextView valueView,
                            double maxY, long minDate, long maxDate,
                            long fromInclusive, long toExclusive) {
        // Bounds must be set before the plot's bounds are read below.
        setPlotBounds(plot, maxY, minDate, maxDate, fromInclusive, toExclusive);
        // Updates the plot's bounds so getMinX and getMinY return the values just set.
        plot.calculateMinMaxVals();

        // A single point gets a starting point at the lower left corner so that a line is drawn
        if (data.size() == 2 && fromInclusive != -1) {
            // Two entries are one x,y pair. Inserting y and then x at index 0 puts a point at the
            // lower left before it, so the line runs from the corner to the real point, which
            // stays last and is the one selected below.
            data.add(0, plot.getBounds().getMinY().doubleValue());
            data.add(0, plot.getBounds().getMinX().longValue());
            series.setModel(data, SimpleXYSeries.ArrayFormat.XY_VALS_INTERLEAVED);
        }

        // A null point picks the last point, so the newest value is shown after every refresh.
        showSelectedPoint(plot, type, series,
                highlightSeries, dateView, valueView, null);
        
    }

    /**
     * Rebuilds all four plots from scratch and reloads data, for use after settings such as units
     * or fuel statistics change. clear() removes the old series, configurePlot creates new ones
     * and assigns their fields, and only then can reloadData fill them.
     */
    public void refreshPlots() {
        // Each plot is cleared before configuring, because configurePlot adds series and would
        // otherwise stack new ones onto the old ones.
        costsLinePlot.clear();
        configurePlot(costsLinePlot, PlotType.COSTS_LINE_PLOT);
        costsBarPlot.clear();
        configurePlot(costsBarPlot, PlotType.COSTS_BAR_PLOT);
        fuelConsumptionPlot.clear();
        configurePlot(fuelConsumptionPlot, PlotType.AVERAGE_FUEL_CONSUMPTION_PLOT);
        fuelConsumptionKmPlot.clear();
        configurePlot(fuelConsumptionKmPlot, PlotType.AVERAGE_FUEL_CONSUMPTION_KM_PER_L_PLOT);
        // Must follow configurePlot, because refreshData writes into the series fields that
        // configurePlot creates.
        reloadData();
        updateLayoutVisibility();
    }

    /**
     * Rereads the buy date and first event date, resets both chip groups to their defaults and
     * applies the default period. Ownership periods become the default when a buy date exists, and
     * calendar ones when it does not.
     */
    public void reloadData() {
        carBuyDate = statsRepository.getCarBuyDate(requireContext());

        // periodModel needs the current dates before it can build labels or periods.
        periodModel.setStartDate(carBuyDate);

        boolean fuelOnly = TalnoRaUtil.isFuelStatsEnabled(requireContext());
        periodModel.setFirstEventDate(statsRepository.getFirstEventDate(fuelOnly));

        // If a check changes the selection, the period-type listener also runs and rebuilds the
        // chips; the explicit calls below cover the case where nothing changes.
        if (carBuyDate == -1) {
            periodTypeGroup.check(IdRes.chip_period_type_calendar);
            periodChipGroup.check(IdRes.chip_period_default);
        } else {
            periodTypeGroup.check(IdRes.chip_period_type_ownership);
            periodChipGroup.check(IdRes.chip_period_default);
        }

        // Chips must match the period type before applyPeriodSelection reads the checked chip's
        // label.
        refreshPeriodChips();
        applyPeriodSelection();
    }
    /**
     * No setup here; views and data are set up in onCreateView.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Inflates the layout, wires the chip listeners, creates the repository and period model,
     * finds the views and configures the plots, and then restores or picks the initial period. The
     * views used by configurePlot are found before it is called, and the listeners only run once a
     * check happens, which is after statsRepository and periodModel exist.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.fragment_stats, container, false);

        periodTypeGroup = view.findViewById(IdRes.chip_group_period_type);
        periodChipGroup = view.findViewById(IdRes.chip_group_period);

        // Every change of period type resets the period chip to the default, rebuilds the chips
        // and applies the period. Ownership without a buy date is refused with a dialog and falls
        // back to calendar periods.
        periodTypeGroup.setOnCheckedStateChangeListener((group, checkedId) -> {
            if (group.getCheckedChipId() == IdRes.chip_period_type_ownership) {
                // Periods by ownership years need the purchase date of the car
                if (carBuyDate == -1) {
                    // The dialog names the car and offers to open the garage screen through the
                    // host activity's launcher, which requires the host to be MainActivity.
                    new MaterialAlertDialogBuilder(requireContext())
                            .setTitle(getString(StringRes.dialog_no_buy_date_title))
                            .setMessage(getString(StringRes.dialog_no_buy_date_message,
                                    statsRepository.getCarName(requireContext())))
                            .setPositiveButton(android.R.string.ok, (dialog, id) -> {
                        Intent intent = new Intent(requireActivity(), GarageActivity.class);
                        ((MainActivity) requireActivity()).getActivityLauncher().launch(intent);
                            })
                            .setIcon(DrawableIds.ic_dialog)
                            .show();
                    // Checking calendar runs this listener again, now in the else branch, which
                    // rebuilds the chips for calendar periods.
                    periodTypeGroup.check(IdRes.chip_period_type_calendar);
                } else {
                    // The default chip is checked first so the checked label read by
                    // applyPeriodSelection exists after the rebuild.
                    periodChipGroup.check(IdRes.chip_period_default);
                    refreshPeriodChips();
                    applyPeriodSelection();
                }
            } else {
                periodChipGroup.check(IdRes.chip_period_default);
                refreshPeriodChips();
                applyPeriodSelection();
            }
        });

        // The repository reads the buy date here so the period model and the initial chip choice
        // use it.
        statsRepository = new TalnoRaDatabase(requireContext());
        carBuyDate = statsRepository.getCarBuyDate(requireContext());

        // The period model starts from the buy date, today's date in UTC millis from the date
        // picker, and the first event date, considering fuel events only when fuel statistics are
        // enabled.
        periodModel = new DatePeriods(
                carBuyDate,
                com.google.android.material.datepicker.MaterialDatePicker.todayInUtcMilliseconds(),
                statsRepository.getFirstEventDate(TalnoRaUtil.isFuelStatsEnabled(requireContext())));

        // Any change of the checked period chip reapplies the period and reloads the data.
        periodChipGroup.setOnCheckedStateChangeListener((group, checkedId) -> applyPeriodSelection());

        fuelCostView = view.findViewById(IdRes.text_fuel_cost);

        basicSummaryLayout = view.findViewById(IdRes.layout_summary_basic);
        extendedSummaryLayout = view.findViewById(IdRes.layout_summary_extended);
        totalCostSummaryView = view.findViewById(IdRes.text_total_cost_summary);
        repairCostSummaryView = view.findViewById(IdRes.text_repair_cost_summary);
        otherCostSummaryView = view.findViewById(IdRes.text_other_cost_summary);
        totalCostView = view.findViewById(IdRes.text_total_cost);
        repairCostView = view.findViewById(IdRes.text_repair_cost);
        otherCostView = view.findViewById(IdRes.text_other_cost);
        selectedCostDateView = view.findViewById(IdRes.text_selected_cost_date);
        selectedCostValueView = view.findViewById(IdRes.text_selected_cost_value);
        selectedFuelDateView = view.findViewById(IdRes.text_selected_fuel_date);
        selectedFuelValueView = view.findViewById(IdRes.text_selected_fuel_value);
        selectedFuelKmDateView = view.findViewById(IdRes.text_selected_fuel_km_date);
        selectedFuelKmValueView = view.findViewById(IdRes.text_selected_fuel_km_value);
        selectedDateView = view.findViewById(IdRes.text_selected_bar_date);
        selectedBarValueView = view.findViewById(IdRes.text_selected_bar_value);
        selectedLineValueView = view.findViewById(IdRes.text_selected_line_value);
        selectedThirdValueView = view.findViewById(IdRes.text_selected_third_value);
        thirdSeriesLayout = view.findViewById(IdRes.layout_third_series);
        // Run after the summary layouts are found and before the plots, so the right summary is
        // visible from the start.
        updateLayoutVisibility();

        costsLinePlot = view.findViewById(IdRes.plot_costs_line);
        // The selected-value views and thirdSeriesLayout are assigned above, because configurePlot
        // captures or changes them.
        configurePlot(costsLinePlot, PlotType.COSTS_LINE_PLOT);
        costsBarPlot = view.findViewById(IdRes.plot_costs_bar);
        configurePlot(costsBarPlot, PlotType.COSTS_BAR_PLOT);

        fuelConsumptionCard = view.findViewById(IdRes.card_fuel_consumption);
        fuelConsumptionPlot = view.findViewById(IdRes.plot_fuel_consumption);
        configurePlot(fuelConsumptionPlot, PlotType.AVERAGE_FUEL_CONSUMPTION_PLOT);

        fuelConsumptionKmCard = view.findViewById(IdRes.card_fuel_km);
        fuelConsumptionKmPlot = view.findViewById(IdRes.plot_fuel_km);
        configurePlot(fuelConsumptionKmPlot, PlotType.AVERAGE_FUEL_CONSUMPTION_KM_PER_L_PLOT);

        // Restores the saved period only when both the type id and the period label were saved;
        // otherwise the default for the buy date is used.
        if (savedInstanceState != null &&
                savedInstanceState.containsKey("com.torsavex.android.carapps.talnora.action.SAVED_PERIOD_TYPE")
                && savedInstanceState.containsKey("com.torsavex.android.carapps.talnora.action.SAVED_PERIOD_NAME")) {
            // Checking the saved type may run the period-type listener, which also rebuilds the
            // chips and applies the default period.
            periodTypeGroup.check(savedInstanceState.getInt("com.torsavex.android.carapps.talnora.action.SAVED_PERIOD_TYPE"));
            refreshPeriodChips();
            String targetName = savedInstanceState.getString("com.torsavex.android.carapps.talnora.action.SAVED_PERIOD_NAME");

            // Period chips are inflated anew, so the saved chip is found by its label rather than
            // by its view id.
            for (int i = 0; i < periodChipGroup.getChildCount(); i++) {
                View view2 = periodChipGroup.getChildAt(i);
                if (view2 instanceof Chip) {
                    Chip dateTab = (Chip) view2;
                    if (((String) dateTab.getText()).equals(targetName)) {
                        // Checking a different chip runs the period chip listener, which applies
                        // the period immediately.
                        periodChipGroup.check(dateTab.getId());
                        break;
                    }
                }
            }
            // Applies again in case the saved chip was already checked and no listener ran; if the
            // label matches no chip, the chip checked earlier is used.
            applyPeriodSelection();
        } else {
            // With no saved state, ownership periods are chosen when a buy date exists and
            // calendar periods when it does not.
            if (carBuyDate == -1) {
                periodTypeGroup.check(IdRes.chip_period_type_calendar);
            } else {
                periodTypeGroup.check(IdRes.chip_period_type_ownership);
            }
            // Applies the period for the initial check; the chip rebuild follows, as the trailing
            // comment notes.
            applyPeriodSelection();
            refreshPeriodChips(); // Create Date Tabs
        }

        return view;
    }

    /**
     * Saves the checked period type id and the checked period chip's label so onCreateView can
     * restore the same selection.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("com.torsavex.android.carapps.talnora.action.SAVED_PERIOD_TYPE", periodTypeGroup.getCheckedChipId());
        // A period chip must be checked here, because its text is read through the checked id; the
        // label is saved because restored chips get new view ids.
        outState.putString("com.torsavex.android.carapps.talnora.action.SAVED_PERIOD_NAME", ((Chip) (periodChipGroup.findViewById(periodChipGroup.getCheckedChipId()))).getText().toString());
    }
}
