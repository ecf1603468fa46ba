package io.github.callatia.pokemonds;

import android.service.notification.NotificationListenerService;

/** Empty listener used only for the MediaSessionManager session grant. */
public class NowPlayingListener extends NotificationListenerService {}
