/*
 * Boots the application under Robolectric and checks that start-up set up the app object, the
 * stored context and the tunnel backend. It then checks that the splash screen's first content
 * view is painted in the primary colour.
 */
package com.mellavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;

import com.mellavo.Activities.SplashScreen;
import com.wireguard.android.backend.GoBackend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Before
    public void setUp() {
        TestSupport.loopbackOnly();
    }

    @Test
    public void appStartsAndShowsTheSplashScreen() {
        // Tiknet.onCreate has run: it loaded the native libraries and kept the context.
        assertTrue(RuntimeEnvironment.getApplication() instanceof Tiknet);
        assertSame(RuntimeEnvironment.getApplication(), Tiknet.getContext());
        // No root and no kernel module here, so WireGuard goes through GoBackend.
        assertTrue(Tiknet.getBackend() instanceof GoBackend);

        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // Child 0 of android.R.id.content is the root of the layout the activity set, so its
        // background is what the screen shows.
        View content = ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
        // The cast throws ClassCastException, failing the test, if that background is not a plain
        // ColorDrawable.
        assertEquals(splash.getColor(R.color.colorPrimary), ((ColorDrawable) content.getBackground()).getColor());
    }
}
