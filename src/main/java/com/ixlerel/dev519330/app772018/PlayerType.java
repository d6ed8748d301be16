package com.ixlerel.dev519330.app772018;

/** How the player gets its audio. Its ordinal is the PLAYER_TYPE extra of the service intents. */
public enum PlayerType {
    STREAM
}
