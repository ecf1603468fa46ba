/*
 * Hides the system bars again for a fullscreen window. On API 30+ it uses the window's insets
 * controller, and on older versions it uses system UI visibility flags. apply returns false and
 * changes nothing when the window isn't fullscreen, the app is paused or backgrounded, text is
 * being edited, the decor view has no window token, or the keyboard is showing, so callers can
 * simply try again later.
 */
package io.github.callatia.pokemonds;

import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

final class FullscreenRestore {
    static boolean apply(Window window, boolean fullscreen, boolean pausedOrBackgrounded, boolean editingText) {
        if (window == null || !fullscreen || pausedOrBackgrounded || editingText) return false;
        View decor = window.getDecorView();
        if (decor == null || decor.getWindowToken() == null) return false;
        // Keyboard visibility is only checked on API 30+, where the IME inset type exists; older
        // versions go straight to restoring.
        if (Build.VERSION.SDK_INT >= 30 && Api30.keyboardVisible(decor)) return false;

        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        if (Build.VERSION.SDK_INT >= 30) {
            Api30.restore(window, decor);
        } else {
            legacy(decor);
        }
        // Asks for insets to be re-applied and a new layout pass, so the view is measured against
        // the changed bar state.
        decor.requestApplyInsets();
        decor.requestLayout();
        return true;
    }

    private static void legacy(View decor) {
        @SuppressWarnings("deprecation")
        int flags = View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        // OR-ed into the current visibility so flags that are already set are kept.
        decor.setSystemUiVisibility(decor.getSystemUiVisibility() | flags);
    }

    private static final class Api30 {
        static boolean keyboardVisible(View decor) {
            WindowInsets insets = decor.getRootWindowInsets();
            return insets != null && insets.isVisible(WindowInsets.Type.ime());
        }

        static void restore(Window window, View decor) {
            window.setDecorFitsSystemWindows(false);
            WindowInsetsController controller = window.getInsetsController();
            // Without a controller, the legacy flags are used even on API 30+.
            if (controller == null) {
                legacy(decor);
                return;
            }
            // Bars that the user reveals by swiping show only transiently and then hide again.
            controller.setSystemBarsBehavior(
                    WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            controller.hide(WindowInsets.Type.systemBars());
        }
    }
}
