package com.evtavo.data.provider;

import android.content.Context;

import com.evtavo.airmentor.R;
import com.evtavo.airmentor.util.GeoService;

/**
 * Picks the outdoor air-quality provider for the country of a location.
 */
public class AQXProviderFactory {

    /**
     * The provider for the result's country: "TW" is answered by the provider at
     * R.string.data_provider_twm_url; there is none for any other country (null).
     */
    public static AQXProvider getProvider(Context context, GeoService.GeoResult geoResult) {
        if (geoResult != null && "TW".equalsIgnoreCase(geoResult.country)) {
            return new AQXProvider(context.getString(R.string.data_provider_twm),
                    context.getString(R.string.data_provider_twm_url));
        }
        return null;
    }
}
