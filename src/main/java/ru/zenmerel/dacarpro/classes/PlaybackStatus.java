/*
 * The two states playback can be in: playing or paused.
 */
package ru.zenmerel.dacarpro.classes;

public enum PlaybackStatus {
    PLAYING,
    PAUSED
}
