/*
 * Both flags default to true, so a new config asks for audio and video.
 */
package com.milatro.conference;

/**
 * The media a stream is made with.
 */
public class MilatroStreamConfig {
    public boolean audio = true;
    public boolean video = true;
}
