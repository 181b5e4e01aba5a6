package com.dranotia.android.skep.worker;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.dranotia.android.skep.worker.control.ControlManager;
import com.dranotia.android.skep.worker.data.SharedPreferenceManager;
import com.dranotia.android.skep.worker.data.UserInfo;
import com.dranotia.android.skep.worker.util.ActivityStackManager;
import com.dranotia.android.skep.worker.util.UtilManager;
import com.dranotia.android.skep.worker.util.certificate.GeofenceReceiver;
import com.dranotia.android.skep.worker.util.network.ApiManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import stubserver.StubServer;

/**
 * Sets up what the app requires (a Samsung phone that is no emulator, its permissions granted), the
 * stand-in server, fresh app singletons, and a joined user where a test begins behind the join.
 */
public final class TestSupport {
    private TestSupport() {
    }

    public static StubServer server() {
        try {
            return StubServer.start(StubServer.DEFAULT_PORT);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Fresh singletons (and FileProvider's roots, which name each test's own data folder), a Samsung phone, the permissions the app asks for, and the server. */
    public static Application device() {
        for (Class<?> c : new Class<?>[]{SharedPreferenceManager.class, UtilManager.class, ActivityStackManager.class,
                ControlManager.class, GeofenceReceiver.class, FileProvider.class}) {
            freshStatics(c);
        }
        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setBrand("samsung");
        ShadowBuild.setModel("SM-S921N");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.POST_NOTIFICATIONS);
        server();
        return app;
    }

    /** The static state of a class as a new process has it (the tests share one process). */
    private static void freshStatics(Class<?> c) {
        for (Field field : c.getDeclaredFields()) {
            int modifiers = field.getModifiers();
            if (!Modifier.isStatic(modifiers)) continue;
            try {
                field.setAccessible(true);
                Object value = field.get(null);
                if (Modifier.isFinal(modifiers)) {
                    if (value instanceof Collection) ((Collection<?>) value).clear();
                    if (value instanceof Map) ((Map<?, ?>) value).clear();
                } else if (field.getType() == boolean.class) {
                    field.setBoolean(null, false);
                } else if (!field.getType().isPrimitive()) {
                    field.set(null, null);
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * A user registered on the server and saved as joined, with the given app_status and
     * work_status; the stack Splash makes is in place.
     */
    public static UserInfo joinedUser(String appStatus, String workStatus) throws Exception {
        JSONObject user = new JSONObject(post("REGISTER_USER", "USER_NAME", "홍길동", "USER_ID", "19900307", "USER_TYPE", "1"));
        UserInfo info = new UserInfo();
        info.user_name = "홍길동";
        info.user_birth = "19900307";
        info.phone_num = "01012345678";
        info.user_no = user.getString("USER_NO");
        info.user_company = user.getString("COMPANY");
        info.otp_key = user.getString("OTP_KEY");
        info.os_type = "A";
        info.app_status = appStatus;
        info.work_status = workStatus;
        info.fcm_token = "token";
        info.device_no = new JSONObject(post("REGISTER_DEVICE", "USER_NO", info.user_no, "APP_STATUS", appStatus)).getString("device_no");
        SharedPreferenceManager prefs = SharedPreferenceManager.getInstance(RuntimeEnvironment.getApplication());
        prefs.saveUserInfo(info);
        prefs.saveData(SharedPreferenceManager.BOOL_JOIN, true);
        ActivityStackManager.getInstance().makeStack();
        return info;
    }

    /**
     * A joined user (app_status "0") whom the server also counts as in, since screens take the
     * server's in/out, with the given saved work_pos.
     */
    public static UserInfo joinedInside(String workPos) throws Exception {
        UserInfo user = joinedUser("0", "I");
        post("REPORT_INOUT", "USER_NO", user.user_no, "POS", "0", "METHOD", "gps", "STATUS", "I");
        user.work_pos = workPos;
        SharedPreferenceManager.getInstance(RuntimeEnvironment.getApplication()).saveUserInfo(user);
        return user;
    }

    /** Runs the steps with the app's server address pointing at a port nothing listens on. */
    public static void withServerUnreachable(Runnable steps) {
        String site = ApiManager.getInstance().getServerSite();
        ReflectionHelpers.setStaticField(ApiManager.class, "SERVER", "http://127.0.0.1:1/");
        try {
            steps.run();
        } finally {
            ReflectionHelpers.setStaticField(ApiManager.class, "SERVER", site);
        }
    }

    /** The device reports a GPS fix now (the GPS provider switched on). */
    public static void reportLocation(double latitude, double longitude) {
        LocationManager manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5f);
        location.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(location);
    }

    /** The stored sites and pads, as Splash saves them from the server. */
    public static void savedSitesAndPads() throws Exception {
        SharedPreferenceManager prefs = SharedPreferenceManager.getInstance(RuntimeEnvironment.getApplication());
        ArrayList<String> sites = new ArrayList<>();
        JSONArray list = new JSONObject(post("GET_GEOFENCE")).getJSONArray("geofenceList");
        for (int i = 0; i < list.length(); i++) sites.add(list.getString(i));
        prefs.saveArrayList(SharedPreferenceManager.ARRAY_GEOFENCE, sites);
        ArrayList<String> pads = new ArrayList<>();
        JSONArray padList = new JSONObject(post("GET_PADS")).getJSONArray("pads");
        for (int i = 0; i < padList.length(); i++) pads.add(padList.getString(i));
        prefs.saveArrayList(SharedPreferenceManager.ARRAY_PADS, pads);
    }

    /** A form POST to the stand-in server, as the app sends one; returns the reply body. */
    public static String post(String path, String... keyValues) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < keyValues.length; i += 2) {
            if (form.length() > 0) form.append('&');
            form.append(URLEncoder.encode(keyValues[i], "UTF-8")).append('=').append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + StubServer.DEFAULT_PORT + "/" + path).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The requests the server got on a path since the test began (after index from). */
    public static List<StubServer.Request> requests(String path, int from) {
        List<StubServer.Request> all = server().requests();
        return all.subList(from, all.size()).stream().filter(r -> r.path.equals(path)).collect(Collectors.toList());
    }

    /** Runs the main looper (and its delayed tasks) until the condition holds, for up to 15 s. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
