/*
 * Hosts a bundled web page in a full-screen WebView and gives it a JavaScript object named
 * D4Android for native work: it reports the app version and Wi-Fi/BLE status, binds the process to
 * Wi-Fi on request, and saves text files. A Wi-Fi network callback runs alongside the page. It
 * binds all process traffic to a Wi-Fi network that lacks validated internet, and releases the
 * binding once that network is validated or lost. The callback thread and the bridge thread share
 * the Wi-Fi fields, and every write to them happens under wifiLock. onCreate registers the monitor
 * before the page loads, and onDestroy unregisters it and clears any binding.
 */
package com.syritix.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.webkit.WebViewAssetLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Hosts the bundled web UI in a WebView and exposes the D4Android bridge
 * (Wi-Fi binding, BLE status, text export to Downloads/LR-Bridge/).
 */
public class MainActivity extends Activity {

    /**
     * Returned unchanged to the page by getAppVersion.
     */
    private static final String APP_VERSION = "1.2.0";

    private WebView webView;

    // Wi-Fi binding state (volatile for safe reads without lock)
    private volatile Network activeWifiNetwork = null;
    /**
     * True only after bindProcessToNetwork succeeded and no unbind has happened since.
     * getNetStatus reads it without the lock.
     */
    private volatile boolean boundToWifi = false;
    /**
     * Stays null if the service lookup fails, and then every bind path returns early.
     */
    private ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback wifiCallback;
    /**
     * Keeps each read-then-bind sequence whole, so a network callback and a JavaScript call cannot
     * interleave their binds.
     */
    private final Object wifiLock = new Object();

    @Override
    @SuppressLint({"SetJavaScriptEnabled","JavascriptInterface"})
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake for as long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        webView = new WebView(this);
        webView.setBackgroundColor(Color.parseColor("#080C12"));
        setContentView(webView);
        // After setContentView, which creates the decor view that getInsetsController needs.
        applySystemBars();

        WebViewAssetLoader assetLoader = new WebViewAssetLoader.Builder()
            .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(this))
            .build();

        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setDatabaseEnabled(true);
        // Turning off file access means the page reaches local files only through the asset loader
        // host.
        ws.setAllowFileAccess(false);
        ws.setMediaPlaybackRequiresUserGesture(false);
        ws.setUseWideViewPort(true);
        ws.setLoadWithOverviewMode(true);
        ws.setBuiltInZoomControls(false);
        ws.setDisplayZoomControls(false);
        // Lets the page, whose origin is https, also load plain http subresources.
        ws.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        // Bridge methods run on a WebView background thread, not the UI thread. That is why
        // showToast posts to the UI thread and the Wi-Fi state is locked or volatile.
        webView.addJavascriptInterface(new D4AndroidBridge(), "D4Android");
        webView.setWebChromeClient(new WebChromeClient());

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {
                // The loader returns null for URLs outside /assets/ on its host, and WebView then
                // fetches those from the network as usual.
                return assetLoader.shouldInterceptRequest(req.getUrl());
            }
        });

        // blob: downloads are not saved here; only a hint is shown, exports
        // go through D4Android.saveTextFile().
        webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            // Other download URLs are ignored without any message.
            if (url != null && url.startsWith("blob:")) {
                showToast("Export handled natively via Downloads/LR-Bridge/");
            }
        });

        // Activate Wi-Fi monitor.
        registerWifiMonitor();

        // Loaded last, after the bridge, clients and Wi-Fi monitor are in place, so the page's
        // first calls already see them.
        webView.loadUrl("https://appassets.androidplatform.net/assets/www/index.html");
    }

    private void showToast(final String msg) {
        // Toasts must be created on the UI thread, and bridge callers are not on it.
        runOnUiThread(() -> Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT).show());
    }

    private void applySystemBars() {
        Window w = getWindow();
        w.setStatusBarColor(Color.parseColor("#080C12"));
        w.setNavigationBarColor(Color.parseColor("#080C12"));
        // API 30 and up use the insets controller. Older versions fall back to the deprecated
        // visibility flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController ctrl = w.getInsetsController();
            if (ctrl != null) ctrl.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        } else {
            w.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    /**
     * Valutazione e aggiornamento dello stato Wi-Fi sotto lock unico:
     * il processo viene legato al Wi-Fi solo se la rete non è validata.
     */
    private void evaluateAndBindWifi(Network network, NetworkCapabilities caps) {
        synchronized (wifiLock) {
            if (connectivityManager == null || network == null) return;
            // The network is recorded even when no bind happens, so bindWifi and onLost can refer
            // to it later.
            activeWifiNetwork = network;
            // Null caps count as no internet. A Wi-Fi network without VALIDATED therefore gets
            // bound, so sockets go over it instead of cellular, and the binding is dropped once
            // VALIDATED appears.
            final boolean hasInternet = caps != null
                && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            if (!hasInternet) {
                if (!boundToWifi) {
                    // bindProcessToNetwork returns false on failure, so boundToWifi stays false
                    // and the next callback tries again.
                    boundToWifi = connectivityManager.bindProcessToNetwork(network);
                }
            } else {
                if (boundToWifi) {
                    // Passing null restores the system's default routing for the whole process.
                    connectivityManager.bindProcessToNetwork(null);
                    boundToWifi = false;
                }
            }
        }
    }

    private void registerWifiMonitor() {
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) return;

        // Only Wi-Fi transport matches, so none of the callbacks fire for cellular networks.
        final NetworkRequest req = new NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .build();

        wifiCallback = new ConnectivityManager.NetworkCallback() {
            @Override public void onAvailable(@NonNull Network network) {
                // onAvailable fetches the capabilities itself and may get null, which
                // evaluateAndBindWifi treats as no internet.
                final NetworkCapabilities caps = connectivityManager.getNetworkCapabilities(network);
                evaluateAndBindWifi(network, caps);
            }
            @Override public void onCapabilitiesChanged(@NonNull Network network,
                                                        @NonNull NetworkCapabilities networkCapabilities) {
                evaluateAndBindWifi(network, networkCapabilities);
            }
            @Override public void onLost(@NonNull Network network) {
                synchronized (wifiLock) {
                    // Only the loss of the tracked network clears the state. Losing some other
                    // Wi-Fi network leaves the binding in place.
                    if (network.equals(activeWifiNetwork)) {
                        activeWifiNetwork = null;
                        boundToWifi = false;
                        connectivityManager.bindProcessToNetwork(null);
                    }
                }
            }
        };

        try {
            // A registration failure is swallowed, and the page then just sees "No Wi-Fi".
            connectivityManager.registerNetworkCallback(req, wifiCallback);
        } catch (Exception ignored) { }
    }

    @Override protected void onDestroy() {
        if (connectivityManager != null && wifiCallback != null) {
            try {
                connectivityManager.unregisterNetworkCallback(wifiCallback);
                // The unbind comes after unregistering, so no late callback can bind the process
                // again.
                connectivityManager.bindProcessToNetwork(null);
            } catch (Exception ignored) { }
        }
        if (webView != null) webView.destroy();
        super.onDestroy();
    }

    @Override public void onBackPressed() {
        // Back navigates the WebView history first and closes the activity only when there is no
        // history left.
        if (webView != null && webView.canGoBack()) webView.goBack();
        else super.onBackPressed();
    }

    /** Sanitizza il nome file ammettendo solo alfanumerici, '.', '_', '-'. */
    private static String sanitizeFilename(String raw) {
        // Null or blank names fall back to this default.
        if (raw == null || raw.trim().isEmpty()) return "LR-Bridge-export.txt";
        // For example, "my report?.txt" becomes "my_report_.txt", and "../x" becomes ".._x" here
        // and then "_x" after the loop strips leading dots.
        String clean = raw.replaceAll("[^A-Za-z0-9._-]", "_");
        while (clean.startsWith(".")) clean = clean.substring(1);
        // A name made only of dots, such as "...", is empty after stripping and falls back to the
        // default.
        return clean.isEmpty() ? "LR-Bridge-export.txt" : clean;
    }

    // ----------------------------------------------------------------------
    // D4AndroidBridge  (JavaScript → native)
    // ----------------------------------------------------------------------
    private class D4AndroidBridge {

        /** Restituisce la versione dell'app. */
        @JavascriptInterface public String getAppVersion() {
            return APP_VERSION;
        }

        /**
         * Snapshot dello stato di connettività.
         * @return es. "Wi-Fi Bound (4G Free) • BLE Ready"
         */
        @JavascriptInterface public String getNetStatus() {
            // Reads the volatile fields without the lock, so the text is a snapshot that may lag a
            // callback in progress.
            final String wifi;
            if (boundToWifi) wifi = "Wi-Fi Bound (4G Free)";
            else if (activeWifiNetwork != null) wifi = "Wi-Fi Connected";
            else wifi = "No Wi-Fi";
            // A sample result is "Wi-Fi Connected • BLE Needs Perm". Permission is checked only
            // when the adapter is on.
            final String ble = isBleReady() ? (isBlePermitted() ? "BLE Ready" : "BLE Needs Perm") : "BLE Off";
            return wifi + " • " + ble;
        }

        /** Binda esplicitamente il processo al Wi-Fi attivo. */
        @JavascriptInterface public boolean bindWifi() {
            synchronized (wifiLock) {
                if (connectivityManager == null || activeWifiNetwork == null) return false;
                // This binds even to a validated network. The next onCapabilitiesChanged reporting
                // VALIDATED will then unbind it through evaluateAndBindWifi.
                boundToWifi = connectivityManager.bindProcessToNetwork(activeWifiNetwork);
                return boundToWifi;
            }
        }

        @JavascriptInterface public boolean isBleReady() {
            try {
                // A missing service, missing adapter or any exception all give false.
                final BluetoothManager bm = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                final BluetoothAdapter ba = (bm != null) ? bm.getAdapter() : null;
                return ba != null && ba.isEnabled();
            } catch (Exception e) { return false; }
        }

        @JavascriptInterface public boolean isBlePermitted() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // On API 31 and up, both runtime permissions must be granted.
                final boolean scan = checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED;
                final boolean conn = checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
                return scan && conn;
            }
            return true; // < Android 12: permessi normali già concessi
        }

        /**
         * Salva un testo in Downloads/LR-Bridge/ (MediaStore scoped storage API 29+).
         * Su API < 29 scrive in app-private external dir (fallback).
         * @return "OK:<path>" su successo, "ERR:<msg>" su errore
         */
        @JavascriptInterface public String saveTextFile(
                String rawFilename, String mimeType, String content) {

            final String filename = sanitizeFilename(rawFilename);
            final String mime = (mimeType == null || mimeType.trim().isEmpty()) ? "text/plain" : mimeType;
            final String safeContent = (content == null) ? "" : content;
            // Null content is written as an empty UTF-8 file, not as an error.
            final byte[] bytes = safeContent.getBytes(StandardCharsets.UTF_8);

            // Holds the MediaStore row that the catch block deletes if writing fails. It is reset
            // to null once the row is committed.
            Uri pendingUri = null;
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    final ContentValues values = new ContentValues();
                    values.put(MediaStore.Downloads.DISPLAY_NAME, filename);
                    values.put(MediaStore.Downloads.MIME_TYPE, mime);
                    values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/LR-Bridge");
                    // IS_PENDING set to 1 keeps the entry hidden from other apps until the update
                    // below sets it to 0.
                    values.put(MediaStore.Downloads.IS_PENDING, 1);

                    final ContentResolver resolver = getContentResolver();
                    pendingUri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                    if (pendingUri == null) {
                        showToast("Export failed: MediaStore unavailable");
                        return "ERR:MediaStore insert returned null";
                    }
                    try (OutputStream os = resolver.openOutputStream(pendingUri)) {
                        // A null stream is turned into an exception, so the catch block removes
                        // the pending row.
                        if (os == null) throw new IllegalStateException("Null OutputStream");
                        os.write(bytes);
                        os.flush();
                    }
                    values.clear();
                    values.put(MediaStore.Downloads.IS_PENDING, 0);
                    // Publishes the finished file. Only IS_PENDING is sent, because the other
                    // columns were already set at insert.
                    resolver.update(pendingUri, values, null, null);
                    // Once published, the file must survive even if a later step throws.
                    pendingUri = null; // commit — niente rollback
                    showToast("Saved to Downloads/LR-Bridge/" + filename);
                    return "OK:Downloads/LR-Bridge/" + filename;
                } else {
                    // Fallback API < 29 — scrive in app-private external dir
                    final File base = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                    // Uses the app-private external Downloads dir, or internal files if external
                    // storage is unavailable.
                    final File dir = new File(base != null ? base : getFilesDir(), "LR-Bridge");
                    if (!dir.exists()) {
                        // If the directory cannot be created, the FileOutputStream below throws,
                        // and the catch returns ERR.
                        dir.mkdirs();
                    }
                    final File out = new File(dir, filename);
                    // An existing file with the same sanitized name is overwritten.
                    try (FileOutputStream fos = new FileOutputStream(out)) {
                        fos.write(bytes);
                        fos.flush();
                    }
                    showToast("Saved: " + out.getName());
                    return "OK:" + out.getAbsolutePath();
                }
            } catch (Exception e) {
                // Removes the half-written pending entry so no empty or partial file is left in
                // Downloads.
                if (pendingUri != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    try { getContentResolver().delete(pendingUri, null, null); } catch (Exception ignore) { }
                }
                showToast("Export error: " + e.getMessage());
                // A null exception message produces "ERR:null".
                return "ERR:" + e.getMessage();
            }
        }
    }
}
