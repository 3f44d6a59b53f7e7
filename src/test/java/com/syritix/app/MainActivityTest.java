/*
 * Launches MainActivity under Robolectric before each test, then finds its WebView and the object
 * registered as the "D4Android" JavaScript interface, and calls bridge methods by reflection with
 * String arguments. Network state is faked by taking the one callback registered with the shadow
 * ConnectivityManager and feeding it networks with Wi-Fi capabilities, with or without validation.
 * File export is checked through the shadow ContentResolver on API 29 and up, and through the
 * app-private external files directory below that. Tests that lower Build.VERSION.SDK_INT rely on
 * restoreSdk to put the captured level back afterwards.
 */
package com.syritix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ContentResolver;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/** Launches MainActivity in Robolectric and drives each job through the D4Android bridge. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The bundled page the activity must load first; request() on this exact URL must be
     * intercepted, while the same path on another host must not.
     */
    private static final String PAGE = "https://appassets.androidplatform.net/assets/www/index.html";

    /**
     * Read at class initialization, before any test overwrites SDK_INT, so restoreSdk has the real
     * level to restore.
     */
    private static final int SDK = Build.VERSION.SDK_INT;

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private ShadowWebView shadowWebView;
    private Object bridge;
    private ConnectivityManager cm;

    @Before
    public void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Assumes the WebView is the first child of the content frame; if another view came first
        // the cast would throw ClassCastException.
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        shadowWebView = shadowOf(webView);
        // Null when nothing was registered under this name, which the first test asserts against.
        bridge = shadowWebView.getJavascriptInterface("D4Android");
        cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @After
    public void restoreSdk() {
        // Without this reset, a level lowered to R or P in one test would carry over into later
        // tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", SDK);
    }

    /**
     * Every parameter type is String and the count equals args.length, so only public bridge
     * methods taking that many Strings can be found. Otherwise getMethod throws
     * NoSuchMethodException. Results come back boxed, so booleans are compared as Boolean.
     */
    private Object call(String method, String... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, String.class);
        Method m = bridge.getClass().getMethod(method, types);
        m.setAccessible(true);
        // The cast spreads the array into separate arguments instead of passing it as a single
        // Object.
        return m.invoke(bridge, (Object[]) args);
    }

    private WebResourceResponse request(String url) {
        // The proxy answers only getUrl and returns null for every other method, so a
        // WebViewClient that read a primitive like isForMainFrame would hit a NullPointerException
        // on unboxing.
        WebResourceRequest req = (WebResourceRequest) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] {WebResourceRequest.class},
            (proxy, m, a) -> m.getName().equals("getUrl") ? Uri.parse(url) : null);
        return shadowWebView.getWebViewClient().shouldInterceptRequest(webView, req);
    }

    private ConnectivityManager.NetworkCallback wifiCallback() {
        ShadowConnectivityManager scm = shadowOf(cm);
        // Fails if the activity registered no network callback or more than one, so the returned
        // callback is known to be the activity's Wi-Fi monitor.
        assertEquals(1, scm.getNetworkCallbacks().size());
        return scm.getNetworkCallbacks().iterator().next();
    }

    /**
     * Builds Wi-Fi transport capabilities. Passing validated adds NET_CAPABILITY_VALIDATED, which
     * decides whether the bridge reports the network as connected or bound.
     */
    private static NetworkCapabilities wifiCaps(boolean validated) {
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        if (validated) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        return caps;
    }

    @Test
    public void launchSetsUpWindowBridgeAndServesBundledPage() throws IOException {
        assertEquals(PAGE, shadowWebView.getLastLoadedUrl());
        assertNotNull(bridge);
        assertTrue((activity.getWindow().getAttributes().flags
            & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(0xFF080C12, activity.getWindow().getStatusBarColor());
        assertEquals(0xFF080C12, activity.getWindow().getNavigationBarColor());
        assertEquals("SyriTix", activity.getApplicationInfo().loadLabel(activity.getPackageManager()));
        assertEquals(R.style.Theme_SyriTix, activity.getApplicationInfo().theme);

        WebResourceResponse page = request(PAGE);
        assertNotNull(page);
        assertEquals("text/html", page.getMimeType());
        byte[] expected;
        try (InputStream in = activity.getAssets().open("www/index.html")) {
            expected = in.readAllBytes();
        }
        try (InputStream in = page.getData()) {
            // Byte-for-byte comparison, so the interceptor must stream the packaged asset
            // unchanged.
            assertTrue(Arrays.equals(expected, in.readAllBytes()));
        }
        // A null response leaves the WebView to load the request normally, so other hosts are not
        // served from assets.
        assertNull(request("https://example.com/assets/www/index.html"));
    }

    @Test
    public void appVersionIsReturnedToThePage() throws Exception {
        assertEquals("1.2.0", call("getAppVersion"));
    }

    @Test
    public void netStatusAndBleReflectWifiAdapterAndPermissions() throws Exception {
        BluetoothAdapter adapter =
            ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(false);
        // Status is "<Wi-Fi part> • <BLE part>"; with the adapter off the BLE part is "BLE Off"
        // whatever the permissions.
        assertEquals("No Wi-Fi • BLE Off", call("getNetStatus"));
        assertEquals(false, call("isBleReady"));

        shadowOf(adapter).setEnabled(true);
        // Validated Wi-Fi gives "Wi-Fi Connected". With the adapter on but nothing granted,
        // isBleReady is true while isBlePermitted is false, so readiness follows only the adapter.
        wifiCallback().onCapabilitiesChanged(ShadowNetwork.newInstance(7), wifiCaps(true));
        assertEquals("Wi-Fi Connected • BLE Needs Perm", call("getNetStatus"));
        assertEquals(true, call("isBleReady"));
        assertEquals(false, call("isBlePermitted"));

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        // BLUETOOTH_SCAN alone is not enough; both scan and connect must be granted.
        assertEquals(false, call("isBlePermitted"));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // Unvalidated Wi-Fi reads as "Wi-Fi Bound (4G Free)", and with both permissions the BLE
        // part becomes "BLE Ready".
        wifiCallback().onCapabilitiesChanged(ShadowNetwork.newInstance(7), wifiCaps(false));
        assertEquals("Wi-Fi Bound (4G Free) • BLE Ready", call("getNetStatus"));
    }

    @Test
    public void blePermittedWithoutRuntimePermissionsBelowApi31() throws Exception {
        // R is API 30. Below 31 there are no runtime Bluetooth permissions to grant, so the bridge
        // reports permitted without any grant.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        assertEquals(true, call("isBlePermitted"));
    }

    @Test
    public void bindWifiBindsTrackedNetworkOnly() throws Exception {
        // With no Wi-Fi network tracked yet, bindWifi returns false and leaves the process
        // unbound.
        assertEquals(false, call("bindWifi"));
        assertNull(cm.getBoundNetworkForProcess());

        Network wifi = ShadowNetwork.newInstance(3);
        wifiCallback().onCapabilitiesChanged(wifi, wifiCaps(true));
        // A validated network is tracked but not bound automatically; bindWifi binds it on
        // request.
        assertNull(cm.getBoundNetworkForProcess());
        assertEquals(true, call("bindWifi"));
        assertEquals(wifi, cm.getBoundNetworkForProcess());
    }

    @Test
    public void wifiMonitorBindsUnvalidatedAndReleasesOnValidationOrLoss() throws Exception {
        ConnectivityManager.NetworkCallback callback = wifiCallback();
        Network wifi = ShadowNetwork.newInstance(5);

        // No capabilities known for the network yet: treated as no internet, so it is bound.
        callback.onAvailable(wifi);
        assertEquals(wifi, cm.getBoundNetworkForProcess());
        // Once the network validates, the automatic binding is released.
        callback.onCapabilitiesChanged(wifi, wifiCaps(true));
        assertNull(cm.getBoundNetworkForProcess());
        assertEquals("Wi-Fi Connected", ((String) call("getNetStatus")).split(" • ")[0]);

        // Losing validation rebinds the same network, as the following assert shows.
        callback.onCapabilitiesChanged(wifi, wifiCaps(false));
        // Loss of a different network leaves the binding alone; only loss of the tracked one
        // clears it.
        callback.onLost(ShadowNetwork.newInstance(6));
        assertEquals(wifi, cm.getBoundNetworkForProcess());
        callback.onLost(wifi);
        assertNull(cm.getBoundNetworkForProcess());
        assertEquals("No Wi-Fi", ((String) call("getNetStatus")).split(" • ")[0]);
    }

    @Test
    public void saveTextFileWritesSanitizedNameToDownloadsThroughMediaStore() throws Exception {
        ContentResolver resolver = activity.getContentResolver();
        ShadowContentResolver shadowResolver = shadowOf(resolver);
        // Fixes the id of the next insert at 1, so the row URI built below matches the row the
        // activity writes to, and registerOutputStream captures its bytes.
        shadowResolver.setNextDatabaseIdForInserts(1);
        Uri row = Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "1");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        shadowResolver.registerOutputStream(row, written);

        // The space and the '?' in "my report?.txt" each become '_', giving "my_report_.txt"
        // inside the Downloads/LR-Bridge folder.
        assertEquals("OK:Downloads/LR-Bridge/my_report_.txt",
            call("saveTextFile", "my report?.txt", "text/plain", "héllo"));
        // Decoded as UTF-8, so the accented character must survive the round trip.
        assertEquals("héllo", written.toString(StandardCharsets.UTF_8));
        assertEquals("Saved to Downloads/LR-Bridge/my_report_.txt", ShadowToast.getTextOfLatestToast());
        assertEquals(Environment.DIRECTORY_DOWNLOADS + "/LR-Bridge", shadowResolver.getInsertStatements()
            .get(0).getContentValues().getAsString(MediaStore.Downloads.RELATIVE_PATH));
        // A successful save deletes nothing, unlike the failure case.
        assertTrue(shadowResolver.getDeletedUris().isEmpty());
    }

    @Test
    public void saveTextFileSanitizesNames() throws Exception {
        // A null or blank name falls back to "LR-Bridge-export.txt"; a null MIME type and null
        // content still succeed.
        assertEquals("OK:Downloads/LR-Bridge/LR-Bridge-export.txt", call("saveTextFile", null, null, null));
        assertEquals("OK:Downloads/LR-Bridge/LR-Bridge-export.txt", call("saveTextFile", "  ", "", "x"));
        // "../x" becomes "_x", so the name cannot climb out of LR-Bridge; a name of only dots
        // falls back to the default.
        assertEquals("OK:Downloads/LR-Bridge/_x", call("saveTextFile", "../x", "text/plain", "x"));
        assertEquals("OK:Downloads/LR-Bridge/LR-Bridge-export.txt", call("saveTextFile", "...", "text/plain", "x"));
    }

    @Test
    public void saveTextFileFailureReportsErrorAndRemovesPendingRow() throws Exception {
        ShadowContentResolver shadowResolver = shadowOf(activity.getContentResolver());
        shadowResolver.setNextDatabaseIdForInserts(1);
        Uri row = Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "1");
        // OutputStream's array writes go through write(int) by default, so every write fails with
        // "disk full".
        shadowResolver.registerOutputStream(row, new OutputStream() {
            @Override public void write(int b) throws IOException { throw new IOException("disk full"); }
        });

        // The exception message is passed back after "ERR:" and shown in a toast after "Export
        // error: ".
        assertEquals("ERR:disk full", call("saveTextFile", "a.txt", "text/plain", "data"));
        assertEquals("Export error: disk full", ShadowToast.getTextOfLatestToast());
        // The pending row inserted before the write is deleted exactly once, so no empty entry
        // stays in Downloads.
        assertEquals(Arrays.asList(row), shadowResolver.getDeletedUris());
    }

    @Test
    public void saveTextFileBelowApi29WritesAppPrivateDownloads() throws Exception {
        // P is API 28, below Q, where MediaStore.Downloads first appeared, so the save goes to a
        // plain file. It returns an absolute path rather than the Downloads/ form, and the toast
        // shows only the name.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        File expected = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
            "LR-Bridge/notes.txt");

        assertEquals("OK:" + expected.getAbsolutePath(), call("saveTextFile", "notes.txt", "text/plain", "abc"));
        assertEquals("abc", new String(Files.readAllBytes(expected.toPath()), StandardCharsets.UTF_8));
        assertEquals("Saved: notes.txt", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void blobDownloadShowsHintAndOtherUrlsNothing() {
        // A normal URL shows no toast; only a blob: URL gets the hint that exports go through the
        // native save path.
        shadowWebView.getDownloadListener().onDownloadStart("https://x/file.txt", "ua", "", "text/plain", 1);
        assertEquals(0, ShadowToast.shownToastCount());
        shadowWebView.getDownloadListener().onDownloadStart("blob:https://x/1", "ua", "", "text/plain", 1);
        assertEquals("Export handled natively via Downloads/LR-Bridge/", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backGoesBackInWebViewElseFinishes() {
        // While the WebView can go back, back navigates once inside it and the activity stays;
        // otherwise the activity finishes.
        shadowWebView.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowWebView.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowWebView.setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void destroyUnregistersMonitorClearsBindingAndDestroysWebView() {
        // A network with no known capabilities is bound on arrival, which gives destroy a binding
        // to clear.
        wifiCallback().onAvailable(ShadowNetwork.newInstance(9));
        assertNotEquals(null, cm.getBoundNetworkForProcess());

        // Full teardown must unregister the monitor, unbind the process and destroy the WebView.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
        assertNull(cm.getBoundNetworkForProcess());
        assertTrue(shadowWebView.wasDestroyCalled());
    }
}
