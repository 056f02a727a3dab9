package com.belmefen.health

import android.net.Uri

/**
 * Link-routing decision:
 *  - http/https pages on one of the site hosts load in the app
 *  - anything else (other hosts, other schemes such as mailto/tel)
 *    is handed to an external app
 *  - on a site host, paths under /apk/ or ending in .apk are downloads
 */
object Links {
    enum class Target { IN_APP, EXTERNAL, DOWNLOAD }

    fun classify(scheme: String?, host: String?, path: String?, siteHosts: Set<String>): Target {
        val s = scheme?.lowercase()
        if (s != "https" && s != "http") return Target.EXTERNAL
        // siteHosts must hold lowercase names to match, and a null host is never in them, so it
        // goes external.
        if (host?.lowercase() !in siteHosts) return Target.EXTERNAL
        val p = path ?: "/"
        // The /apk/ prefix match is case-sensitive, but the .apk suffix match is not.
        return if (p.startsWith("/apk/") || p.lowercase().endsWith(".apk")) Target.DOWNLOAD
        else Target.IN_APP
    }

    fun classify(uri: Uri, siteHosts: Set<String>): Target =
        classify(uri.scheme, uri.host, uri.path, siteHosts)
}
