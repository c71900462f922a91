package com.bravemex.ghostsoundringtones;

/**
 * How the screens' sounds are played: streamed by AudioService.
 */
public enum PlayerType {
    STREAM
}
