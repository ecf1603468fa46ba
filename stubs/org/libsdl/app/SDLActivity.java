/*
 * Stand-in for SDL's Java layer (org.libsdl.app.SDLActivity). SDL's native side and the game it
 * starts are not here, so loading them fails, the activity stays up showing its surface, and
 * where SDL would start the game's native main it only logs the arguments the game gets.
 */
package org.libsdl.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.util.Arrays;

public class SDLActivity extends Activity {
    private static final String TAG = "SDL";

    protected static boolean mBrokenLibraries;
    protected static boolean mFullscreenModeActive;
    protected static boolean mScreenKeyboardShown;
    protected static SurfaceView mSurface;
    private static SDLActivity mSingleton;
    private boolean mainStarted;

    protected String[] getLibraries() {
        return new String[] { "SDL2", "main" };
    }

    public void loadLibraries() {
        for (String library : getLibraries()) {
            System.loadLibrary(library);
        }
    }

    protected String[] getArguments() {
        return new String[0];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSingleton = this;
        mBrokenLibraries = false;
        try {
            loadLibraries();
        } catch (UnsatisfiedLinkError | RuntimeException failure) {
            Log.e(TAG, "Native libraries not loaded: " + failure.getMessage());
            mBrokenLibraries = true;
        }
        mSurface = new SurfaceView(this);
        setContentView(mSurface);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!mainStarted) {
            mainStarted = true;
            Log.i(TAG, "Game arguments: " + Arrays.toString(getArguments()));
        }
    }

    @Override
    protected void onDestroy() {
        if (mSingleton == this) {
            mSingleton = null;
        }
        super.onDestroy();
    }

    public static void setWindowStyle(boolean fullscreen) {
        mFullscreenModeActive = fullscreen;
        if (mSingleton == null) {
            return;
        }
        if (fullscreen) {
            mSingleton.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            mSingleton.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    public static Context getContext() {
        return mSingleton;
    }

    /**
     * The body is empty here, unlike SDL, which uses these arguments to set the activity's
     * requested orientation.
     */
    public void setOrientationBis(int w, int h, boolean resizable, String hint) {
    }
}
