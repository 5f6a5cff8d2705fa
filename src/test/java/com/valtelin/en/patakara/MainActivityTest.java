/*
 * Launches MainActivity and checks three things: a splash dialog is showing, its content has the
 * same background colour as the launch_screen layout, and the React context holds an
 * OralFrailInspector under that module name.
 */
package com.valtelin.en.patakara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launchShowsSplashAndRegistersInspector() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        Dialog splash = ShadowDialog.getLatestDialog();
        assertTrue(splash.isShowing());
        // The dialog's content frame holds the view set on it as its first child.
        View shown = ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
        View launchScreen = LayoutInflater.from(activity).inflate(R.layout.launch_screen, null);
        // Compares colours, not drawables. The cast throws if either background is not a
        // ColorDrawable.
        assertEquals(((ColorDrawable) launchScreen.getBackground()).getColor(), ((ColorDrawable) shown.getBackground()).getColor());
        assertTrue(activity.getCurrentReactContext().getNativeModule("OralFrailInspector") instanceof OralFrailInspector);
    }
}
