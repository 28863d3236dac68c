package com.priterex.screenrecorderkit.videorecorder.interfaces;

/**
 * Tells the controller when the recording service starts and ends a recording task, so it can
 * unbind once the task is over.
 */
public interface IServiceTaskStatusListener
{
    void onServiceTaskStarted();

    void onServiceTaskEnded();
}
