package com.rd.live.ijk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Layouts are rebuilt on every draw and measure pass, so allocation in onDraw is expected here.
 */
@SuppressLint("DrawAllocation")
public class OutlineTextView extends TextView 
{
	
	private TextPaint fillPaint, strokePaint;
	private String text = "";
	private int ascent = 0;
	
	public OutlineTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		textColor = getCurrentTextColor();
		initPaints();
	}
	
	public OutlineTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		textColor = getCurrentTextColor();
		initPaints();
	}
	
	/**
	 * Called from every setter, so both paints always mirror the current size, typeface and
	 * colors; until setShadowLayer runs, the stroke width and color stay 0.
	 */
	private void initPaints()   {
		fillPaint = new TextPaint();
	    fillPaint.setAntiAlias(true);
	    fillPaint.setTextSize(getTextSize());
	    fillPaint.setColor(textColor);
	    fillPaint.setStyle(Paint.Style.FILL);
	    fillPaint.setTypeface(getTypeface());
	    
	    strokePaint = new TextPaint();
	    strokePaint.setAntiAlias(true);
	    strokePaint.setTextSize(getTextSize());
	    strokePaint.setColor(shadowColor);
	    strokePaint.setStyle(Paint.Style.STROKE);
	    strokePaint.setTypeface(getTypeface());
	    // The shadow radius is used as the outline width
	    strokePaint.setStrokeWidth(shadowRadius);
	}

	@Override
	public void setTextSize(float textSize) {
		// The super call must come first: initPaints reads getTextSize() and getTypeface() back
		// from the TextView.
		super.setTextSize(textSize);
		requestLayout();
		invalidate();
		initPaints();
	}

	@Override
	public void setTextColor(int color) {
		super.setTextColor(color);
		// Kept in a field because initPaints reads textColor, not the TextView's own color state.
		this.textColor = color;
		invalidate();
		initPaints();
	}

	private float shadowRadius;
	private int textColor;
	private int shadowColor;
	
	@Override
	public void setShadowLayer(float radius, float dx, float dy, int color) {
		super.setShadowLayer(radius, dx, dy, color);
		// The radius becomes the outline width and also drives the padding added in onMeasure,
		// hence requestLayout.
		this.shadowRadius = radius;
		this.shadowColor = color;
		requestLayout();
		invalidate();
		initPaints();
	}

	@Override
	public void setTypeface(Typeface tf, int style) {
		super.setTypeface(tf, style);
		requestLayout();
		invalidate();
		initPaints();
	}

	@Override
	public void setTypeface(Typeface tf) {
		super.setTypeface(tf);
		requestLayout();
		invalidate();
		initPaints();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Draw the outline first, then the filled text on top of it
		StaticLayout strokeLayout = new StaticLayout(getText(), strokePaint, getWidth(), Layout.Alignment.ALIGN_CENTER, lineSpacingMultiplier, lineSpacingExtra, includePad);  
		strokeLayout.draw(canvas);
		// Both layouts use the same width and alignment, so the filled glyphs land exactly over
		// the stroked ones.
		StaticLayout fillLayout = new StaticLayout(getText(), fillPaint, getWidth(), Layout.Alignment.ALIGN_CENTER, lineSpacingMultiplier, lineSpacingExtra, includePad);  
		fillLayout.draw(canvas);
	}

	private float lineSpacingMultiplier = 1.0f;
	private float lineSpacingExtra = 0.0f;
	private boolean includePad = true;

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Lines are wrapped with the stroke paint, the wider of the two, so the line count matches
        // what is drawn.
        StaticLayout textLayout = new StaticLayout(getText(), strokePaint, measureWidth(widthMeasureSpec), Layout.Alignment.ALIGN_CENTER, lineSpacingMultiplier, lineSpacingExtra, includePad);  
        // Room for the outline on both sides, e.g. radius 3 gives 3*2+1 = 7 px.
        int pad = (int) (shadowRadius * 2 + 1);
        // Height is one line's height times the line count; an EXACTLY spec gives the whole height.
        int lines = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY ? 1 : textLayout.getLineCount();
        setMeasuredDimension(measureWidth(widthMeasureSpec) + pad, measureHeight(heightMeasureSpec) *lines + pad);
	}
	
	private int measureHeight(int heightMeasureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(heightMeasureSpec);
        int specSize = MeasureSpec.getSize(heightMeasureSpec);
        // Also caches ascent in the field as a side effect of measuring.
        ascent = (int) strokePaint.ascent();
        if (specMode == MeasureSpec.EXACTLY) {
            // We were told how big to be
            result = specSize;
        } else {
            // Measure the text (beware: ascent is a negative number)
            result = (int) (-1 * ascent + strokePaint.descent()) + getPaddingTop() + getPaddingBottom();
            if (specMode == MeasureSpec.AT_MOST) {
                // Respect AT_MOST value if that was what is called for by measureSpec
                result = Math.min(result, specSize);
            }
        }
        return result;
    }
	 
    private int measureWidth(int widthMeasureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(widthMeasureSpec);
        int specSize = MeasureSpec.getSize(widthMeasureSpec);
        if (specMode == MeasureSpec.EXACTLY) {
            // We were told how big to be
            result = specSize;
        } else {
            // Measure the text
            result = (int) strokePaint.measureText(getText().toString()) + getPaddingLeft() + getPaddingRight();
            if (specMode == MeasureSpec.AT_MOST) {
                // Respect AT_MOST value if that was what is called for by measureSpec
                result = Math.min(result, specSize);
            }
        }
        return result;
    }
    
}
