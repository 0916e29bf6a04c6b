/*
 * Resolves named service URLs from TXT records at a fixed DNS name, with a process-wide map of
 * built-in defaults as a fallback. The singleton fills the static cache with default URLs on first
 * access. findUrlFromDns answers from that cache at once when it can, and it always starts a
 * background TXT lookup. DnsTxtAsyncTask runs the lookup with retries off the main thread, parses
 * each record into a key and value, and returns the map through RefreshDnsCallback. That handler
 * merges the map into the cache and reports the URL or an error only if the cache had not already
 * answered.
 */
package com.landaza.generic.manager;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.Log;

import com.landaza.generic.R;
import com.landaza.generic.extensions.LookupExtKt;
import com.landaza.generic.interfaces.GetUrlCallback;
import com.landaza.generic.interfaces.RefreshDnsCallback;
import com.landaza.generic.utils.NetworkUtils;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xbill.DNS.Cache;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

/**
 * Objet gérant les urls récupérées depuis les enregistrements TXT du DNS.
 */
public class DnsManager {
    // Clé pour l'url de création de compte.
    public static final String ACCOUNT_CREATION_URL = "accountCreationUrl";
    // Clé pour la base url du serveur.
    public static final String SERVER_URL = "serverUrl";
    // Clé pour l'url mey-club.
    public static final String MEY_CLUB_URL = "meyclubUrl";
    // Clé pour la base url de l'api du serveur.
    public static final String SERVER_API_URL = "serverAPIUrl";
    // Clé pour la base url anonyme de l'api du serveur.
    public static final String SERVER_API_URL_ANONYMOUS = "serverAPIUrl_anonymous";
    // Clé pour mon compte.
    public static final String MY_ACCOUNT_URL = "myAccountUrl";
    // Clé pour oublie login.
    public static final String FORGET_PASSWORD_URL = "forgetPasswordUrl";

    /**
     * Number of extra lookup attempts after the first, so a name that never returns records is
     * queried up to 11 times.
     */
    private static final int retryCount = 10;

    private static DnsManager instance;

    /**
     * Static and shared by all callers: it is filled with defaults in getInstance and overwritten
     * by every successful refresh, so later calls see the latest DNS values.
     */
    private static Map<String, String> cache = new HashMap<>();

    private DnsManager() {
    }

    /**
     * The cache is seeded only when the instance is first created, so defaults never overwrite
     * values already fetched from DNS.
     */
    public static DnsManager getInstance() {
        if (instance == null) {
            instance = new DnsManager();
            addDefaultUrlsToCache();
        }
        return instance;
    }

    /**
     * The callback fires at most once: from the cache immediately when a non-empty value exists,
     * otherwise after the lookup with either the DNS value or an error. A refresh starts in both
     * cases, so the cache is updated for the next call.
     */
    public void findUrlFromDns(final Context context, final String key, final GetUrlCallback callback) {
        boolean completionCalled = false;
        // récupère l'url depuis le cache.
        if (!TextUtils.isEmpty(cache.get(key))) {
            completionCalled = true;
            callback.onUrlFound(cache.get(key));
        }
        // Copied into a final local so the anonymous callback can read it.
        final boolean finalCompletionCalled = completionCalled;

        RefreshDnsCallback refreshCallback = new RefreshDnsCallback() {
            @Override
            public void onRefreshFinished(Map<String, String> urls) {
                // A missing or empty key leaves the cache untouched. The error is reported only
                // when the cache did not already answer, with code -2 when the device is connected
                // and -1 when it is not.
                if (!urls.containsKey(key) || TextUtils.isEmpty(urls.get(key))) {
                    if (!finalCompletionCalled) {
                        if (NetworkUtils.isConnected(context)) {
                            callback.onError(context.getString(R.string.dns_missing_url, key, "urls-zone.example"), -2);
                        } else {
                            callback.onError(context.getString(R.string.networking_noInternet_message), -1);
                        }
                    }
                    return;
                }

                // Merges every parsed entry, including empty values for other keys, which make
                // later cache checks for those keys wait for the lookup instead.
                updateCache(urls);

                if (!finalCompletionCalled) {
                    callback.onUrlFound(urls.get(key));
                }
            }
        };

        // The lookup runs in the background, and onRefreshFinished is invoked from onPostExecute.
        new DnsTxtAsyncTask(refreshCallback).execute(new Pair<>(context, "urls-zone.example"));
    }

    /**
     * Runs once from getInstance before any lookup, so every key constant has a value and
     * findUrlFromDns can answer those keys immediately.
     */
    private static void addDefaultUrlsToCache() {
        Map<String, String> urls = new HashMap<>();
        urls.put(ACCOUNT_CREATION_URL, "https://www.members.example/login_site.php#creation?webViewMode=1");
        urls.put(SERVER_API_URL, "https://www.members.example/gestion/api/v1");
        urls.put(SERVER_URL, "https://www.members.example/");
        urls.put(SERVER_API_URL_ANONYMOUS, "https://www.members.example/gestion/api/v1.1");
        urls.put(FORGET_PASSWORD_URL, "https://www.members.example/oublie_login.php?webViewMode=1");
        urls.put(MEY_CLUB_URL, "https://www.members.example/meyclub_autoconnect.php");
        urls.put(MY_ACCOUNT_URL, "https://www.members.example/page.php?id=-200");
        updateCache(urls);
    }

    private static void updateCache(Map<String, String> urls) {
        DnsManager.cache.putAll(urls);
    }

    static private class DnsTxtAsyncTask extends AsyncTask<Pair<Context, String>, Void, Map<String, String>> {

        /**
         * Receives the parsed map once the task completes.
         */
        RefreshDnsCallback mRefreshDnsCallback;

        DnsTxtAsyncTask(RefreshDnsCallback callback) {
            mRefreshDnsCallback = callback;
        }

        @SafeVarargs
        @Override
        protected final Map<String, String> doInBackground(Pair<Context, String>... params) {
            // récupère les propriétés du DNS
            String name = params[0].second;
            // A null name or a null lookup result both yield an empty map, which the callback
            // treats as the key being missing.
            if (name == null) {
                return new HashMap<>();
            }

            List<String> records = lookupForTXT(params[0].first, name, retryCount);

            if (records == null) {
                return new HashMap<>();
            }

            Map<String, String> urls = new HashMap<>();
            for (String record : records) {
                // Quotes are stripped from the record text, then the first "|"-separated part
                // becomes the key and the second the value; further parts are ignored. For
                // example, the text "\"serverUrl|abc\"" becomes key serverUrl with value abc, and
                // a record with no "|" maps its whole text to an empty value.
                String[] options = record.replace("\"", "").split("\\|");
                if (options.length < 1) {
                    Log.e("DNS", "Incorrect record format : " + record);
                    continue;
                }
                if (options.length < 2) {
                    urls.put(options[0], "");
                } else {
                    urls.put(options[0], options[1]);
                }
            }
            return urls;
        }

        @Override
        protected void onPostExecute(Map<String, String> properties) {
            super.onPostExecute(properties);

            // Prévenir que la récupération des properties DNS est terminée.
            mRefreshDnsCallback.onRefreshFinished(properties);
        }

        /**
         * Tries once, then calls itself with retryCount reduced by one while no record came back.
         * It returns on the first non-empty result, or with an empty list after retryCount + 1
         * attempts.
         */
        private List<String> lookupForTXT(Context context, String name, int retryCount) {
            Log.i("DNS", "performLookup for " + name);

            // Names of three characters or fewer return null without any query.
            if (name.length() <= 3) {
                Log.e("DNS", "error: Query must be at least 3 chars or more");
                return null;
            }

            List<String> result = new ArrayList<>();
            // A fresh cache is used for each attempt and cleared afterwards, so a retry does not
            // reuse an earlier attempt's answer.
            Cache cache = new Cache();
            try {
                Lookup lookup = new Lookup(name, Type.TXT);
                SimpleResolver resolver = new SimpleResolver();
                resolver.setTCP(true);
                lookup.setCache(cache);
                lookup.setResolver(resolver);
                LookupExtKt.prepare(lookup, context);
                // The rdata text of each record is collected as one string, and a null result adds
                // nothing.
                Record[] records = lookup.run();
                if (records != null) {
                    Log.i("DNS", "Number of records found: " + records.length);
                    for (Record r : records) {
                        Log.i("DNS", r.rdataToString());
                        result.add(r.rdataToString());
                    }
                }
            } catch (TextParseException e) {
                Log.i("DNS", "TextParseException: " + e.toString());
            } catch (UnknownHostException e) {
                Log.i("DNS", "Resolver not found: " + e.toString());
            } catch (Exception e) {
                // Any exception is only logged, which leaves the result empty so the retry below
                // still runs.
                Log.i("DNS", "UnknownException: " + e.getMessage());
            }
            cache.clearCache();
            // Nouvel essai tant qu'aucun enregistrement n'a été trouvé.
            if (result.isEmpty() && retryCount > 0) {
                return lookupForTXT(context, name, retryCount - 1);
            } else {
                return result;
            }
        }
    }
}
