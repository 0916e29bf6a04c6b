/*
 * Single-method listener handed the fetched URL map as a whole.
 */
package com.landaza.generic.interfaces;

import java.util.Map;

/**
 * Prévenu quand les urls du DNS ont été récupérées.
 */
public interface RefreshDnsCallback {
    void onRefreshFinished(Map<String, String> urls);
}
