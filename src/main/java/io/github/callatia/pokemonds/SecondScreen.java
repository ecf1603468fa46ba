/*
 * Keeps a Presentation holding one full-size SurfaceView on the first presentation-category
 * display, and rebuilds it whenever the wanted state or the display changes. The setters and the
 * display callbacks all lead into update(), which must run on the main thread: refresh() posts it
 * there, and the listener is registered on a main-looper Handler so its callbacks call update()
 * directly. The surface callbacks publish the holder and bump a counter, while submit() or shown()
 * record the content size that the touch listener maps onto. State read from other threads lives
 * in volatile fields.
 */
package io.github.callatia.pokemonds;

import android.app.Activity;
import android.app.Presentation;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * The DS screen on a presentation display. It shows while such a display is connected, the mode
 * is not 0, a DS game runs and the activity is resumed. The native side draws on surface() (taken
 * again whenever surfaceSerial() changes) or hands frames to submit(); touches on it are read
 * through state().
 */
final class SecondScreen implements DisplayManager.DisplayListener, SurfaceHolder.Callback {
    private final Activity activity;
    private final DisplayManager displays;
    private Presentation presentation;
    private SurfaceView view;
    /**
     * Written by the surface callbacks and read by surface() and submit() from other threads; it
     * is null from surfaceDestroyed until the next surfaceCreated.
     */
    private volatile SurfaceHolder holder;
    private volatile int serial;
    private volatile int mode;
    private volatile boolean running, resumed, connected, showing;
    // What touches map onto: the last frame's size, or the DS screen until one comes.
    private volatile int contentWidth = DsScreenGeometry.WIDTH, contentHeight = DsScreenGeometry.HEIGHT;
    /**
     * The last packed touch; it is 0 after a release, a cancel or a dismissal.
     */
    private volatile int touch;

    SecondScreen(Activity activity) {
        this.activity = activity;
        displays = (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);
        displays.registerDisplayListener(this, new Handler(Looper.getMainLooper()));
    }

    private Display display() {
        // Only the first presentation display is ever used; with none, this returns null and
        // update() treats the screen as disconnected.
        Display[] found = displays.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
        return found.length > 0 ? found[0] : null;
    }

    void resumed(boolean value) {
        resumed = value;
        refresh();
    }

    void running(boolean value) {
        running = value;
        refresh();
    }

    void setMode(int value) {
        mode = value;
        refresh();
    }

    /** Shows or dismisses the presentation as the display, mode, game and activity now allow. */
    void refresh() {
        activity.runOnUiThread(this::update);
    }

    private void update() {
        Display display = display();
        connected = display != null;
        boolean wanted = display != null && mode != 0 && running && resumed
                && !activity.isFinishing() && !activity.isDestroyed();
        // The !wanted test must come first: wanted is false whenever display is null, so
        // display.getDisplayId() is only reached with a display. A presentation that stopped
        // showing, or that sits on another display, is torn down here and rebuilt below if it is
        // still wanted.
        if (presentation != null && (!wanted || !presentation.isShowing()
                || presentation.getDisplay().getDisplayId() != display.getDisplayId())) {
            dismiss();
        }
        if (wanted && presentation == null) {
            presentation = new Presentation(activity, display);
            view = new SurfaceView(presentation.getContext());
            view.getHolder().addCallback(this);
            // Returning true claims the whole gesture, so the later move, up and cancel events
            // also arrive here.
            view.setOnTouchListener((touched, event) -> {
                int action = event.getActionMasked();
                touch = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL ? 0
                        : DsScreenGeometry.touch(touched.getWidth(), touched.getHeight(),
                                event.getX(), event.getY(), contentWidth, contentHeight);
                return true;
            });
            presentation.setContentView(view);
            presentation.show();
        }
        // Computed after show(), so state() reports what is actually on screen rather than what
        // was asked for.
        showing = presentation != null && presentation.isShowing();
    }

    private void dismiss() {
        if (presentation != null) {
            presentation.dismiss();
            presentation = null;
            view = null;
        }
        // Clearing the touch keeps a finger that was down when the screen went away from still
        // reading as pressed.
        touch = 0;
        showing = false;
    }

    void close() {
        // Unregistering stops further display callbacks; the dismiss is posted because the
        // presentation belongs to the main thread.
        displays.unregisterDisplayListener(this);
        activity.runOnUiThread(this::dismiss);
    }

    /** The touch as DsScreenGeometry packs it, bit 32 with a display, bit 33 while showing. */
    long state() {
        // The mask stops a negative touch from sign-extending into bit 32 and above; for example,
        // a touch of -1 packs as 0xFFFFFFFF instead of setting every high bit.
        return (touch & 0xFFFFFFFFL) | (connected ? 1L << 32 : 0) | (showing ? 1L << 33 : 0);
    }

    Surface surface() {
        SurfaceHolder current = holder;
        return current == null ? null : current.getSurface();
    }

    int surfaceSerial() {
        return serial;
    }

    /** Draws an ARGB frame centred on the surface at the scale that fits the frame into the view. */
    void submit(int[] pixels, int width, int height) {
        SurfaceHolder target = holder;
        SurfaceView shown = view;
        // With no surface or view yet, the frame is dropped and the content size is left as it
        // was.
        if (target == null || shown == null || target.getSurface() == null) {
            return;
        }
        // The size is recorded before the canvas is locked, so touch mapping follows the new frame
        // even if the lock below fails.
        contentWidth = width;
        contentHeight = height;
        Bitmap frame = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = target.lockCanvas();
        if (canvas == null) {
            return;
        }
        try {
            // Worked example: a 1920x1080 view and a 256x192 frame give scale min(7.5, 5.625) =
            // 5.625, which draws a 1440x1080 image at left 240 and top 0.
            float scale = Math.min(shown.getWidth() / (float) width, shown.getHeight() / (float) height);
            float left = (shown.getWidth() - width * scale) / 2f;
            float top = (shown.getHeight() - height * scale) / 2f;
            // Black comes first, so the bars beside or above the scaled frame hold no stale
            // pixels.
            canvas.drawColor(Color.BLACK);
            canvas.drawBitmap(frame, null,
                    new RectF(left, top, left + width * scale, top + height * scale), null);
        } finally {
            // Posting in finally releases the canvas lock even when drawing throws.
            target.unlockCanvasAndPost(canvas);
        }
    }

    /** Records the size of what the native side drew on surface() itself. */
    void shown(int width, int height, int layout) {
        contentWidth = width;
        contentHeight = height;
    }

    @Override
    public void surfaceCreated(SurfaceHolder created) {
        holder = created;
        serial++;
    }

    @Override
    public void surfaceChanged(SurfaceHolder changed, int format, int width, int height) {
        holder = changed;
        serial++;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder destroyed) {
        holder = null;
        serial++;
    }

    @Override
    public void onDisplayAdded(int displayId) {
        update();
    }

    @Override
    public void onDisplayChanged(int displayId) {
        update();
    }

    @Override
    public void onDisplayRemoved(int displayId) {
        update();
    }
}
