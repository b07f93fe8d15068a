package com.sylavo.lib.chart;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * <dl>
 * <dd>Description: This base class provides common variables, and functions</dd>
 * <dl>
 */
public class BaseChart extends View {
	// default color for the line and points of line chart 
	protected static final int CHART_XY_LINE_COLOR = 0xFF0000FF;
	
	// background color for label of chart axis
	protected static final int LABEL_BACKGROUND_COLOR = 0xFFFFFFFF;

	// color of the chart area
	protected static final int CHART_BACKGROUND_COLOR = 0xFFDDDDDD;

	// color of the chart border
	protected static final int CHART_BORDER_COLOR = 0xFF555555;

	// color of inner grid of the chart area
	protected static final int CHART_INNER_GRID_COLOR = 0XFF888888;

	// the margin value of chart
	protected static final float CHART_MARGIN = 5;
	
	// margins between the labels and the chart area
	protected float mLeftChartMargin;
	protected float mBottomChartMargin;
  /**
   * variables, contextBound = chart + label + scales
   * label: such as label of X axis or label of Y axis
   * scale: such as X: 0, 1, 2, ... or Y: 0, 1, 2, ...
   */
  protected RectF mContextBound = new RectF();
  /**
   * The plot area inside mContextBound, in view coordinates. changeSize rebuilds it.
   */
  protected RectF mChartBound = new RectF();
  protected boolean mShowXLabel = true;
  protected boolean mShowYLabel = true;
  
  protected Paint mChartBorderPaint;
  protected Paint mChartBackgroundPaint;
  protected Paint mLabelBackgroundPaint;
  protected Paint mChartInnerGridPaint;
  protected Paint mXLabelPaint;
  protected Paint mYLabelPaint;
  protected Paint mXYLinePaint;
  /**
   * variables for drawing in memory, mChartBitmap shared for foreground and background
   */
  protected Bitmap mChartBitmap;
  /**
   * This is null until changeSize first runs. It is replaced with each new bitmap, so anything
   * drawn on the old one is lost.
   */
  protected Canvas mChartCanvas;
  
  /**
   * Size of the widest and tallest formatted label. The subclasses set these, and changeSize
   * reserves room from them.
   */
  protected RectF mMaxXLabelBound = new RectF();
  protected RectF mMaxYLabelBound = new RectF();

  public BaseChart(Context context, AttributeSet attrs) {
	super(context, attrs);
	init(context);
  }

  /**
   * Initializes the chart with the attribute information
   * @param context the context in which the view is running, and resource is accessed 
   */
  private void init(Context context) {
	// One TypedValue is reused; each getValue overwrites it before its float is read.
	TypedValue value = new TypedValue();
	
	// default border color to draw boundary
	mChartBorderPaint = new Paint();
	mChartBorderPaint.setColor(context.getResources().getColor(R.color.color_border));

	//DO NOT use getDimension() since it is pixel size
	context.getResources().getValue(R.dimen.chart_border_stroke_width, value, false);
	mChartBorderPaint.setStrokeWidth(value.getFloat());

	// default inner grid color
	mChartInnerGridPaint = new Paint();
	mChartInnerGridPaint.setColor(context.getResources().getColor(R.color.color_inner_grid));
	context.getResources().getValue(R.dimen.chart_inner_grid_stroke_width, value, false);
	mChartInnerGridPaint.setStrokeWidth(value.getFloat());
	// Dashes are 3 pixels on and 3 pixels off.
	mChartInnerGridPaint.setPathEffect(new DashPathEffect(new float[] { 3, 3 }, 0));

	// default color of chart areas
	mChartBackgroundPaint = new Paint();
	mChartBackgroundPaint.setColor(context.getResources().getColor(R.color.color_chart_background));

	// default background color of label
	mLabelBackgroundPaint = new Paint();                                                                 
	mLabelBackgroundPaint.setColor(context.getResources().getColor(R.color.color_label_background));
	
	// default label of X axis of chart	
	mXLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	// Centre alignment puts each X label centred on its x position.
	mXLabelPaint.setTextAlign(Paint.Align.CENTER);
	mXLabelPaint.setTextSize(context.getResources().getDimension(R.dimen.chart_x_label_size));

	// default Y axis label
	mYLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	// Right alignment makes every Y label end at the same x, left of the chart.
	mYLabelPaint.setTextAlign(Paint.Align.RIGHT);
	mYLabelPaint.setTextSize(context.getResources().getDimension(R.dimen.chart_y_label_size));
		
	// default line color
	mXYLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	mXYLinePaint.setColor(CHART_XY_LINE_COLOR);
	context.getResources().getValue(R.dimen.linechart_line_stroke_width, value, false);
	mXYLinePaint.setStrokeWidth(value.getFloat());
  }
	
  @Override
  protected void onAttachedToWindow() {
	super.onAttachedToWindow();
		
	// get the color of the root view and set it to background color of chart
	Drawable d = getRootView().getBackground();
	// Only a plain colour can be copied; any other root background leaves the resource colours.
	// Bitmap areas already painted keep their old colour until changeSize repaints them.
	if(d instanceof ColorDrawable){
	  int color = ((ColorDrawable)d).getColor();
	  mLabelBackgroundPaint.setColor(color);
	  mChartBackgroundPaint.setColor(color);
     }
  }
  
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The bitmap holds background, borders, grid and labels; subclasses draw the data line
		// over it. It starts at the view's origin, since its content is in view coordinates.
		canvas.drawBitmap(mChartBitmap, 0, 0, null);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = getPaddingLeft() + getPaddingRight() + getSuggestedMinimumWidth();
		// The width is the spec size but never less than padding plus the suggested minimum; the
		// spec mode is not consulted.
		w = Math.max(w, MeasureSpec.getSize(widthMeasureSpec));
		
		// prefer a square chart area, limited by the available height
		int h = w + getPaddingTop() + getPaddingBottom();
		// The height is the width plus padding, capped by the spec height unless the spec leaves
		// it open. Width 300, padding 20 and 250 available give 250.
		if(MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED)
			h = Math.min(MeasureSpec.getSize(heightMeasureSpec), h);
		
		setMeasuredDimension(w, h);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		float paddingWidth = getPaddingLeft() + getPaddingRight();
		float paddingHeight = getPaddingTop() + getPaddingBottom();
		// Right and bottom are inclusive pixel indices, hence the -1, and changeSize adds the 1
		// back. Example: w 300 with padding 10 on each side gives left 10, right 289 and a
		// 290-pixel-wide bitmap, from the view's left edge to the right padding.
		mContextBound = new RectF(0, 0, w - paddingWidth - 1, h - paddingHeight - 1);
		mContextBound.offsetTo(getPaddingLeft(), getPaddingTop());

		changeSize();
	}
	
	/**
	 * change the size of View including: adjust size of View
	 */
    protected void changeSize(){
	  // calculate the width of label of y axis	
	  mLeftChartMargin = mShowYLabel? CHART_MARGIN: 0;               
	  // The margin is at least half a Y label height, so the lowest Y label, centred on the bottom
	  // border, stays clear of the X labels.
	  mBottomChartMargin = Math.max(
	    mShowXLabel ? CHART_MARGIN : 0, 
	    mMaxYLabelBound.height() / 2);
	
	  // Insets: the left by Y label width plus margin, the top by half a Y label height for the
	  // topmost label, the right by half an X label width for the centred last label, and the
	  // bottom by X label height plus margin.
	  mChartBound = new RectF(
	      mContextBound.left + mMaxYLabelBound.width() + mLeftChartMargin,
	      mContextBound.top + mMaxYLabelBound.height() / 2,
	      mContextBound.right - mMaxXLabelBound.width() / 2,
	      mContextBound.bottom - mMaxXLabelBound.height()- mBottomChartMargin);
	
	  // return a reference to canvas with areas bigger than mChartBound of the chart; it reaches
	  // from the view's origin, so what is drawn in view coordinates lands in place
	  mChartBitmap = Bitmap.createBitmap(
	      (int) (mContextBound.right + 1),
	      (int) (mContextBound.bottom + 1),
	      Bitmap.Config.ARGB_8888);
			
	  // rectanglular of the chart area
	  mChartCanvas = new Canvas(mChartBitmap);
	  // Each call makes a fresh bitmap without labels or grid, so callers draw those again
	  // afterwards.
	  mChartCanvas.drawRect(mChartBound, mChartBackgroundPaint);
		
	  /** draw borders of the chart */
	  // top border of chart
	  mChartCanvas.drawLine(
	      mChartBound.left,
	      mChartBound.top,
	      mChartBound.right,
	      mChartBound.top,
	      mChartBorderPaint);

	  // bottom border
	  mChartCanvas.drawLine(
	      mChartBound.left,
	      mChartBound.bottom,
	      mChartBound.right, 
	      mChartBound.bottom, 
	      mChartBorderPaint);
			    
	  // the left border of the chart
	  mChartCanvas.drawLine(
	      mChartBound.left,
	      mChartBound.top,
	      mChartBound.left,
	      mChartBound.bottom,
	      mChartBorderPaint);

	  // the right border of the chart
	  mChartCanvas.drawLine(
	      mChartBound.right,
	      mChartBound.top,
	      mChartBound.right,
	      mChartBound.bottom,
	      mChartBorderPaint);
  }

  /***
   * shownXLabel true for displaying label marker of coordinate of X axis and vise versa
   * @param bShownXLabel
   */
  public void showXLabel(boolean bShownXLabel) {
    // Takes effect only at the next label formatting and changeSize; nothing is redrawn here.
    mShowXLabel = bShownXLabel;
  } 

  /***
   * the Y label function
   * @param bShowYLabel 
   * ShowYLabel true for displaying and vise versa
   */
  public void showYLabel(boolean bShowYLabel) {
    // Takes effect only at the next label formatting and changeSize; nothing is redrawn here.
    mShowYLabel = bShowYLabel;
  }

  /***
   * setLineStrokeWidth(float) function 
   * Sets the stroke width of the chart's data line.
   * @param width
   */
  public void setLineStrokeWidth(float width) {
	// Applies at the next onDraw; no invalidate is issued here.
	mXYLinePaint.setStrokeWidth(width);
  }
	
  /**
   * setXTextSize(float)
   * Sets the text size for the X-axis (the supplied value is in pixels). 
   * @param size
   */
  public void setXTextSize(float size){
  	// Label bounds keep the old text size until the labels are formatted again.
  	mXLabelPaint.setTextSize(size);
  }
  
  /**
   * setYTextSize(float)
   * Sets the text size for the Y-axis (the supplied value is in pixels). 
   * @param size
   */
  public void setYTextSize(float size){
  	mYLabelPaint.setTextSize(size);
  }
}
