/*
 * Playback contract for player screens: transport controls, an initialization hook, state and
 * speed queries, and audio adjustment.
 */
package com.bridenia.View.activities;

interface IPlayer {

    void play();
    void pause();
    void stop();
    void nextPlay();
    void prevPlay();
    void fastForwardPlay();
    void fastRewindPlay();
    void initializePlayer();
    boolean isPlaying();
    float getPlaybackSpeed();
    void setPlayerAudioAdjustment(float amount);

}
