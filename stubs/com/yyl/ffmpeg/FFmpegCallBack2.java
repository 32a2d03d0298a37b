/*
 * Reports an ffmpeg run's start, progress and result.
 */
package com.yyl.ffmpeg;

/**
 * Stand-in for an outside ffmpeg wrapper's callback (not served by any registry).
 */
public interface FFmpegCallBack2 {

    void onStart();

    /**
     * milli_second is how much output ffmpeg has written so far, in ms.
     */
    void onProgress(int type, int milli_second);

    void onSuccess();

    void onFailure(int type);
}
