/*
 * Exposes another app's active media session to native code through static calls. info returns a
 * text record, art returns a pixel array, command sends transport actions, and openSettings opens
 * the notification-listener grant screen. Every session lookup goes through current(), which needs
 * NowPlayingListener to be an enabled notification listener. Without that grant, info returns "!"
 * and art returns null, while command falls back to media-key events. The context comes from the
 * SDL activity, and methods that use it directly return early when it is null.
 */
package io.github.callatia.pokemonds;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;

import org.libsdl.app.SDLActivity;

/**
 * Active MediaSession state exposed to the native game. Session access needs
 * Notification access for NowPlayingListener; commands fall back to media-button
 * key events when no session is available.
 */
public final class NowPlaying {
    private NowPlaying() {}

    private static Context context() {
        return SDLActivity.getContext();
    }

    public static boolean allowed() {
        Context context = context();
        if (context == null) return false;
        // The setting is a single string of flattened component names, so this is a substring
        // test. A missing setting or context gives false.
        String enabled = Settings.Secure.getString(context.getContentResolver(),
                "enabled_notification_listeners");
        return enabled != null && enabled.contains(
                new ComponentName(context, NowPlayingListener.class).flattenToString());
    }

    /**
     * Returns the first session from another app that is playing or buffering; failing that, the
     * first paused one. This app's own sessions and sessions with no playback state are skipped.
     * Returns null when none qualify, the grant is missing, or the session manager throws
     * SecurityException.
     */
    private static MediaController current() {
        Context context = context();
        if (context == null || !allowed()) return null;
        try {
            MediaSessionManager manager = (MediaSessionManager) context.getSystemService(Context.MEDIA_SESSION_SERVICE);
            ComponentName listener = new ComponentName(context, NowPlayingListener.class);
            MediaController paused = null;
            for (MediaController controller : manager.getActiveSessions(listener)) {
                if (context.getPackageName().equals(controller.getPackageName())) continue;
                PlaybackState playback = controller.getPlaybackState();
                if (playback == null) continue;
                if (playback.getState() == PlaybackState.STATE_PLAYING
                        || playback.getState() == PlaybackState.STATE_BUFFERING) {
                    return controller;
                }
                if (paused == null && playback.getState() == PlaybackState.STATE_PAUSED) {
                    paused = controller;
                }
            }
            return paused;
        } catch (SecurityException ignored) {
            return null;
        }
    }

    private static String appName(String packageName) {
        try {
            PackageManager pm = context().getPackageManager();
            return pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString();
        } catch (Exception ignored) {
            // Reached when the label lookup fails for any reason. A fixed table of known package
            // names gives a display name, and any other package is shown as its raw package name.
            switch (packageName) {
            case "com.spotify.music": return "Spotify";
            case "com.apple.android.music": return "Apple Music";
            case "com.amazon.mp3": return "Amazon Music";
            case "com.aspiro.tidal": return "TIDAL";
            case "com.google.android.apps.youtube.music": return "YouTube Music";
            case "com.google.android.youtube": return "YouTube";
            case "deezer.android.app": return "Deezer";
            case "com.soundcloud.android": return "SoundCloud";
            case "au.com.shiftyjelly.pocketcasts": return "Pocket Casts";
            default: return packageName;
            }
        }
    }

    /** Six newline-delimited fields: playing, previous and next flags, then title, artist and source app. */
    public static String info() {
        // "!" means the grant is missing, while "" means there is no usable session or no title,
        // so the native side can tell the two apart.
        if (!allowed()) return "!";
        MediaController controller = current();
        if (controller == null) return "";
        PlaybackState playback = controller.getPlaybackState();
        MediaMetadata meta = controller.getMetadata();
        long actions = playback == null ? 0 : playback.getActions();
        boolean playing = playback != null && (playback.getState() == PlaybackState.STATE_PLAYING
                || playback.getState() == PlaybackState.STATE_BUFFERING);
        String title = meta == null ? null : meta.getString(MediaMetadata.METADATA_KEY_TITLE);
        String artist = meta == null ? null : meta.getString(MediaMetadata.METADATA_KEY_ARTIST);
        String source = appName(controller.getPackageName());
        // A title is required but the artist may be empty. Newlines are replaced with spaces so
        // each field stays on its own line. Example: a playing session that allows both skips
        // gives "1\n1\n1\nTitle\nArtist\nApp".
        if (title == null || title.isEmpty()) return "";
        return (playing ? "1" : "0") + "\n"
                + ((actions & PlaybackState.ACTION_SKIP_TO_PREVIOUS) != 0 ? "1" : "0") + "\n"
                + ((actions & PlaybackState.ACTION_SKIP_TO_NEXT) != 0 ? "1" : "0") + "\n"
                + title.replace('\n', ' ') + "\n"
                + (artist == null ? "" : artist.replace('\n', ' ')) + "\n"
                + source.replace('\n', ' ');
    }

    /** Width- and height-prefixed ARGB pixels of the artwork, or null. */
    public static int[] art() {
        MediaController controller = current();
        MediaMetadata meta = controller == null ? null : controller.getMetadata();
        if (meta == null) return null;
        Bitmap bitmap = meta.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART);
        if (bitmap == null) bitmap = meta.getBitmap(MediaMetadata.METADATA_KEY_ART);
        if (bitmap == null) bitmap = meta.getBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON);
        if (bitmap == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) return null;
        // Scales the longer side down to at most 512 while keeping the aspect ratio. A 1000×500
        // bitmap becomes 512×256, and a 300×200 one stays 300×200. Math.max keeps a very thin
        // image at least one pixel across.
        int longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
        int edge = Math.min(512, longest);
        int width = Math.max(1, bitmap.getWidth() * edge / longest);
        int height = Math.max(1, bitmap.getHeight() * edge / longest);
        Bitmap copy = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        bitmap = Bitmap.createScaledBitmap(copy, width, height, true);
        // The first two slots hold width and height, so pixels start at offset 2 with a stride
        // equal to width.
        int[] pixels = new int[width * height + 2];
        pixels[0] = width;
        pixels[1] = height;
        bitmap.getPixels(pixels, 2, width, 0, 0, width, height);
        return pixels;
    }

    /**
     * Action 0 skips back, 2 skips forward, and any other value toggles playback.
     */
    public static void command(int action) {
        MediaController controller = current();
        if (controller != null) {
            MediaController.TransportControls transport = controller.getTransportControls();
            PlaybackState playback = controller.getPlaybackState();
            if (action == 0) transport.skipToPrevious();
            else if (action == 2) transport.skipToNext();
            else {
                // Only an exact playing state pauses; a buffering or paused session is sent play.
                boolean playing = playback != null && playback.getState() == PlaybackState.STATE_PLAYING;
                if (playing) transport.pause();
                else transport.play();
            }
            return;
        }
        Context context = context();
        if (context == null) return;
        // With no session available, the same action is sent as a media key down/up pair through
        // the audio manager.
        int key = action == 0 ? KeyEvent.KEYCODE_MEDIA_PREVIOUS
                : (action == 2 ? KeyEvent.KEYCODE_MEDIA_NEXT : KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        long now = SystemClock.uptimeMillis();
        audio.dispatchMediaKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, key, 0));
        audio.dispatchMediaKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, key, 0));
    }

    public static void openSettings() {
        Context context = context();
        if (context == null) return;
        Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
        // NEW_TASK lets the start work from a non-activity context. A failure to start, such as a
        // missing settings screen, is ignored.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception ignored) {}
    }
}
