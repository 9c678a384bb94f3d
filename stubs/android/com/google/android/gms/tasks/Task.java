/*
 * Stand-in for com.google.android.gms.tasks.Task of Google Play services tasks
 * (play-services-tasks), which needs Google's services app on a device. A task that is already
 * complete: it succeeded with a result or failed with an exception. As with the real one, success
 * listeners run later on the main thread (never inside addOnSuccessListener), and only when the
 * task succeeded.
 */
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {

    private final TResult result;
    private final Exception exception;

    public Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public Task<TResult> addOnSuccessListener(final OnSuccessListener<? super TResult> listener) {
        if (exception == null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onSuccess(result);
                }
            });
        }
        return this;
    }

    /**
     * The real one drops the listener when the activity stops; here it is dropped when the
     * activity is finishing by the time the result is delivered.
     */
    public Task<TResult> addOnSuccessListener(final Activity activity, final OnSuccessListener<? super TResult> listener) {
        if (exception == null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (!activity.isFinishing())
                        listener.onSuccess(result);
                }
            });
        }
        return this;
    }
}
