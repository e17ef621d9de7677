/*
 * Drives the About screen of the Mine area under Robolectric, reaching it from Home through
 * StandIn.open and checking what it shows and what it starts. The first test logs in, reads the
 * version, taps the link span in the agreement text and expects a WebViewActivity for the privacy
 * page, then taps the notice row and expects a NoticeDialog. The second taps the version row seven
 * times to reach the container list, then one container's file list. Each of those screens is
 * built by start, which lifts the JVM security policy only while the screen is set up.
 */
package com.garlator.ksyunyiqian.activity.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garlator.ksyunyiqian.R;
import com.garlator.ksyunyiqian.StandIn;
import com.garlator.ksyunyiqian.activity.common.WebViewActivity;
import com.garlator.ksyunyiqian.activity.home.CertLog.CertLogTest;
import com.garlator.ksyunyiqian.activity.home.HomeActivity;
import com.garlator.ksyunyiqian.activity.track.CertContInfoActivity;
import com.garlator.ksyunyiqian.activity.track.CertContListActivity;
import com.garlator.ksyunyiqian.dialog.NoticeDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.security.Permission;
import java.security.Policy;
import java.security.ProtectionDomain;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.Backend;

/** Mine -> About: the version, the agreement links and the notice, and the hidden container viewer. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    /**
     * The phone both tests use; in the second it goes to CertLogTest.homeWithCertificate, and
     * About is opened from the Home that call returns.
     */
    private static final String PHONE = "13912340011";

    /**
     * Home's llMine tap opens Mine, and Mine's tab_item_about tap opens About; the inner call's
     * result is the screen the outer call taps in.
     */
    private static AboutActivity openAbout(HomeActivity home) throws Exception {
        return StandIn.open(StandIn.open(home, R.id.llMine), R.id.tab_item_about);
    }

    @Test
    public void aboutShowsTheVersionTheAgreementsAndTheNotice() throws Exception {
        Backend backend = StandIn.start();
        StandIn.logIn(backend, PHONE, "张三", "110101199003071234");
        AboutActivity about = openAbout(Robolectric.buildActivity(HomeActivity.class).setup().get());
        assertEquals("Security  1.0", ((TextView) about.findViewById(R.id.versionText)).getText().toString());

        TextView links = about.findViewById(R.id.protocolText);
        ((Spanned) links.getText()).getSpans(7, 13, ClickableSpan.class)[0].onClick(links);
        Intent page = shadowOf(about).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertTrue(page.getStringExtra("url").endsWith("/yyq_privacy.html"));

        // a moment after the last tap anywhere (ClickUtil drops taps within 500 ms of it)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The notice opens as a dialog, not a new screen, so the check reads ShadowDialog rather
        // than the started intents.
        about.findViewById(R.id.privacyPolicy).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof NoticeDialog);
    }

    @Test
    public void sevenTapsOpenTheContainersAndOneContainersFiles() throws Exception {
        AboutActivity about = openAbout(CertLogTest.homeWithCertificate(PHONE));
        View version = about.findViewById(R.id.version);
        // Six taps start nothing, as the assertion after the loop shows; only the seventh starts
        // CertContListActivity.
        for (int tap = 0; tap < 6; tap++) {
            version.performClick();
        }
        assertNull(shadowOf(about).getNextStartedActivity());
        version.performClick();
        CertContListActivity list = start(about, CertContListActivity.class);

        RecyclerView containers = list.findViewById(R.id.certList);
        // Exactly one container row is expected, and its title must match the name in the heading
        // that shows the app's current container.
        assertEquals(1, containers.getChildCount());
        String name = ((TextView) containers.getChildAt(0).findViewById(R.id.line_item_title_tv)).getText().toString();
        assertEquals("当前应用容器: " + name, ((TextView) list.findViewById(R.id.containerText)).getText().toString());

        containers.getChildAt(0).performClick();
        RecyclerView files = start(list, CertContInfoActivity.class).findViewById(R.id.certRecycler);
        List<String> titles = new ArrayList<>();
        for (int row = 0; row < files.getChildCount(); row++) {
            titles.add(((TextView) files.getChildAt(row).findViewById(R.id.cont_item_title_tv)).getText().toString());
        }
        // The three files in this order; row 0 is the cfg file, whose value is read next.
        assertEquals(Arrays.asList("cert cfg", "cert data", "cert pri"), titles);
        // the settings decrypted: the PIN set at the application with all its tries left
        String cfg = ((TextView) files.getChildAt(0).findViewById(R.id.cont_item_value_tv)).getText().toString();
        assertTrue(cfg, cfg.contains("tries1=6"));
    }

    /**
     * Starts the screen the last one opened. FileUtil.listSubDirectories asks a SecurityManager,
     * which on the JVM (no Android runtime) needs a policy that grants the read.
     */
    private static <T extends Activity> T start(Activity from, Class<T> screen) {
        // getNextStartedActivity removes the intent it returns, so a later call looks at the
        // screen started after this one.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        // The current policy is kept so that the finally block can put it back even when the
        // screen's setup throws; while the replacement is installed, implies answering true grants
        // every permission asked for.
        Policy policy = Policy.getPolicy();
        Policy.setPolicy(new Policy() {
            @Override
            public boolean implies(ProtectionDomain domain, Permission permission) {
                return true;
            }
        });
        try {
            T started = Robolectric.buildActivity(screen, next).setup().get();
            // Runs the work the new screen posted, so that lists filled after setup have their
            // rows before the caller counts them.
            shadowOf(Looper.getMainLooper()).idle();
            return started;
        } finally {
            Policy.setPolicy(policy);
        }
    }
}
