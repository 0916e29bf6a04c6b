package com.landaza.generic.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.NetworkInfo;
import android.os.Looper;

import com.landaza.generic.R;
import com.landaza.generic.interfaces.GetUrlCallback;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Collections;
import java.util.HashMap;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class DnsManagerTest {
    private static Process dnsmasq;

    private final Context context = RuntimeEnvironment.getApplication();
    private final ConnectivityManager manager =
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

    @BeforeClass
    public static void startDnsmasq() throws Exception {
        // The dnsmasq binary is resolved through PATH, and inheritIO sends its output to the test
        // console.
        dnsmasq = new ProcessBuilder("dnsmasq", "--conf-file=src/test/resources/dnsmasq.conf").inheritIO().start();
        // Polls with a TCP connect every 100 ms. The failure at i == 100 rethrows, so startup
        // waits about 10 seconds at most.
        for (int i = 0; ; i++) {
            // A successful connect means dnsmasq is listening. try-with-resources closes the probe
            // socket right away.
            try (Socket socket = new Socket("127.0.0.1", 53)) {
                return;
            } catch (java.io.IOException e) {
                if (i == 100) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    @AfterClass
    public static void stopDnsmasq() {
        dnsmasq.destroy();
    }

    @Before
    public void setUp() throws Exception {
        // Le cache est statique : chaque test repart des urls par défaut.
        Field instance = DnsManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Both fields are static, so Field.set takes null as the target object.
        instance.set(null, null);
        Field cache = DnsManager.class.getDeclaredField("cache");
        cache.setAccessible(true);
        cache.set(null, new HashMap<String, String>());
        LinkProperties properties = new LinkProperties();
        properties.setDnsServers(Collections.singletonList(InetAddress.getByName("127.0.0.1")));
        // Only the active network's link properties are set, since that is the network
        // Lookup.prepare queries.
        shadowOf(manager).setLinkProperties(manager.getActiveNetwork(), properties);
    }

    @Test
    public void defaultKeyIsAnsweredAtOnce() {
        // There is no await here, so the default URL must arrive synchronously, before any looper
        // idling.
        assertEquals("https://www.members.example/page.php?id=-200", find(DnsManager.MY_ACCOUNT_URL).url);
    }

    @Test
    public void zoneAnswersUnknownDefaultThenFillsTheCache() throws Exception {
        // extraUrl is not a default key, so its answer only comes after the zone has been queried.
        assertEquals("https://extra.example/", await(find("extraUrl")).url);
        // This read has no await, so the zone's value must already sit in the cache.
        assertEquals("https://zone.example/", find(DnsManager.SERVER_URL).url);
        // Les urls par défaut absentes de la zone restent dans le cache.
        assertEquals("https://www.members.example/page.php?id=-200", find(DnsManager.MY_ACCOUNT_URL).url);
    }

    @Test
    public void emptyOrMissingUrlIsAnErrorNamingKeyAndZone() throws Exception {
        // Le cache prend les urls de la zone, emptyUrl vide compris.
        await(find("extraUrl"));
        for (String key : new String[] {"emptyUrl", "unknownKey"}) {
            Answer answer = await(find(key));
            assertNull(answer.url);
            assertEquals(-2, answer.code);
            // The expected message is dns_missing_url formatted with the key, then the zone name.
            assertEquals(context.getString(R.string.dns_missing_url, key, "urls-zone.example"), answer.message);
        }
    }

    @Test
    public void missingUrlWithoutNetworkIsNoInternetError() throws Exception {
        // Marks the active network disconnected, which NetworkUtils.isConnected reports as false.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        Answer answer = await(find("unknownKey"));
        // -1 is the no-internet code, distinct from -2 for a missing URL.
        assertEquals(-1, answer.code);
        assertEquals(context.getString(R.string.networking_noInternet_message), answer.message);
    }

    /**
     * Returns at once. The Answer is filled either synchronously or later from the main looper.
     */
    private Answer find(String key) {
        Answer answer = new Answer();
        DnsManager.getInstance().findUrlFromDns(context, key, answer);
        return answer;
    }

    // Fait tourner la boucle principale jusqu'à la réponse, 30 secondes au plus.
    private static Answer await(Answer answer) throws InterruptedException {
        // Stops once url or message is set. On timeout the Answer comes back unfilled, so the
        // caller's asserts fail.
        for (int i = 0; i < 300 && answer.url == null && answer.message == null; i++) {
            Thread.sleep(100);
            // idle() runs the tasks queued on the main looper, delivering callbacks posted there.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return answer;
    }

    /**
     * Keeps the last values received. code stays 0 unless onError sets it.
     */
    private static class Answer implements GetUrlCallback {
        String url;
        String message;
        int code;

        @Override
        public void onUrlFound(String url) {
            this.url = url;
        }

        @Override
        public void onError(String message, int code) {
            this.message = message;
            this.code = code;
        }
    }
}
