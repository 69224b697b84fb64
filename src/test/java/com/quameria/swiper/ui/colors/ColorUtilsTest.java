package com.quameria.swiper.ui.colors;

import static org.junit.Assert.*;

import android.app.Application;
import android.graphics.drawable.GradientDrawable;

import com.quameria.swiper.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ColorUtilsTest {
    @Test
    public void eachFileTypeGetsItsShadeOthersTheGivenColor() {
        Application app = RuntimeEnvironment.getApplication();
        int[][] cases = {{13, R.color.text_item}, {9, R.color.pdf_item}, {4, R.color.archive_item},
                {8, R.color.video_item}, {14, R.color.video_item}, {1, R.color.audio_item},
                {0, R.color.apk_item}, {3, R.color.code_item}};
        for (int[] c : cases) {
            GradientDrawable shade = new GradientDrawable();
            ColorUtils.colorizeIcons(app, c[0], shade, 0xFF000001);
            assertEquals("icon " + c[0], app.getColor(c[1]), shade.getColor().getDefaultColor());
        }
        for (int icon : new int[]{-1, 2, 99}) {
            GradientDrawable shade = new GradientDrawable();
            ColorUtils.colorizeIcons(app, icon, shade, 0xFF000001);
            assertEquals("icon " + icon, 0xFF000001, shade.getColor().getDefaultColor());
        }
    }
}
