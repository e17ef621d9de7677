/*
 * Each test starts the StandIn backend and logs in PHONE in setUp, then opens Home through
 * openHome, which queues a connectivity broadcast that Home's receiver picks up as soon as it
 * registers during setup. From there Home's work runs asynchronously, so the tests poll with
 * StandIn.await until the state they check appears: the unread badge, the notice dialog, the
 * refreshed user, the no-PIN flag and the network banner. The backend field and the static session
 * singletons (UserSession, SignFlags) are the state shared between the test body and Home.
 */
package com.garlator.ksyunyiqian.activity.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import com.garlator.ksyunyiqian.MyApplication;
import com.garlator.ksyunyiqian.R;
import com.garlator.ksyunyiqian.StandIn;
import com.garlator.ksyunyiqian.activity.common.WebViewActivity;
import com.garlator.ksyunyiqian.cert.SignFlags;
import com.garlator.ksyunyiqian.cert.UserSession;
import com.garlator.ksyunyiqian.dialog.NoticeDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.HashMap;

import standin.Backend;

/** Home, the hub after login: its start-up chain once the network is known, and the offline banner. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /**
     * The same number is logged in and used to queue messages and change the identity, so the
     * messages and the new identity belong to the user Home restores.
     */
    private static final String PHONE = "13912345678";

    private Backend backend;

    @Before
    public void setUp() throws Exception {
        // A fresh backend for each test, so messages, identities and token state never carry over
        // from an earlier test.
        backend = StandIn.start();
        // A logged-in session must exist before Home opens, because Home's start-up chain restores
        // that session rather than creating one.
        StandIn.logIn(backend, PHONE, "张三", "110101199003077777");
    }

    /**
     * Opens Home as LoginActivity does. On a device the system keeps the last connectivity change
     * as a sticky broadcast, which Home's receiver gets as soon as Home registers it.
     */
    private static ActivityController<HomeActivity> openHome() {
        // The broadcast is sent sticky and before setup(), so it is already held when Home
        // registers its receiver and is delivered on registration; a plain broadcast sent here
        // would reach no receiver, and Home's chain would wait for the next connectivity change.
        MyApplication.getAppContext().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        return Robolectric.buildActivity(HomeActivity.class).setup();
    }

    @Test
    public void homeRestoresTheSessionOnceTheNetworkIsKnown() throws Exception {
        backend.requireSeal(true);
        // Two empty messages are queued for this phone, so once the unread query returns, the
        // badge must read exactly 2.
        backend.addMessage(PHONE, new HashMap<String, Object>());
        backend.addMessage(PHONE, new HashMap<String, Object>());
        // The identity is changed after the login in setUp, so the check on the stored name below
        // can only pass if Home's user query replaced the stored user.
        backend.setIdentity(PHONE, "张三丰", "110101199003077777");
        HomeActivity home = openHome().get();
        TextView badge = home.findViewById(R.id.tvUnreadCount);
        // The badge is filled in after the backend replies, so reading it at once could find it
        // still hidden.
        StandIn.await(() -> badge.getVisibility() == View.VISIBLE);
        assertEquals("2", badge.getText().toString());
        // the user query refreshes the stored user; with no certificate yet the notice follows
        StandIn.await(() -> ShadowDialog.getLatestDialog() instanceof NoticeDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("张三丰", UserSession.getUserInfo().name);
        // The no-PIN flag is set later in the same chain, so it is awaited on its own rather than
        // read right after the dialog.
        StandIn.await(() -> SignFlags.getInstance().getNoPinSign());
        // Robolectric reports a connected network by default, so the banner stays hidden.
        assertEquals(View.GONE, home.findViewById(R.id.bannerNetwork).getVisibility());
    }

    @Test
    public void newStartsWithExpiredTokensStayLoggedInWhenTheFirstCallsRefreshAtOnce() throws Exception {
        backend.addMessage(PHONE, new HashMap<String, Object>());
        // Ten rounds repeat the race: in each round every token is expired before a fresh start,
        // so the first calls Home makes all fail on expired tokens together and must refresh at
        // the same time without logging the user out.
        for (int start = 0; start < 10; start++) {
            backend.expireTokens();
            StandIn.restart();
            ActivityController<HomeActivity> home = openHome();
            TextView badge = home.get().findViewById(R.id.tvUnreadCount);
            StandIn.await(() -> badge.getVisibility() == View.VISIBLE);
            // Outstanding replies are drained before the session is checked, so a refresh that
            // fails late still turns the assertion red.
            StandIn.awaitReplies();
            assertTrue(UserSession.isLoggedIn());
            // Home is torn down at the end of each round, so the next round's openHome works with
            // a fresh Home and the rounds share no live activity.
            home.pause().stop().destroy();
        }
    }

    @Test
    public void offlineHomeShowsTheBannerWhichOpensTheNetworkHelp() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) MyApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network Home sees itself offline, which shows the banner and holds back
        // the session chain.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        HomeActivity home = openHome().get();
        View banner = home.findViewById(R.id.bannerNetwork);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals("当前无法链接网络，可检测网络设置", ((TextView) home.findViewById(R.id.tvNetworkMessage)).getText().toString());
        // Tapping the banner opens WebViewActivity on the bundled network-help page, passed in the
        // url extra.
        banner.performClick();
        Intent help = shadowOf(home).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), help.getComponent().getClassName());
        assertEquals("file:///android_asset/network_solution.html", help.getStringExtra("url"));
        // back online, the banner goes and the session is restored then
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // This broadcast is not sticky; it reaches the receiver Home already registered and
        // reports the WiFi network set just above.
        MyApplication.getAppContext().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The notice dialog appears only after the session chain runs, so waiting for it also
        // shows that the chain started once the network came back.
        StandIn.await(() -> ShadowDialog.getLatestDialog() instanceof NoticeDialog);
        assertEquals(View.GONE, banner.getVisibility());
    }
}
