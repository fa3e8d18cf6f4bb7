/*
 * Two-way choice between streaming an episode and downloading it before it plays.
 */
package net.calsazo.AlHussaryMujawed;

/**
 * How an episode is played: streamed, or downloaded first and then played. Stored by name as
 * DEFAULT_PLAY_MODE.
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD
}
