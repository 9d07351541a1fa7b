/*
 * Tests the Share screen, reached from Settings in MainActivity. A share button gets a link from
 * the server, shortens it, hands it to another app and shows a countdown; Extend lengthens the
 * countdown, and Stop or expiry ends the share. Assertions check both the screen and the short
 * link over HTTP, whose status goes from 200 to 404 once the share ends. The second test swaps
 * RestClient's static Retrofit for one whose OkHttp interceptor rewrites replies and puts the
 * original back. It then makes the messaging intent unresolvable to see the chooser fallback.
 * openShare sets the activity field, and each test reads started intents from it.
 */
package com.telvalio.app.fragment;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.telvalio.app.JobTest;
import com.telvalio.app.R;
import com.telvalio.app.activity.MainActivity;
import com.telvalio.app.rest.RestClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import retrofit2.Retrofit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ShareFragmentTest extends JobTest {

    private MainActivity activity;

    /** Signs in, opens Settings, then Share, and returns the Share screen's view. */
    private View openShare(String name) throws Exception {
        // The activity is built only after signIn. settle() after each click lets Settings and
        // then Share replace the main container before the view is taken.
        signIn(name, newNumber());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.btnSettings).performClick();
        settle();
        activity.findViewById(R.id.lnrShare).performClick();
        settle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment).getView();
    }

    /**
     * A share button sends a short link to the chosen app and shows the timer; extend adds 15
     * minutes; stop ends the share on the server.
     */
    @Test
    public void sharesExtendsAndStops() throws Exception {
        View share = openShare("Sam");

        share.findViewById(R.id.imgWhatsapp).performClick();
        Intent[] sent = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the intent is saved from inside
        // the wait instead of being lost.
        waitFor(() -> (sent[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals("com.whatsapp", sent[0].getPackage());
        String link = ((TextView) share.findViewById(R.id.tvLink)).getText().toString();
        // The shown link must be a short link under the s/ path of this backend, and it must lead
        // to a page with status 200.
        assertTrue(link, link.startsWith(backendUrl() + "s/"));
        assertEquals("Follow my places on Find me here: " + link, sent[0].getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(200, status(link));

        assertEquals(View.VISIBLE, share.findViewById(R.id.lndShareing).getVisibility());
        TextView timer = share.findViewById(R.id.tvTimer);
        // Idling the main looper for one second runs one timer tick. The countdown must then read
        // 0:44:xx, and after Extend 0:59:xx, which is 15 minutes more.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(timer.getText().toString(), timer.getText().toString().startsWith("0:44:"));
        share.findViewById(R.id.lnrExtend).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(timer.getText().toString(), timer.getText().toString().startsWith("0:59:"));

        share.findViewById(R.id.lnrStop).performClick();
        // Stop switches the sharing panel back to the main panel at once. The server side is
        // polled until the link gives 404.
        assertEquals(View.VISIBLE, share.findViewById(R.id.lndMain).getVisibility());
        waitFor(() -> status(link) == 404);

        // Email with no Gmail starts one activity; at expiry the share ends as Stop ends it.
        share.findViewById(R.id.imgEmail).performClick();
        // The wait takes the first started activity and the next call must find none, so the email
        // button starts exactly one activity.
        waitFor(() -> shadowOf(activity).getNextStartedActivity() != null);
        assertNull(shadowOf(activity).getNextStartedActivity());
        String link2 = ((TextView) share.findViewById(R.id.tvLink)).getText().toString();
        ((ShareFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment)).mExpirationTime = 0;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, share.findViewById(R.id.lndMain).getVisibility());
        waitFor(() -> status(link2) == 404);
    }

    /**
     * Stop ends the share whether its reply holds a link or none; SMS with no messaging app falls
     * back to the chooser.
     */
    @Test
    public void stopsWhateverTheReplyHolds() throws Exception {
        // Makes AsyncTasks run on the calling thread, so the short link exists as soon as the
        // click returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the link is shortened at once
        View share = openShare("Sue");
        // The server's replies pass with the stop's empty link replaced by stopLink[0].
        String[] stopLink = {"\"link\":\"" + backendUrl() + "share/x\","};
        // The replacement text is held in an array so that the interceptor lambda reads its
        // current value. The loop first sets a full link and then "", which deletes the link key
        // from the stop reply altogether.
        Retrofit real = RestClient.getClient();
        // reply.body().string() consumes the body, so a new ResponseBody is built from the edited
        // text with the original content type.
        OkHttpClient client = ((OkHttpClient) real.callFactory()).newBuilder().addInterceptor(chain -> {
            okhttp3.Response reply = chain.proceed(chain.request());
            String body = reply.body().string().replace("\"link\":\"\",", stopLink[0]);
            return reply.newBuilder().body(ResponseBody.create(reply.body().contentType(), body)).build();
        }).build();
        // retrofit is a private static field of RestClient. It is set by reflection so that calls
        // built from it go through the interceptor. The finally block puts the original back, so
        // later tests get the normal client even when an assertion fails.
        Field retrofit = RestClient.class.getDeclaredField("retrofit");
        retrofit.setAccessible(true);
        retrofit.set(null, real.newBuilder().client(client).build());
        try {
            // First pass: the stop reply carries "link":"<backend>share/x". Second pass: it
            // carries no link key. Either way Stop must show the main panel and start no activity.
            for (String link : new String[]{stopLink[0], ""}) {
                stopLink[0] = link;
                share.findViewById(R.id.imgWhatsapp).performClick();
                waitFor(() -> shadowOf(activity).getNextStartedActivity() != null);
                share.findViewById(R.id.lnrStop).performClick();
                finishCalls();
                assertEquals(View.VISIBLE, share.findViewById(R.id.lndMain).getVisibility());
                assertNull(shadowOf(activity).getNextStartedActivity());
            }
        } finally {
            retrofit.set(null, real);
        }

        // No messaging app: of the apps the share needs, the system's chooser alone is there.
        ComponentName chooser = new ComponentName("android", "Chooser");
        // The chooser component gets an ACTION_CHOOSER filter so that nothing else resolves. With
        // checkActivities(true), Robolectric throws ActivityNotFoundException for an intent that
        // nothing resolves, so the direct message intent fails and the app's fallback has to run.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(chooser);
        IntentFilter choose = new IntentFilter(Intent.ACTION_CHOOSER);
        choose.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(chooser, choose);
        // SEND_SMS is granted so the message button gets past the permission step.
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        shadowOf(app).checkActivities(true);
        share.findViewById(R.id.imgMessage).performClick();
        finishCalls();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        // checkActivities is switched back off because it is set on the application shared by the
        // tests.
        shadowOf(app).checkActivities(false);
    }

    private static String backendUrl() {
        // The address of the backend on the port JobTest started it on. Short links and share
        // pages are expected under this address.
        return "http://localhost:" + backend.getPort() + "/";
    }

    /** The status of the page that the short link leads to. */
    private static int status(String link) {
        try {
            // HttpURLConnection follows redirects by default, so a short link's redirect is
            // followed and this returns the status of the page it leads to.
            HttpURLConnection connection = (HttpURLConnection) new URL(link).openConnection();
            try {
                return connection.getResponseCode();
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
