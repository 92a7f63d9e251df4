package com.dorderio.adchoice;

import android.view.View;
import android.view.ViewGroup;

/**
 * Runs the integration check for one AdView. On success it readies the view and carries out a
 * pending start. On failure it marks an issue.
 */
final class BannerIntegrationCheck implements LoadCallback
{
	final AdView adView;
	
	BannerIntegrationCheck(AdView adView)
	{
		this.adView = adView;
	}
	
	@Override
	public final void start()
	{
		// Set before the task starts so other code sees validation running. It is cleared in
		// onResult.
		AdView.isValidationInProgress = true;
		// isValidationInProgress is static, so it covers every AdView at once.
		new IntegrationCheckTask(adView.getContext(), this, adView.messageHandler).execute();
	}
	
	@Override
	public final void onResult(boolean error, Object result)
	{
		// result must be a non-null Boolean, or this line throws.
		boolean valid = (Boolean) result;
		AdView.isValidationInProgress = false;
		if (valid) {
			adView.isAnyIssue = false;
			adView.adChoicesHelper = AdChoiceIcon.getInstance(adView.getContext(), adView.adChoiceListener);
			// The view is left hidden after a valid check.
			adView.setVisibility(View.GONE);
			adView.bannerBgDrawable = adView.getBackground();
			adView.setClickable(true);
			adView.setFocusable(true);
			Settings.refreshHashedTimestamp();
			adView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
			
			// A start that was requested while validation ran is carried out here.
			if (adView.isStartAdCalled) {
				adView.loadAd();
			}			
		} else {
			// There is no retry. The flag above is already cleared.
			adView.isAnyIssue = true;
		}
	}
}
