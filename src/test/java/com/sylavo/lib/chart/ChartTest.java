/*
 * Draws BarChart and LineChart on a Canvas subclass that records every drawLines call, then
 * compares the points with positions worked out from mChartBound and the label ranges. The bar
 * test checks that points outside the label ranges are clamped to the edges of the bound. The line
 * test checks three things: labels set after the data still place it, a height is chosen when none
 * is given, and the grid bitmap is drawn at the view's origin.
 */
package com.sylavo.lib.chart;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

/** JOBS 26: BarChart draws its series over the labelled grid. */
@RunWith(RobolectricTestRunner.class)
public class ChartTest {

    @Test
    public void barChartDrawsTheSeriesWhereTheLabelsPlaceItClampedToTheEdges() {
        // X labels span 0 to 100 and Y labels 0 to 50; measure and layout at 400 by 300 size the
        // chart before it draws.
        BarChart chart = new BarChart(RuntimeEnvironment.getApplication(), null);
        chart.setXLabel(0f, 100f, 5, new DecimalFormat("0"));
        chart.setYLabel(0f, 50f, 6, new DecimalFormat("0"));
        chart.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        chart.layout(0, 0, 400, 300);
        assertEquals(300, chart.getHeight());
        // Three x values and four y values give only three points, so the extra y value 99 is not
        // drawn.
        chart.setDataSeries(new Float[]{0f, 50f, 150f}, new Float[]{25f, -10f, 50f, 99f});

        final List<float[]> lines = new ArrayList<>();
        // The Canvas copies only the range passed to each drawLines call and ignores all other
        // drawing.
        chart.draw(new Canvas(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawLines(float[] points, int offset, int count, Paint paint) {
                lines.add(Arrays.copyOfRange(points, offset, offset + count));
            }
        });

        RectF bound = chart.mChartBound;
        assertTrue(bound.width() > 0 && bound.height() > 0);
        // Traced: (0, 25) is the left edge at half height, (50, -10) is the middle with -10
        // clamped to the bottom, and (150, 50) has x clamped to the right with 50 at the top; one
        // call holds both segments.
        float[] p0 = {bound.left, bound.bottom - bound.height() / 2};
        float[] p1 = {bound.left + bound.width() / 2, bound.bottom};
        float[] p2 = {bound.right, bound.top};
        float[] expected = {p0[0], p0[1], p1[0], p1[1], p1[0], p1[1], p2[0], p2[1]};
        assertEquals(1, lines.size());
        assertArrayEquals(expected, lines.get(0), 0.01f);

        // No assertions follow: an empty series and a chart without X labels are only expected not
        // to throw.
        chart.setDataSeries(new Float[0], new Float[0]);
        BarChart hidden = new BarChart(RuntimeEnvironment.getApplication(), null);
        hidden.showXLabel(false);
        hidden.setYLabel(0f, 50f, 6, new DecimalFormat("0"));
    }

    /** JOBS 3: the card's trend, drawn inside the padding, kept to the labels and open-ended heights. */
    @Test
    public void lineChartFollowsNewLabelsStaysInsideItsPaddingAndTakesAnOpenHeight() {
        LineChart chart = new LineChart(RuntimeEnvironment.getApplication(), null);
        // Padding of 20 on every side, inside which the chart bound must sit.
        chart.setPadding(20, 20, 20, 20);
        chart.setXLabel(0f, 100f, 5, new DecimalFormat("0"));
        chart.setYLabel(0f, 50f, 6, new DecimalFormat("0"));
        chart.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // With the height left UNSPECIFIED, the chart is expected to measure 440 high at a width
        // of 400.
        assertEquals(440, chart.getMeasuredHeight());
        chart.layout(0, 0, 400, 440);
        // The data is set first and the labels changed after; with Y at 0 to 100 and X at 0 to
        // 200, (0, 0) falls at the bottom left and (100, 50) at the centre only if the new labels
        // are used.
        chart.setDataSeries(new Float[]{0f, 100f}, new Float[]{0f, 50f});
        chart.setYLabel(0f, 100f, 6, new DecimalFormat("0"));
        chart.setXLabel(0f, 200f, 5, new DecimalFormat("0"));

        final List<float[]> lines = new ArrayList<>();
        final float[] bitmapAt = new float[2];
        chart.draw(new Canvas(Bitmap.createBitmap(400, 440, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawLines(float[] points, int offset, int count, Paint paint) {
                lines.add(Arrays.copyOfRange(points, offset, offset + count));
            }

            @Override
            public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
                bitmapAt[0] = left;
                bitmapAt[1] = top;
            }
        });
        RectF bound = chart.mChartBound;
        float[] expected = {bound.left, bound.bottom, bound.centerX(), bound.centerY()};
        assertArrayEquals(expected, lines.get(0), 0.01f);
        // Borders and grid are drawn into the bitmap at view coordinates: it must sit at the
        // view's origin and reach past the bottom right corner of the chart.
        assertArrayEquals(new float[]{0f, 0f}, bitmapAt, 0f);
        assertTrue(chart.mChartBitmap.getWidth() > bound.right && chart.mChartBitmap.getHeight() > bound.bottom);

        // Clearing the series after drawing is only expected not to throw.
        chart.setDataSeries(new Float[0], new Float[0]);
    }
}
