package com.dorderio.adchoice;

import android.app.Activity;

final class Main$1 implements LoadCallback {
    final Activity activity;
    final Main main;

    Main$1(Main main, Activity activity) {
        this.main = main;
        this.activity = activity;
    }

    @Override
    public final void onResult(boolean error, Object data) {
        Boolean validationResponse = (Boolean) data;
        // Cleared before the result is read, so start can begin a new check whether or not
        // this one passed.
        Main.isValidationInProgress = false;
        // Data must be a Boolean; null throws here, after the flag is already cleared.
        boolean valid = validationResponse.booleanValue();
        if (valid) {
            Main.isIntegrationIssue = false;
            AdManagerBase.enableSDK(this.activity);
            Settings.refreshHashedTimestamp();
            // The SDK is enabled and the timestamp refreshed before startMain runs.
            this.main.startMain();
            return;
        }
        Main.isIntegrationIssue = true;
    }

    @Override
    public final void start() {
        Main.isValidationInProgress = true;
        Main.validationTask = new IntegrationCheckTask(this.activity, this, Main.messageHandler);
        Main.validationTask.execute(new String[0]);
    }
}
