/*
 * Robolectric tests for Theme. They cover its nineteen-number pref string joined by 'g', clones
 * compared with isDifferent, and the background drawables a theme caches.
 */
package com.dalrodor.tabstart;

import static org.junit.Assert.*;

import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ThemeTest {

    // rule: pref-string round trip, field order, bad input -> null
    @Test
    public void prefStringRoundTrip() {
        Theme t = new Theme(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, -19);
        // A negative last field keeps its minus sign in the string.
        assertEquals("1g2g3g4g5g6g7g8g9g10g11g12g13g14g15g16g17g18g-19", t.toPrefString());
        Theme back = Theme.fromPrefString(t.toPrefString());
        assertFalse(Theme.isDifferent(t, back));
        for (Theme b : Theme.getAllTheme()) assertEquals(b.toPrefString(), Theme.fromPrefString(b.toPrefString()).toPrefString());
        // Null, empty, too few fields and a non-numeric last field each give null.
        for (String bad : new String[]{null, "", "1g2g3", "1g2g3g4g5g6g7g8g9g10g11g12g13g14g15g16g17g18gx"}) assertNull(bad, Theme.fromPrefString(bad));
    }

    // rule: clones are independent and isDifferent sees any stored field
    @Test
    public void cloneAndChangeDetection() {
        Theme c = Theme.cloneFromTheme(Theme.t3);
        assertFalse(Theme.isDifferent(c, Theme.t3));
        // Changing one field of the clone leaves Theme.t3 as it was, so the two now differ.
        c.cutOverlayTemplateIDIndex++;
        assertTrue(Theme.isDifferent(c, Theme.t3));
        assertNull(Theme.cloneFromTheme(null));
    }

    // rule: five background slots, cached until voidBgDrawables
    @Test
    public void bgDrawablesCachedUntilVoided() {
        Context ctx = RuntimeEnvironment.getApplication();
        Theme t = Theme.cloneFromTheme(Theme.t2);
        // Slot index 5 gives null, because the slots end before it.
        assertNull(t.getBgDrawable(ctx, 5, false));
        android.graphics.drawable.BitmapDrawable main = t.getBgDrawable(ctx, 1, false);
        assertSame(main, t.getBgDrawable(ctx, 1, true));
        t.voidBgDrawables();
        // Once voidBgDrawables has run, slot 1 is built again and is a new object.
        assertNotSame(main, t.getBgDrawable(ctx, 1, true));
    }
}
