/*
 * Stand-in for com.google.android.gms.tasks.OnSuccessListener of Google Play services tasks
 * (play-services-tasks), which needs Google's services app on a device.
 */
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
