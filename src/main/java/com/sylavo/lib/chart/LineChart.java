package com.sylavo.lib.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;

import java.text.DecimalFormat;

/**
 * <dl>
 * <dd>Description: Line chart drawing a data series over a labelled grid.</dd>
 * <dl>
 */
public class LineChart extends BaseChart{
	private Float[] mXSeries;
	private Float[] mYSeries;
	/**
	 * the x, y value of point on the line in bitmap coordinate
	 */	
	private float[] mXYLine;
	
	private String[] mXLabel;
	private String[] mYLabel;
	
    private float[] mXLabelValue;
	private float[] mYLabelValue;
	
	private DecimalFormat mXLabelFormat;
	private DecimalFormat mYLabelFormat;
	
	public LineChart(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		//Draw the line on the chart sketchboard
		if(mXSeries != null && mYSeries != null){
			// The data line goes on the view canvas above the bitmap, so changing data never needs
			// the bitmap redrawn.
			canvas.drawLines(mXYLine, 0, mXYLine.length, mXYLinePaint);
		}
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Draw label
		DrawLineChartBoardLabel(mChartCanvas);

		// The base call replaced mChartBound and the bitmap. Labels were redrawn on the new canvas
		// above, and the points must be remapped to the new bounds.
		if(mXSeries != null && mYSeries != null){
			calculateXYLine();
		}
	}
	
	/**
	 * Draw label of board, such as label of X axis or label of Y axis, etc
	 */
    private void DrawLineChartBoardLabel(Canvas canvas){
	  // Needs the canvas from changeSize, both axes set and formatted labels for each shown axis.
	  // Until then, nothing is drawn.
	  if(canvas != null && mXLabelValue != null && (!mShowXLabel || mXLabel!= null)){
	    if(mYLabelValue != null && (!mShowYLabel || mYLabel!= null)){
	      RectF xlabelBound = new RectF(
	          0, 
	          canvas.getHeight() - mMaxXLabelBound.height(), 
	          canvas.getWidth(), 
	          canvas.getHeight());
	      RectF ylabelBound = new RectF(
	          0,
	          0,
	          mMaxYLabelBound.width(),
	          canvas.getHeight());
	      // Erase the background of the label areas
	      canvas.drawRect(xlabelBound, mLabelBackgroundPaint);
	      canvas.drawRect(ylabelBound, mLabelBackgroundPaint);

	      // Draw the X coordinate system	
	      if(mShowXLabel){
		    float x = mChartBound.left;
		    // Find out max of bottom margin of chart between x-label and y-label
		    float bottomMargin = Math.max(CHART_MARGIN, mMaxYLabelBound.height() / 2);
		    // The baseline lies one label height below the bottom margin, so the text hangs fully
		    // under the chart.
		    float y = mChartBound.bottom + bottomMargin + mMaxXLabelBound.height();
		    // n labels give n - 1 equal slices across the chart width.
		    float offset = mChartBound.width() / (mXLabelValue.length - 1);
		    for (String label : mXLabel) {
				canvas.drawText(label, x, y, mXLabelPaint);
				x += offset;
		    }
		  }

		  // draw the Y coordinate system
		  if(mShowYLabel){
		    float x = mChartBound.left - CHART_MARGIN;
		    // Half a label height below the bottom border roughly centres the first label on it.
		    // Labels then climb, so mYLabelValue[0] is at the bottom.
		    float y = mChartBound.bottom + mMaxYLabelBound.height() / 2;
		    float offset = mChartBound.height() / (mYLabelValue.length -1);
		    for (String label : mYLabel) {
				canvas.drawText(label, x, y, mYLabelPaint);
				y -= offset;
		    }
		  }

		  // gridlines X
		  float[] xlines = new float[mXLabelValue.length << 2];
		  float offset = mChartBound.width() / (mXLabelValue.length - 1);
		  float x = mChartBound.right;
		  // Lines run from the right border leftwards, four floats each. Drawing from offset 4
		  // with (n - 2) * 4 floats skips both borders; 5 labels draw floats 4 to 15.
		  for(int i = 0; i < mXLabelValue.length << 2; i += 4){
		    xlines[i] = x;
		    xlines[i + 1] = mChartBound.top;
		    xlines[i + 2] = x;
		    xlines[i + 3] = mChartBound.bottom;
	        x -= offset;
		  }
		  // gridlines Y
		  float[] ylines = new float[mYLabelValue.length << 2];
		  offset = mChartBound.height() / (mYLabelValue.length - 1);
		  float y = mChartBound.top;
		  for(int i = 0; i < mYLabelValue.length << 2; i += 4){
		    ylines[i] = mChartBound.left;
		    ylines[i + 1] = y;
		    ylines[i + 2] = mChartBound.right;
		    ylines[i + 3] = y;
		    y += offset;
		  }

		  // draw the inner grid lines, skipping the border lines
		  canvas.drawLines(xlines, 4, (mXLabelValue.length - 2) << 2, mChartInnerGridPaint);
		  // For Y this skips the top border first and the bottom border last.
		  canvas.drawLines(ylines, 4, (mYLabelValue.length - 2) << 2, mChartInnerGridPaint);
		}
	  }
	}
	
	/**
	 * Only remeasures; the chart bound and bitmap are not resized until changeSize runs.
	 */
	public void setXLabelFormat(DecimalFormat df) {
		mXLabelFormat = df;
		FormatXLabel();
	}
	/**
	 * set X Axis properties
	 *
	 * @param start the start value of X
	 * @param end the end value of  X
	 * @param num the number of slices
	 * @param format values formatter
	 */
	public void setXLabel(float start, float end, int num, DecimalFormat format) {
	  // num must be at least 2 because the step divides by num - 1. Example: start 10, end 50, num
	  // 3 gives 10, 30, 50.
	  mXLabelValue = new float[num];
	  float delt = (end - start) / (num - 1);
	
	  for(int i = 0; i < num; i++){
	  	mXLabelValue[i] = start + i * delt;
	  }
	
	  mXLabelFormat = format;
	  // Labels are measured before changeSize because it sizes mChartBound from mMaxXLabelBound.
	  // They are redrawn after it because it replaces the bitmap.
	  FormatXLabel();
	
	  changeSize();
	
	  DrawLineChartBoardLabel(mChartCanvas);

	  // The points are mapped again to the new labels and bound.
	  if(mXSeries != null && mYSeries != null){
	    calculateXYLine();
	  }
	}
	
	/**
	 * Uses the current text size of mXLabelPaint. When hidden, mXLabel keeps old strings and the
	 * bound shrinks to 1 x 1.
	 */
	private void FormatXLabel() {
		Rect bound = new Rect();
		
		int maxWidth = 0, maxHeight = 0;
		
		if(mShowXLabel){
  			mXLabel = new String[mXLabelValue.length];
  			for(int i = 0; i < mXLabelValue.length; i++){
  				mXLabel[i] = mXLabelFormat.format(mXLabelValue[i]);
  				mXLabelPaint.getTextBounds(mXLabel[i], 0, mXLabel[i].length(), bound);
  				maxWidth = Math.max(maxWidth, bound.width());
  				maxHeight = Math.max(maxHeight, bound.height());
  			}
		}
		
		mMaxXLabelBound = new RectF(0, 0, maxWidth + 1, maxHeight + 1);
	}
	
    public void setYLabelFormat(DecimalFormat df) {
		mYLabelFormat = df;
		FormatYLabel();
	}
	
    /**
     * set Y Axis properties
     * 
     * @param start start value of Y
     * @param end end value of Y
     * @param num the number of Slices value in total
     * @param format values formatter
     */
	public void setYLabel(float start, float end, int num, DecimalFormat format) {
	  mYLabelValue = new float[num];
	  float delt = (end - start) / (num - 1);

	  for(int i = 0; i < num; i++){
	    mYLabelValue[i] = start + i * delt;
	  }
	
	  mYLabelFormat = format;
	  FormatYLabel();
	
	  changeSize();
	
	  DrawLineChartBoardLabel(mChartCanvas);

	  // The points are mapped again to the new labels and bound.
	  if(mXSeries != null && mYSeries != null){
	    calculateXYLine();
	  }
	}
	
	private void FormatYLabel() {
		Rect bound = new Rect();
		
		int maxWidth = 0, maxHeight = 0;
		
		if(mShowYLabel){
  			mYLabel = new String[mYLabelValue.length];
  			for(int i = 0; i < mYLabelValue.length; i++){
  				mYLabel[i] = mYLabelFormat.format(mYLabelValue[i]);
  				mYLabelPaint.getTextBounds(mYLabel[i], 0, mYLabel[i].length(), bound);
  				maxWidth = Math.max(maxWidth, bound.width());
  				maxHeight = Math.max(maxHeight, bound.height());
  			}
		}
		
		mMaxYLabelBound = new RectF(0, 0, maxWidth + 1, maxHeight + 1);
	}
	
	/**
	 * data set for X and Y values pairs
	 * @param xSeries The X values of points to compute
	 * @param ySeries The Y values of points to compute
	 */
	public void setDataSeries(Float[] xSeries, Float[] ySeries){
		int count = 0;
		// Pairs beyond the shorter array are dropped; 4 x and 6 y values give 4 points.
		if(xSeries.length > ySeries.length){
			count = ySeries.length;
		} else {
			count = xSeries.length;
		}
		
		mXSeries = new Float[count];
		mYSeries = new Float[count];
		
		for(int i = 0; i < count; i++){
			mXSeries[i] = xSeries[i];
			mYSeries[i] = ySeries[i];
		}
		
		// Both axes must already be set, since the mapping reads the label values and mChartBound.
		calculateXYLine();		

		// When hidden, the new line is still used at the next draw.
		if(isShown()){
			invalidate(); // redraw
		}
	}

		/**
		 * Calculate points on lines to draw the line chart in the bitmap 
		 */
		private void calculateXYLine(){
			//calculate x & y axis translation points
			float Xa = mChartBound.width() / (mXLabelValue[mXLabelValue.length -1] - mXLabelValue[0]);
			// Pixel x = Xa * v + Xb. Example: chart left 40, width 200, X labels 0 to 100 give Xa
			// 2 and Xb 40, so v = 25 maps to 90.
			float Xb = mChartBound.left - Xa * mXLabelValue[0];
			// y grows downwards in bitmap coordinates
			float Ya = (mChartBound.top - mChartBound.bottom) / (mYLabelValue[mYLabelValue.length - 1] - mYLabelValue[0]);
			// Ya is negative, so larger values sit higher. Example: top 10, bottom 110, Y labels 0
			// to 50 give Ya -2 and Yb 110, so v = 50 maps to 10.
			float Yb = mChartBound.bottom - Ya * mYLabelValue[0];
			// n points make n - 1 segments of four floats.
			mXYLine = new float[Math.max(mXSeries.length - 1, 0) * 4];
			float x, y;
			for(int i = 0, j = 0; i < mXSeries.length; i++, j+=4){
				//clamp data points outside the chart range to its edges
				if(mXSeries[i] < mXLabelValue[0]){
					x = Xa * mXLabelValue[0] + Xb;
				} else if(mXSeries[i] > mXLabelValue[mXLabelValue.length - 1]){
					x = Xa * mXLabelValue[mXLabelValue.length - 1] + Xb;
				} else {
					x = Xa * mXSeries[i] + Xb;
				}
				if(mYSeries[i] < mYLabelValue[0]){
					y = Ya * mYLabelValue[0] + Yb;
				} else if(mYSeries[i] > mYLabelValue[mYLabelValue.length - 1]){
					y = Ya * mYLabelValue[mYLabelValue.length - 1] + Yb;
				} else {
					y = Ya * mYSeries[i] + Yb; 
				}
				
				// Every inner point is written twice, as the end of one segment and the start of
				// the next, so 3 points fill [p0, p1, p1, p2]. The first point only starts and the
				// last only ends.
				if(j < mXYLine.length){
					mXYLine[j] = x;
					mXYLine[j + 1] = y;
				}
				if(j > 2){
					mXYLine[j - 2] = x;
					mXYLine[j - 1] = y;
				}
			}
		}
  }
