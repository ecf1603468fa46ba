/*
 * Checks the now-playing bridge under Robolectric. With no readable media session, info() gives
 * "!" and a skip command falls back to dispatching media key events. Once NowPlayingListener is an
 * enabled notification listener and a session over a mocked binder is registered, info() reports
 * that session's state and metadata, art() returns scaled album art, and commands reach the
 * binder. It ends by checking that openSettings() opens the notification listener settings.
 */
package io.github.callatia.pokemonds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.ISessionController;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.provider.Settings;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NowPlayingTest extends AppRun {
    @Test
    public void readsAndControlsAnotherAppsSession() throws Exception {
        GameActivity activity = start();
        assertEquals("!", NowPlaying.info());
        NowPlaying.command(2);
        // Command 2 with no session yields two dispatched key events, both MEDIA_NEXT, so 2 means
        // skip forward.
        assertArrayEquals(new Object[]{KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_NEXT},
                shadowOf(activity.getSystemService(AudioManager.class)).getDispatchedMediaKeyEvents()
                        .stream().map(KeyEvent::getKeyCode).toArray());

        // Android lists other apps' sessions only to an enabled notification listener, so this
        // setting is made before the session is registered.
        Settings.Secure.putString(activity.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(activity, NowPlayingListener.class).flattenToString());
        ISessionController binder = mock(ISessionController.class);
        // A real MediaController over the mocked binder, so the transport calls below can be
        // verified on the binder itself.
        MediaController session = new MediaController(activity, new MediaSession.Token(1000, binder));
        shadowOf(session).setPackageName("com.spotify.music");
        // The session is playing and allows skipping forward; command 1 below is expected to pause
        // it, not start it.
        shadowOf(session).setPlaybackState(new PlaybackState.Builder()
                .setState(PlaybackState.STATE_PLAYING, 0, 1).setActions(PlaybackState.ACTION_SKIP_TO_NEXT).build());
        // The album art is 1000x500, a 2:1 shape that art() below returns at 512x256.
        shadowOf(session).setMetadata(new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, "Song").putString(MediaMetadata.METADATA_KEY_ARTIST, "Artist")
                .putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, Bitmap.createBitmap(1000, 500, Bitmap.Config.RGB_565)).build());
        shadowOf(activity.getSystemService(MediaSessionManager.class)).addController(session);

        // Six newline-separated fields; the last is a label for the session's package, not the
        // package name itself.
        assertEquals("1\n0\n1\nSong\nArtist\nSpotify", NowPlaying.info());
        int[] art = NowPlaying.art();
        // Two leading ints hold width and height, then 512 * 256 = 131072 pixels, 131074 ints in
        // all.
        assertEquals(512 * 256 + 2, art.length);
        assertEquals(512, art[0]);
        assertEquals(256, art[1]);
        // Commands 0, 1 and 2 map to previous, pause and next on the binder, each passing this
        // app's package name as the caller.
        NowPlaying.command(0);
        NowPlaying.command(1);
        NowPlaying.command(2);
        String app = activity.getPackageName();
        verify(binder).previous(app);
        verify(binder).pause(app);
        verify(binder).next(app);

        NowPlaying.openSettings();
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
