package com.sylavo.lib.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;

import java.text.DecimalFormat;

/**
 * Draws the data series as connected line segments over a labelled grid; layout and value-to-pixel
 * mapping are the same as in LineChart.
 */
public class BarChart extends BaseChart{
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
	
	public BarChart(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(mXSeries != null && mYSeries != null){
			// The line is drawn on the view canvas over the cached bitmap, so a new data series
			// needs only invalidate and not a bitmap repaint.
			canvas.drawLines(mXYLine, 0, mXYLine.length, mXYLinePaint);
		}
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		// draw label
		DrawLineChartBoardLabel(mChartCanvas);

		// The base call has rebuilt mChartBound and the bitmap, so the labels are redrawn onto the
		// new bitmap and the points are mapped again to the new bounds.
		if(mXSeries != null && mYSeries != null){
			calculateXYLine();
		}
	}
	
	/**
	 * Draw label of board, such as label of X axis or label of Y axis, etc
	 */
	private void DrawLineChartBoardLabel(Canvas canvas){
	  // Draws only once changeSize has made the canvas, both axes are set and every shown axis has
	  // formatted labels. A call from setXLabel before setYLabel therefore draws nothing.
	  if(canvas != null && mXLabelValue != null && (!mShowXLabel || mXLabel!= null)){
		  if(mYLabelValue != null && (!mShowYLabel || mYLabel!= null)){
			  RectF XLabelBound = new RectF(
				  0, 
				  canvas.getHeight() - mMaxXLabelBound.height(), 
				  canvas.getWidth(), 
				  canvas.getHeight());
			  RectF YLabelBound = new RectF(
				  0,
				  0,
				  mMaxYLabelBound.width(),
				  canvas.getHeight());
			  // draw background of the label areas
			  canvas.drawRect(XLabelBound, mLabelBackgroundPaint);
			  canvas.drawRect(YLabelBound, mLabelBackgroundPaint);
			  //draw label of X axis
			  if(mShowXLabel){
				  float x = mChartBound.left;
				  //find out max of bottom margin of chart between x-label and y-label
				  float bottomMargin = Math.max(CHART_MARGIN, mMaxYLabelBound.height() / 2);
				  // The baseline is one label height below the bottom margin, so the X labels sit
				  // fully under the chart.
				  float y = mChartBound.bottom + bottomMargin + mMaxXLabelBound.height();
				  // With n labels the chart is cut into n - 1 slices. Labels are centre-aligned,
				  // so each one is centred on its grid line.
				  float offset = mChartBound.width() / (mXLabelValue.length - 1);
				  for (String aLabel : mXLabel) {
					  canvas.drawText(aLabel, x, y, mXLabelPaint);
					  x += offset;
				  }
			  }
			  //draw label of Y axis
			  if(mShowYLabel){
				  float x = mChartBound.left - CHART_MARGIN;
				  // Starting half a label height below the bottom border roughly centres the
				  // lowest label on it. Later labels step upwards, so mYLabelValue[0] is at the
				  // bottom.
				  float y = mChartBound.bottom + mMaxYLabelBound.height() / 2;
				  float offset = mChartBound.height() / (mYLabelValue.length -1);
				  for (String aLabel : mYLabel) {
					  canvas.drawText(aLabel, x, y, mYLabelPaint);
					  y -= offset;
				  }
			  }
			  //gridlines X
			  float[] xlines = new float[mXLabelValue.length << 2];
			  float offset = mChartBound.width() / (mXLabelValue.length - 1);
			  float x = mChartBound.right;
			  // Four floats per line, starting at the right border and moving left. With 5 labels
			  // this fills 20 floats.
			  for(int i = 0; i < mXLabelValue.length << 2; i += 4){
				  xlines[i] = x;
				  xlines[i + 1] = mChartBound.top;
				  xlines[i + 2] = x;
				  xlines[i + 3] = mChartBound.bottom;
				  x -= offset;
			  }	
			  //gridlines Y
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
			  //Draw both X and Y inner grid lines, skipping the border lines
			  canvas.drawLines(xlines, 4, (mXLabelValue.length - 2) << 2, mChartInnerGridPaint);
			  canvas.drawLines(ylines, 4, (mYLabelValue.length - 2) << 2, mChartInnerGridPaint);
		  }
      }
	}
	
	/**
	 * This only reformats and remeasures. mChartBound and the bitmap keep the old label sizes
	 * until changeSize runs again.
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
	  // num must be at least 2 because the step divides by num - 1. Example: start 0, end 100, num
	  // 5 gives 0, 25, 50, 75, 100.
	  mXLabelValue = new float[num];
	  float delt = (end - start) / (num - 1);
	
	  for(int i = 0; i < num; i++){
	  	mXLabelValue[i] = start + i * delt;
	  }
	
	  mXLabelFormat = format;
	  // Order matters. changeSize sizes mChartBound from mMaxXLabelBound, so labels are measured
	  // first. changeSize also replaces the bitmap, so labels are drawn again afterwards.
	  FormatXLabel();
	
	  changeSize();
	
	  DrawLineChartBoardLabel(mChartCanvas);

	  // The points are mapped again to the new labels and bound.
	  if(mXSeries != null && mYSeries != null){
	    calculateXYLine();
	  }
	}
	
	/**
	 * Measured with the current text size of mXLabelPaint. When X labels are hidden, mXLabel keeps
	 * its previous strings and the bound becomes 1 x 1.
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
	
	public void setDataSeries(Float[] xSeries, Float[] ySeries){
		int count = 0;
		// Only the first min(x, y) pairs are kept; 5 x and 3 y values give 3 points. Elements are
		// copied into new arrays.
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
		
		// Both axes must be set first, because the mapping reads mXLabelValue, mYLabelValue and
		// mChartBound.
		calculateXYLine();		

		// A hidden view skips invalidate; onDraw still reads the new mXYLine when the view is next
		// drawn.
		if(isShown()){
			invalidate(); // redraw
		}
	}

		private void calculateXYLine(){
			//calculate x and y axis translation points
			float Xa = mChartBound.width() / (mXLabelValue[mXLabelValue.length -1] - mXLabelValue[0]);
			// Pixel x = Xa * v + Xb. Example: chart left 40, width 200, X labels 0 to 100 give Xa
			// = 2 and Xb = 40, so v = 50 lands at 140.
			float Xb = mChartBound.left - Xa * mXLabelValue[0];
			// y grows downwards in bitmap coordinates
			float Ya = (mChartBound.top - mChartBound.bottom) / (mYLabelValue[mYLabelValue.length - 1] - mYLabelValue[0]);
			// Ya is negative, so larger values go up. Example: top 10, bottom 110, Y labels 0 to
			// 50 give Ya = -2 and Yb = 110, so v = 25 lands at 60.
			float Yb = mChartBound.bottom - Ya * mYLabelValue[0];
			// n points make n - 1 segments of four floats each.
			mXYLine = new float[Math.max(mXSeries.length - 1, 0) * 4];
			float x, y;
			for(int i = 0, j = 0; i < mXSeries.length; i++, j+=4){
				// Values outside the label range are clamped to the nearest chart edge.
				if(mXSeries[i] < mXLabelValue[0]){ //out of the chart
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
				
				// Each inner point ends one segment and starts the next, so 3 points fill [p0, p1,
				// p1, p2]. The last point skips the start write, and the first point (j = 0) skips
				// the end write.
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
