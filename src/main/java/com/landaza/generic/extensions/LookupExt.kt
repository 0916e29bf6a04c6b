/*
 * Points a dnsjava Lookup at the DNS servers of the device's active network, wrapping each server
 * in its own TCP SimpleResolver inside one ExtendedResolver.
 */
package com.landaza.generic.extensions

import android.content.Context
import android.net.ConnectivityManager
import org.xbill.DNS.ExtendedResolver
import org.xbill.DNS.Lookup
import org.xbill.DNS.SimpleResolver

/**
 * Dirige la recherche vers les serveurs DNS du réseau actif, en TCP.
 * Garde le résolveur déjà posé quand le réseau n'en donne aucun.
 */
fun Lookup.prepare(context: Context) {
    val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // The safe call makes servers null when the link properties are null, and isNullOrEmpty sends
    // that case to the early return.
    val servers = manager.getLinkProperties(manager.activeNetwork)?.dnsServers
    if (servers.isNullOrEmpty()) return
    setResolver(ExtendedResolver(servers.map { SimpleResolver(it).apply { setTCP(true) } }))
}
