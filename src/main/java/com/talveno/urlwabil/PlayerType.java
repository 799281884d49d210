/*
 * Lists playback modes; STREAM, the only one, is also the preference default.
 */
package com.talveno.urlwabil;

/** How audio is played. */
enum PlayerType {
    STREAM
}
