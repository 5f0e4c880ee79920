/*
 * Draws a 24-hour rhythm as two line series on one chart. Brightness is drawn against the left
 * axis and colour temperature against the right. The data comes from a map of hour to
 * Util.CwLevel that was handed over through Global.takePendingValue. Hours with no entry are left
 * out of both series. Selecting a point animates the view to centre on it.
 */
package com.oe.platform.android.styles.sim

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.listener.OnChartValueSelectedListener
import com.github.mikephil.charting.utils.ColorTemplate
import com.oe.platform.android.base.TitleBarFragment
import com.oe.platform.android.constant.Global
import com.oe.platform.android.util.UiUtils
import com.oe.platform.android.white.neutral.R
import com.ws.utils.Util
import kotlin.math.roundToInt

class RhythmChartFragment : TitleBarFragment(), OnChartValueSelectedListener {
    // Views of frag_sim_rhythm_chart, looked up in the current view.
    private val llTitle get() = view?.findViewById<LinearLayout>(R.id.llTitle)
    private val ivBack get() = requireView().findViewById<View>(R.id.ivBack)
    private val chart get() = requireView().findViewById<LineChart>(R.id.chart)
    private var rhythmLevels: HashMap<Int, Util.CwLevel>? = null

    override fun createTitleBar(): LinearLayout? {
        return llTitle
    }

    override fun createContentView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): LinearLayout {
        return inflater.inflate(R.layout.frag_sim_rhythm_chart, container, false) as LinearLayout
    }

    override fun onNothingSelected() {

    }

    override fun onValueSelected(e: Entry, h: Highlight) {
        // Using the axis of the dataset the entry belongs to puts a brightness point in left-axis
        // units and a colour temperature point in right-axis units; the animation lasts 500 ms.
        chart.centerViewToAnimated(e.x, e.y, chart.data.getDataSetByIndex(h.dataSetIndex).axisDependency, 500)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ivBack.setOnClickListener {
            popBackStackSafely()
        }

        chart.setOnChartValueSelectedListener(this)

        chart.getDescription().setEnabled(false)

        // enable touch gestures
        chart.setTouchEnabled(true)

        // enable scaling and dragging
        chart.setDragDecelerationFrictionCoef(0.9f)
        chart.setDragEnabled(true)
        chart.setScaleEnabled(true)
        chart.setDrawGridBackground(false)
        chart.setHighlightPerDragEnabled(true)

        // if disabled, scaling can be done on x- and y-axis separately
        chart.setPinchZoom(true)

        // set an alternative background color
        chart.setBackgroundColor(Color.LTGRAY)

        // Entries are placed at x equal to the hour, so this axis spans hours 0 to 23.
        val x = chart.getXAxis()
        x.setTextSize(11f)
        x.setTextColor(Color.WHITE)
        x.setDrawGridLines(false)
        x.setDrawAxisLine(false)
        x.mAxisMaximum

        val leftAxis = chart.getAxisLeft()
        leftAxis.setTextColor(ColorTemplate.getHoloBlue())
        // The fixed range from -20 to 120 leaves room above and below the 0 to 100 brightness
        // percentages plotted against it.
        leftAxis.setAxisMaximum(120f)
        leftAxis.setAxisMinimum(-20f)
        leftAxis.setDrawGridLines(true)
        leftAxis.setGranularityEnabled(true)

        val rightAxis = chart.getAxisRight()
        rightAxis.setTextColor(Color.YELLOW)
        // The fixed range from 2000 to 7000 contains every value the conversion below can produce,
        // which is 2700 to 6000.
        rightAxis.setAxisMaximum(7000f)
        rightAxis.setAxisMinimum(2000f)
        rightAxis.setDrawGridLines(false)
        rightAxis.setDrawZeroLine(false)
        rightAxis.setGranularityEnabled(false)


        // The value must have been left as a HashMap keyed by hour; taking it removes it from
        // Global, so it is consumed once and kept here for later views of this fragment.
        val values2 = rhythmLevels ?: (Global.takePendingValue() as? HashMap<Int, Util.CwLevel> ?: HashMap()).also { rhythmLevels = it }
        val values = ArrayList<Entry>()
        val values3 = ArrayList<Entry>()
        // Only keys 0 to 23 are read; a missing hour is skipped in both series, so the lines join
        // the neighbouring hours.
        for (i in 0..23) {
            val cwLevel = values2[i] ?: continue
            // Brightness is scaled by 100, so 0.5 plots as 50 on the left axis.
            values.add(Entry(i.toFloat(), (cwLevel.brightness * 100).toFloat()))
            // 2700K at full warm ratio up to 6000K, rounded to 100K steps
            var colorTemp = ((1 - cwLevel.warmRatio) * 3300 / 100.0).roundToInt() * 100 + 2700
            // Example: warmRatio 0.25 gives 0.75 * 3300 / 100 = 24.75, which rounds to 25, then
            // 2500 + 2700 = 5200; a ratio of 1 gives 2700 and 0 gives 6000.
            values3.add(Entry(i.toFloat(), colorTemp.toFloat()))
        }

        // create a dataset and give it a type
        var set1 = LineDataSet(values, UiUtils.getStringRes(R.string.brightness))
        // Tying this set to the left axis is what makes onValueSelected centre its points in
        // brightness units.
        set1.setAxisDependency(YAxis.AxisDependency.LEFT)
        set1.setColor(ColorTemplate.getHoloBlue())
        set1.setCircleColor(ColorTemplate.getHoloBlue())
        set1.setLineWidth(2f)
        set1.setCircleRadius(3f)
        set1.setFillAlpha(65)
        set1.setFillColor(ColorTemplate.getHoloBlue())
        set1.setDrawCircleHole(false)
        set1.setDrawValues(false)
        // Both sets share this highlight colour, so a selected point looks the same on either
        // line.
        set1.setHighLightColor(Color.rgb(244, 117, 117))

        var set2 = LineDataSet(values3, UiUtils.getStringRes(R.string.color_temp))
        // The right axis carries the colour temperature values, matching the 2000 to 7000 range
        // set above.
        set2.setAxisDependency(YAxis.AxisDependency.RIGHT)
        set2.setColor(Color.YELLOW)
        set2.setCircleColor(Color.YELLOW)
        set2.setLineWidth(2f)
        set2.setCircleRadius(3f)
        set2.setFillAlpha(65)
        set2.setFillColor(Color.YELLOW)
        set2.setDrawCircleHole(false)
        set2.setDrawValues(false)
        set2.setHighLightColor(Color.rgb(244, 117, 117))

        // create a data object with the datasets
        var data = LineData(set1, set2)
        data.setValueTextColor(Color.WHITE)
        data.setValueTextSize(9f)

        // set data
        chart.setData(data)
        // Forces a redraw so the new data is shown at once.
        chart.invalidate()
    }
}
