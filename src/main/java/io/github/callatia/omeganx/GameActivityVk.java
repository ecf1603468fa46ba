/*
 * Declares the GameActivity subclass that Oras.prepare launches when vulkan() allows it.
 */
package io.github.callatia.omeganx;

public class GameActivityVk extends GameActivity
{
    // Launched instead of GameActivity when the game renders with Vulkan.
}
