/*
 * Runs a runtime permission request through a fragment with no view and reports the outcome to a
 * single callback. The static requestPermissions answers at once for an empty list. Otherwise it
 * adds a fragment carrying the permissions in its arguments, and that fragment's onCreate either
 * requests them or, if all are already held, reports a grant. Each path that reports an outcome
 * then calls finish, which drops the listener and removes the fragment.
 */
package com.priterex.screenrecorderkit.videorecorder.internal;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.priterex.screenrecorderkit.videorecorder.interfaces.IPermissionRequestCallback;
import com.priterex.screenrecorderkit.videorecorder.utils.Helper;

import java.util.ArrayList;

/**
 * Fragment generates new fragment and request requested permission(s). This makes sure the permissions array requested is operated upon only once on onRequestPermissionsResult call.
 */
public class PermissionRequestFragment extends Fragment
{
    private static final int PERMISSIONS_REQUEST_CODE = 1112;
    private static final String PERMISSION_LIST = "PERMISSION_LIST";

    /**
     * Set in memory by requestPermissions rather than stored in the arguments, and cleared in
     * finish so no later callback reaches it.
     */
    private IPermissionRequestCallback  mListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] permissions = getArguments().getStringArray(PERMISSION_LIST);
        // If every permission is already held, no dialog is shown and the grant is reported right
        // away.
        if (!Helper.hasPermissions(getActivity(), permissions))
        {
            requestPermissions(permissions, PERMISSIONS_REQUEST_CODE);
        } else
        {
            if (mListener != null)
            {
                mListener.onPermissionGrant();
            }
            finish();
        }
    }

    public void setListener(IPermissionRequestCallback mListener)
    {
        this.mListener = mListener;
    }


    public void finish()
    {
        // The listener is cleared before removal, so any result delivered after finish is dropped.
        mListener = null;
        getActivity().getFragmentManager().beginTransaction().remove(this).commit();
    }

    private boolean verifyPermissions(int[] grantResults)
    {
        // An empty result array is treated as a denial.
        if (grantResults.length < 1)
        {
            return false;
        }
        // One permission that is not granted is enough to report the whole request as denied.
        for(int result: grantResults)
        {
            if (result != PackageManager.PERMISSION_GRANTED)
            {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Results carrying any other request code are ignored and leave the fragment in place.
        switch (requestCode)
        {
            case PERMISSIONS_REQUEST_CODE: {
                    if(verifyPermissions(grantResults)){
                        if (mListener != null)
                        {
                            mListener.onPermissionGrant();
                        }
                    } else {
                        if (mListener != null)
                        {
                            mListener.onPermissionDeny();
                        }
                    }
                finish();
                break;
            }
        }
    }

    public static void requestPermissions(Context context, ArrayList<String> permissionsRequired, IPermissionRequestCallback listener)
    {
        if (permissionsRequired.size() == 0)
        {
            if (listener != null)
            {
                listener.onPermissionGrant();
            }
        } else
        {
            PermissionRequestFragment permissionRequestFragment = new PermissionRequestFragment();
            permissionRequestFragment.setListener(listener);
            // The context must be an Activity, or this cast throws ClassCastException.
            Activity activity = (Activity) context;

            FragmentManager fragmentManager = activity.getFragmentManager();
            Bundle args = new Bundle();
            String []permissions = new String[permissionsRequired.size()];
            permissionsRequired.toArray(permissions);
            args.putStringArray(PERMISSION_LIST, permissions);
            permissionRequestFragment.setArguments(args);
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // Container id 0 adds the fragment without attaching it to a view, so it only hosts
            // the request and its result callback.
            fragmentTransaction.add(0, permissionRequestFragment);
            fragmentTransaction.commit();
        }
    }
}
