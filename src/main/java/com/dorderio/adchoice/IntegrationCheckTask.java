package com.dorderio.adchoice;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

/**
 * Checks the app's integration: AdActivity declared in its manifest and the INTERNET permission
 * granted. The result, valid or not, reaches the callback as onResult(false, Boolean); a failure
 * also reaches the app as an INTEGRATION error.
 */
final class IntegrationCheckTask extends AsyncTask<String, Void, Boolean> {
    private final Context context;
    private final LoadCallback callback;
    private final AdListenerWrapper listener;
    private String problem;

    IntegrationCheckTask(Context context, LoadCallback callback, AdListenerWrapper listener) {
        this.context = context;
        this.callback = callback;
        this.listener = listener;
    }

    @Override
    protected final Boolean doInBackground(String... params) {
        try {
            // The manifest is checked before the permission, and only the first problem found is
            // kept for the error message.
            if (!Settings.hasActivity(context, AdActivity.class)) {
                problem = "AdActivity is not declared in the manifest";
            } else if (context.checkCallingOrSelfPermission(android.Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
                problem = "INTERNET permission is missing";
            }
        } catch (Exception e) {
            problem = "Integration check failed: " + e.getMessage();
        }
        return problem == null;
    }

    @Override
    protected final void onPostExecute(Boolean valid) {
        // A failed check reaches the listener first. The callback always gets error false, with
        // validity carried in the Boolean.
        if (!valid && listener != null) {
            listener.onError(AdListener.ErrorType.INTEGRATION, problem);
        }
        callback.onResult(false, valid);
    }
}
