package com.valtezo.app;

import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.Arrays;

/**
 * The application Robolectric runs (it picks "Test" + the manifest's class): it does the host's
 * part before ValteZoApp.onCreate, as a device starting a fresh process would. It points the
 * app's server setting (ServerConfig's stored URL) at stubs/server.js, started once per run on a
 * free port unless -Dvaltezo.server names one, gives the active network internet access, forgets the previous test's WorkManager and
 * Firebase instances, and creates the manifest's providers, which Robolectric leaves out. Like a
 * device, it names the app's process after the package: Robolectric leaves that name null, and
 * WorkManager would then take itself for a secondary process and run no work.
 */
public class TestValteZoApp extends ValteZoApp {

    @Override
    public void onCreate() {
        getApplicationInfo().processName = getPackageName();
        TestSupport.pointServerAt(serverUrl());
        setOnline(true);
        try {
            forget(androidx.work.impl.WorkManagerImpl.class, "sDefaultInstance", "sDelegatedInstance");
            forget(androidx.startup.AppInitializer.class, "sInstance");
            com.google.firebase.FirebaseApp.clearInstancesForTest();
            ProviderInfo[] providers = getPackageManager()
                    .getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS).providers;
            Arrays.sort(providers, (a, b) -> b.initOrder - a.initOrder);
            for (ProviderInfo info : providers) {
                ContentProvider p = (ContentProvider) Class.forName(info.name)
                        .getDeclaredConstructor().newInstance();
                p.attachInfo(this, info);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }

    private static void forget(Class<?> cls, String... statics) throws Exception {
        for (String name : statics) {
            Field f = cls.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /**
     * Gives or takes the active network's internet access (what NetworkUtils.isOnline reads), with
     * the capabilities a device's Wi-Fi has: validated (WorkManager's CONNECTED constraint needs it)
     * and those a default NetworkRequest asks for, so that the app's callback hears it return.
     */
    public static void setOnline(boolean online) {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager)
                org.robolectric.RuntimeEnvironment.getApplication().getSystemService(CONNECTIVITY_SERVICE);
        android.net.NetworkCapabilities caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        if (online) for (int capability : new int[] {
                android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET,
                android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED,
                android.net.NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED,
                android.net.NetworkCapabilities.NET_CAPABILITY_TRUSTED,
                android.net.NetworkCapabilities.NET_CAPABILITY_NOT_VPN,
                android.net.NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED})
            org.robolectric.Shadows.shadowOf(caps).addCapability(capability);
        org.robolectric.Shadows.shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** The stand-in server's address: -Dvaltezo.server, else one started here for the whole run. */
    public static synchronized String serverUrl() {
        String url = System.getProperty("valtezo.server");
        if (url != null) return url;
        try {
            Process p = new ProcessBuilder("node", "stubs/server.js", "--port", "0")
                    .redirectErrorStream(true).start();
            Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
            BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line = out.readLine();
            if (line == null || !line.contains("http")) throw new IllegalStateException("server: " + line);
            url = line.substring(line.indexOf("http")).trim();
            Thread drain = new Thread(() -> { try { while (out.readLine() != null) { } } catch (Exception ignored) { } });
            drain.setDaemon(true);
            drain.start();
        } catch (Exception e) {
            throw new IllegalStateException("stubs/server.js did not start", e);
        }
        System.setProperty("valtezo.server", url);
        return url;
    }
}
