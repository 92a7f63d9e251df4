package com.dorderio.adchoice;

/**
 * Video ads' callbacks.
 */
interface IVast {
    /**
     * Hears when a full-screen AdActivity starts and ends, as the banner's video being on screen
     * and completed.
     */
    abstract class VideoAdListener {
        abstract void onVideoOnScreen(int videoCount);

        abstract void onVideoCompleted(int videoCount);

        /**
         * These are final, so subclasses supply only the two video callbacks. Activity start maps
         * to on screen and destroy maps to completed.
         */
        final void onAdActivityStarted(int videoCount) {
            onVideoOnScreen(videoCount);
        }

        final void onAdActivityDestroyed(int videoCount) {
            onVideoCompleted(videoCount);
        }
    }
}
