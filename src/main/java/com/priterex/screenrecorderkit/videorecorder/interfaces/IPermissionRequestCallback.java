package com.priterex.screenrecorderkit.videorecorder.interfaces;

/**
 * Outcome of a permission request made through PermissionRequestFragment.
 */
public interface IPermissionRequestCallback
{
    void onPermissionGrant();

    void onPermissionDeny();
}
