/*
 * Starts the SDL engine for one game, loading the separate engine library only in the
 * GameActivityVk subclass and passing the "game" extra as the sole argument, or SDL's own
 * arguments when that extra is absent.
 */
package io.github.callatia.omeganx;

import org.libsdl.app.SDLActivity;

/**
 * Runs one 3DS game: the engine library (pocketnative, or pocketnative_vk as GameActivityVk)
 * gets the game's folder from the "game" extra. The engine ends it with result Oras.RESTART
 * when the game is to start again.
 */
public class GameActivity extends SDLActivity
{
    @Override protected String[] getLibraries()
    {
        return new String[] { this instanceof GameActivityVk ? "pocketnative_vk" : "pocketnative" };
    }

    @Override protected String[] getArguments()
    {
        String game = getIntent().getStringExtra("game");
        return game == null ? super.getArguments() : new String[] { game };
    }
}
