package com.mivorio.dev905094.app1038528;

/**
 * How remote tracks are played: streamed while they download.
 */
public enum PlayerType {
    STREAM
}
