package com.rd.live.ijk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
        int textWidth = (int) stroke.measureText("直播 live");
        assertTrue(textWidth > 0);
        assertEquals(textWidth + 7, view.getMeasuredWidth());
    }
}
