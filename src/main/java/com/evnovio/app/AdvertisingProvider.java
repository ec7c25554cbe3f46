/*
 * Defines the calls an activity uses to obtain ad consent, attach a banner, reopen privacy choices
 * and release the provider.
 */
package com.evnovio.app;

import android.app.Activity;
import android.view.ViewGroup;

public interface AdvertisingProvider {
    void requestConsentAndAttachBanner(Activity activity, ViewGroup bannerContainer);
    void showPrivacyOptions(Activity activity);
    void destroy();
}
