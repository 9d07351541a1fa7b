package com.telvalio.app;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.Engine;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.telvalio.app.rest.FindMeApiAdapter;
import com.telvalio.app.rest.RestClient;
import com.telvalio.app.rest.model.ResponseRegister;
import com.telvalio.app.sinchcall.SinchService;
import com.telvalio.app.utils.UrlUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the jobs' tests: one backend stand-in on this machine for the whole run (the app finds
 * it through UrlUtils), users signed up through the API, and waits that run the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTest {

    protected static BackendServer backend;
    private static long nextNumber = 9000000000L;
    protected Application app;

    @Before
    public void startBackend() {
        app = RuntimeEnvironment.getApplication();
        if (backend == null) {
            backend = BackendServer.start(0);
            UrlUtils.BASE_URL = "http://localhost:" + backend.getPort() + "/";
            UrlUtils.SHORTENER_URL = UrlUtils.BASE_URL + "shortener";
        }
        bindSinchService(app);
        // Glide hands its results over through the main looper, which Robolectric empties after
        // each test; a load cut off there would hold every later identical load, so the pending
        // loads are dropped before each test.
        try {
            Field engine = Glide.class.getDeclaredField("engine"), jobs = Engine.class.getDeclaredField("jobs");
            engine.setAccessible(true);
            jobs.setAccessible(true);
            ((Map<?, ?>) jobs.get(engine.get(Glide.get(app)))).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The app's server calls still on the way end in this test: Robolectric runs what is left on
     * the main looper while it sets up the next test, before that test's app exists.
     */
    @After
    public void finishCalls() {
        Dispatcher calls = ((OkHttpClient) RestClient.getClient().callFactory()).dispatcher();
        do {
            waitFor(() -> calls.runningCallsCount() == 0);
            shadowOf(Looper.getMainLooper()).idle();
        } while (calls.runningCallsCount() > 0);
    }

    /** As on a device: binding SinchService hands the activities its binder. */
    static void bindSinchService(Application app) {
        SinchService service = Robolectric.buildService(SinchService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SinchService.class), service.onBind(new Intent()));
    }

    /** The value stored at this Firebase path, read once. */
    protected static Object value(String path) {
        final Object[] out = new Object[2];
        FirebaseDatabase.getInstance().getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                out[0] = snapshot.getValue();
                out[1] = true;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        waitFor(() -> out[1] != null);
        return out[0];
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper for a while, for answers that are expected not to change anything. */
    protected static void settle() {
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String newNumber() {
        return String.valueOf(nextNumber++);
    }

    /** The OTP that the stand-in wrote to its log for this number. */
    protected static String otpFor(String number) {
        List<String> log = backend.log();
        for (int i = log.size() - 1; i >= 0; i--) {
            if (log.get(i).startsWith("OTP for " + number + ": ")) {
                return log.get(i).substring(("OTP for " + number + ": ").length()).trim();
            }
        }
        throw new AssertionError("no OTP for " + number);
    }

    /** Registers and verifies a user through the API and returns the id. */
    protected static int register(String name, String number) throws Exception {
        ResponseRegister reg = FindMeApiAdapter.getApiService().postRegister(Long.parseLong(number), name,
                0, 0, "", 50, 0, "Android", "").execute().body();
        int id = reg.getData().getUserId().intValue();
        FindMeApiAdapter.getApiService().postVerify(id, Integer.parseInt(otpFor(number))).execute();
        return id;
    }

    /** Makes the two users friends through the API: a asks, b approves. */
    protected static void befriend(int a, int b) throws Exception {
        FindMeApiAdapter.getApiService().postSendFriendRequest(a, b).execute();
        FindMeApiAdapter.getApiService().postapproveRequest(b, a, 1).execute();
    }

    /** Registers a user and signs the app in as that user, as the sign-up leaves it. */
    protected int signIn(String name, String number) throws Exception {
        int id = register(name, number);
        app.getSharedPreferences("Find me", Context.MODE_PRIVATE).edit()
                .putBoolean("isLoggedIn", true)
                .putString("userId", String.valueOf(id))
                .putString("userName", name)
                .putString("RegMobile", number)
                .putString("isContactUploaded", "true")
                .commit();
        return id;
    }
}
