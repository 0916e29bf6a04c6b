/*
 * Callback pair through which a URL lookup reports success or failure.
 */
package com.landaza.generic.interfaces;

/**
 * Reçoit l'url demandée à DnsManager, ou l'erreur.
 */
public interface GetUrlCallback {
    void onUrlFound(String url);

    void onError(String message, int code);
}
