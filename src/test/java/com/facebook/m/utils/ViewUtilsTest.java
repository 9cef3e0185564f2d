/*
 * Pins the item width that ViewUtils gives a three-column grid on a fixed screen configuration,
 * and the value of its default background color constant.
 */
package com.facebook.m.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ViewUtilsTest {

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void itemWidthIsTheScreenShareLessSpacing() {
        // 1080 px over 3 columns, less twice 4dp at 3x.
        assertEquals(336f, ViewUtils.getWidthItemView(3), 0f);
        assertEquals(0xF2000000, ViewUtils.defaultBackgroundColor);
    }
}
