/*
 * Checks how OutlineTextView measures itself and colours its text. A wrap-content width must equal
 * the stroked text width plus room for the outline, and an exact height must gain the same room. A
 * textColor attribute from the layout must set the private fill paint.
 */
package com.rd.live.ijk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class OutlineTextViewTest {

    @Test
    public void wrapContentIsAsWideAsTheTextAndItsOutline() {
        OutlineTextView view = new OutlineTextView(RuntimeEnvironment.getApplication(), null);
        view.setText("直播 live");
        view.setShadowLayer(3, 0, 0, Color.BLACK);
        view.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        TextPaint stroke = new TextPaint();
        stroke.setTextSize(view.getTextSize());
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setStrokeWidth(3);
        // The reference width comes from a stroke paint with width 3 and the view's own text size,
        // and the int cast truncates the float measurement.
        int textWidth = (int) stroke.measureText("直播 live");
        assertTrue(textWidth > 0);
        // For a shadow radius of 3, the view must add 7 pixels over the stroked text width.
        assertEquals(textWidth + 7, view.getMeasuredWidth());

        // Over several lines, an exact height stays the given height and its outline room.
        view.setText("直播\nlive\n直播");
        view.measure(MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(40, MeasureSpec.EXACTLY));
        // The exact height of 40 grows by the same 7 as the width did, giving 47, even with three
        // lines of text.
        assertEquals(47, view.getMeasuredHeight());
    }

    @Test
    public void theTextIsFilledWithTheColourFromTheLayout() {
        OutlineTextView view = new OutlineTextView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(android.R.attr.textColor, "#ff0000").build());
        // The fill paint is read by reflection from the private field fillPaint, so renaming that
        // field breaks this test.
        Paint fill = ReflectionHelpers.getField(view, "fillPaint");
        assertEquals(Color.RED, fill.getColor());
    }
}
