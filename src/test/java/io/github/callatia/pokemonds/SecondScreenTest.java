/*
 * Tests the second-screen path. A presentation display is added, GameActivity is driven into
 * showing the DS picture on it, and the test then touches the presented SurfaceView, plays its
 * surface lifecycle with mocks, submits frames and turns the mode off. secondScreenState() packs a
 * status in its upper 32 bits (1 once the display is found, 3 while showing) and the current touch
 * in its lower bits, so each step is checked through that one long. A second test pins how
 * DsScreenGeometry.touch packs a point and what it gives off the screen.
 */
package io.github.callatia.pokemonds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.isNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.hardware.display.DisplayManager;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;

@RunWith(RobolectricTestRunner.class)
public class SecondScreenTest extends AppRun {
    @Test
    public void showsTheDsScreenOnAPresentationDisplay() throws Exception {
        GameActivity activity = start();
        int id = ShadowDisplayManager.addDisplay("w320dp-h240dp", 2); // an external display
        Display display = activity.getSystemService(DisplayManager.class).getDisplay(id);
        shadowOf(display).setFlags(Display.FLAG_PRESENTATION);
        // Status 1 comes from the display alone; reaching 3 takes the mode and the running flag
        // set next.
        await(() -> GameActivity.secondScreenState() == 1L << 32);
        GameActivity.setSecondScreenMode(1);
        GameActivity.setDsRunning(true);
        await(() -> GameActivity.secondScreenState() == 3L << 32);

        Dialog presentation = ShadowDialog.getLatestDialog();
        // The presentation's content view holds the SurfaceView as its first child.
        SurfaceView view = (SurfaceView) ((ViewGroup) presentation.findViewById(android.R.id.content)).getChildAt(0);
        // Touch mapping depends on the view size, so the view is laid out by hand at 512x384, the
        // same size passed to touch() for the expected value.
        view.layout(0, 0, 512, 384);
        // A press at the view's centre must appear in the low bits exactly as touch() packs it,
        // and releasing at the same point clears them again.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 256, 192, 0));
        assertEquals(3L << 32 | DsScreenGeometry.touch(512, 384, 256, 192), GameActivity.secondScreenState());
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 256, 192, 0));
        assertEquals(3L << 32, GameActivity.secondScreenState());

        SurfaceHolder holder = mock(SurfaceHolder.class);
        Surface surface = mock(Surface.class);
        Canvas canvas = mock(Canvas.class);
        when(holder.getSurface()).thenReturn(surface);
        when(holder.lockCanvas()).thenReturn(canvas);
        int serial = GameActivity.secondScreenSurfaceSerial();
        // surfaceCreated must publish the holder's surface and raise the serial by exactly one.
        shadowOf(view).getFakeSurfaceHolder().getCallbacks().forEach(callback -> callback.surfaceCreated(holder));
        assertSame(surface, GameActivity.secondScreenSurface());
        assertEquals(serial + 1, GameActivity.secondScreenSurfaceSerial());
        int[] frame = new int[256 * 192];
        Arrays.fill(frame, 0xFF00FF00);
        GameActivity.submitDsFrame(frame, 256, 192);
        // A one-screen 256x192 frame is drawn by locking the holder's canvas and posting it.
        verify(holder).unlockCanvasAndPost(canvas);
        // Both DS screens: drawn where touches map them on the 512x384 view.
        GameActivity.submitDsFrame(new int[256 * 384], 256, 384);
        // A 256x384 frame fits the 512x384 view at scale 1, centred: left (512 - 256) / 2 = 128,
        // right 384, full height, with null source rect and paint.
        verify(canvas).drawBitmap(any(Bitmap.class), isNull(), eq(new RectF(128, 0, 384, 384)), isNull());

        // Setting the mode text to off leaves status 3 in place until showLauncherOrientation()
        // runs; then it falls back to 1, as the display is still present.
        GameActivity.setSecondScreenModeText("off");
        assertEquals(3L << 32, GameActivity.secondScreenState());
        GameActivity.showLauncherOrientation();
        await(() -> GameActivity.secondScreenState() == 1L << 32);
        // Destroying the surface must clear secondScreenSurface() to null.
        shadowOf(view).getFakeSurfaceHolder().getCallbacks().forEach(callback -> callback.surfaceDestroyed(holder));
        assertNull(GameActivity.secondScreenSurface());
    }

    @Test
    public void mapsTouchesOntoTheScreen() {
        // Packing: x in bits 0-11, y in bits 12-23, bit 24 set for a point on the screen; the
        // centre of a 1024x768 view gives (128, 96).
        assertEquals(128 | 96 << 12 | 1 << 24, DsScreenGeometry.touch(1024, 768, 512, 384));
        // On a 1024x1000 view the point (512, 100) gives 0, the no-touch value.
        assertEquals(0, DsScreenGeometry.touch(1024, 1000, 512, 100));
        // A zero-size view must give 0 rather than fail.
        assertEquals(0, DsScreenGeometry.touch(0, 0, 0, 0));
        // A point a hair inside the edge must map to 99, the last column of a 100-wide target, and
        // not to 100.
        assertEquals(99, DsScreenGeometry.touch(1, 10, 0.99999994f, 5, 100, 192) & 0xFFF);
    }
}
