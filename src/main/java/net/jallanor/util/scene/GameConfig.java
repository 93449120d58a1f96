package net.jallanor.util.scene;

/**
 * Settings of a game, handed to its GameParts.
 */
public class GameConfig {
}
