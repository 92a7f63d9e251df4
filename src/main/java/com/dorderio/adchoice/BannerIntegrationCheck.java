package com.dorderio.adchoice;

final class BannerIntegrationCheck implements LoadCallback
{
	final AdView adView;
	
	BannerIntegrationCheck(AdView adview)
	{
		adView = adview;
	}
	
	@Override
	public final void start()
	{
		// Set before the task starts so other code sees validation running. It is cleared in
		// onComplete.
		AdView.isValidationInProgress = true;
		IntegrationCheckTask integrationchecktask;
		integrationchecktask = new IntegrationCheckTask(adView.getContext(), this, adView.messageHandler);
		integrationchecktask.execute(new String[0]);
	}
	
	@Override
	public final void onResult(boolean error, Object obj)
	{
		// obj must be a non-null Boolean, or this line throws.
		boolean flag1 = ((java.lang.Boolean) obj).booleanValue();
		AdView.isValidationInProgress = false;
		if (flag1) {
			adView.isAnyIssue = false;
			adView.adChoicesHelper = AdChoiceIcon.getInstance(adView.getContext(), adView.adChoiceListener);
			// 8 is View.GONE.
			adView.setVisibility(8);
			adView.bannerBgDrawable = adView.getBackground();
			adView.setClickable(true);
			adView.setFocusable(true);
			Settings.refreshHashedTimestamp();
			adView.setDescendantFocusability(android.view.ViewGroup.FOCUS_BEFORE_DESCENDANTS);
			
			// A start that was requested while validation ran is carried out here.
			if (adView.isStartAdCalled) {
				adView.loadAd();
			}			
		} else {
			adView.isAnyIssue = true;
		}
	}
}
