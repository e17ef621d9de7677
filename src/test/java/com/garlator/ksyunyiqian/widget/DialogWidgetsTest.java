/*
 * Shows each of the app's dialogs and popups on a real Activity, then clicks through them. Most
 * dialogs are found with ShadowDialog.getLatestDialog and the popup with getLatestPopupWindow,
 * since the builders do not hand them back. Button callbacks add to lists, and each test compares
 * a list's toString with the expected order of choices. The link checks tap a ClickableSpan and
 * read the Intent the activity would start.
 */
package com.garlator.ksyunyiqian.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garlator.ksyunyiqian.R;
import com.garlator.ksyunyiqian.activity.common.WebViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The app's own dialogs and popups, shown the way the screens show them. */
@RunWith(RobolectricTestRunner.class)
public class DialogWidgetsTest {

    private Activity activity;
    /**
     * Filled by the listeners that record hands out, in click order. A new test instance starts it
     * empty.
     */
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() {
        // A created and resumed Activity is needed as the window owner for dialogs and popups. It
        // also records the Intents that tapLink reads back.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private View.OnClickListener record(final String name) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                calls.add(name);
            }
        };
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void alertDialogShowsTitleMessageAndReportsTheChosenButton() {
        // as AuthSignMgrActivity asks before unbinding a signer
        new AlertDialog(activity).build().setTitle("解绑")
                .setMessage("确定要解除该用户的授权签名吗？")
                .setNegativeButton(activity.getString(R.string.str_disagree), record("no"))
                .setPositiveButton(activity.getString(R.string.str_agree), record("yes")).show();
        Dialog dialog = ShadowDialog.getLatestDialog();

        assertEquals("解绑", text(dialog, R.id.title_view));
        assertEquals("确定要解除该用户的授权签名吗？", text(dialog, R.id.message_view));
        // The negative label comes from a string resource, so the expected text is that resource's
        // resolved value.
        assertEquals("取消", text(dialog, R.id.negative_button));
        // The divider shows when both buttons are set.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.divider_view).getVisibility());
        dialog.findViewById(R.id.positive_button).performClick();
        assertEquals("[yes]", calls.toString());
        // A single click both reports the positive choice and dismisses the dialog.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void alertDialogWithNothingSetStillHasATitleAndAClosingButton() {
        // Nothing is configured, so the title and the single positive button fall back to default
        // texts. The negative button stays hidden.
        new AlertDialog(activity).build().show();
        Dialog dialog = ShadowDialog.getLatestDialog();

        assertEquals("提示", text(dialog, R.id.title_view));
        assertEquals(View.GONE, dialog.findViewById(R.id.negative_button).getVisibility());
        Button only = (Button) dialog.findViewById(R.id.positive_button);
        assertEquals("确定", only.getText().toString());
        only.performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void tipDialogExplainsAndReportsConfirm() {
        // as HomeActivity explains the camera permission; an empty label falls back to 确定
        new TipDialog(activity).build().setMessage("我们将获取相机权限，用于扫描二维码。")
                .setCancelable(false).setConfirmButton("", record("ok")).show();
        Dialog dialog = ShadowDialog.getLatestDialog();

        assertEquals("我们将获取相机权限，用于扫描二维码。", text(dialog, R.id.tip_message));
        assertEquals("确定", text(dialog, R.id.tip_button));
        dialog.findViewById(R.id.tip_button).performClick();
        assertEquals("[ok]", calls.toString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void optionPopupListsChoicesAndReportsTheOnePicked() {
        // as CertSetActivity offers the ways to recover a PIN
        final List<String> picked = new ArrayList<>();
        // The popup is never shown explicitly; the test finds it already showing right after
        // construction. The title text view shows the cancel label, not the string passed in.
        new OptionPopup(activity, activity.getString(R.string.take_photo),
                new String[]{"短信找回", "授权码找回"}, true).setListener(new OptionPopup.OptionListener() {
            @Override
            public void onItemSelected(int position, String item) {
                picked.add(position + ":" + item);
            }

            @Override
            public void onTitleClick(String title) {
                picked.add("title:" + title);
            }
        });
        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        View content = popup.getContentView();
        ListView list = content.findViewById(R.id.popup_option_list);
        assertTrue(popup.isShowing());
        // The window is dimmed to alpha 0.5 while the popup shows and set back to 1 after a pick.
        // A delta of 0 demands exact values.
        assertEquals(0.5f, activity.getWindow().getAttributes().alpha, 0f);
        assertEquals("取消", ((TextView) content.findViewById(R.id.view_title)).getText().toString());

        // The row is built straight from the list adapter, with no recycled view, and clicked
        // itself. The reported position is 1, counting from zero.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("授权码找回", ((TextView) row.findViewById(R.id.option_label)).getText().toString());
        row.performClick();
        assertEquals("[1:授权码找回]", picked.toString());
        assertFalse(popup.isShowing());
        assertEquals(1f, activity.getWindow().getAttributes().alpha, 0f);
    }

    @Test
    public void loginPopDialogReportsEachChoiceAndCloses() {
        final List<String> chosen = new ArrayList<>();
        // Each pass opens a new dialog and clicks one option. The list must therefore end with one
        // entry per option, in loop order.
        for (int id : new int[]{R.id.temporarily_login_layout, R.id.network_check_layout}) {
            new LoginPopDialog(activity).show(new LoginPopView.TempLoginListener() {
                @Override
                public void onTempLogin() {
                    chosen.add("temp");
                }
            }, new LoginPopView.NetworkCheckListener() {
                @Override
                public void onNetworkCheck() {
                    chosen.add("network");
                }
            });
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(((TextView) dialog.findViewById(id)).getText().length() > 0);
            dialog.findViewById(id).performClick();
            // The main looper is idled so any work the click posted runs before isShowing is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(dialog.isShowing());
        }
        assertEquals("[temp, network]", chosen.toString());
    }

    /** Taps the link over the first occurrence of title and returns the page it opens. */
    private Intent tapLink(TextView view, String title) {
        // The cast needs text set as a Spanned. If the title is missing, indexOf returns -1, and
        // the span lookup finds no span and throws.
        Spanned text = (Spanned) view.getText();
        int at = text.toString().indexOf(title);
        text.getSpans(at, at + title.length(), ClickableSpan.class)[0].onClick(view);
        // Returns the next Intent the activity recorded and removes it from the queue, so each
        // call sees only its own tap.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void privacyDialogLinksItsAgreementsAndReportsTheChoice() {
        // as LoginActivity asks on the first launch
        final List<Boolean> answers = new ArrayList<>();
        // The confirm button is clicked first, then cancel, so the callback must report true and
        // then false.
        for (int button : new int[]{R.id.dialog_confirm_button, R.id.dialog_cancel_button}) {
            new PrivacyDialog(activity).show("同意", "不同意", new PrivacyDialog.PrivacyResultCallback() {
                @Override
                public void onResult(Boolean isAgreed) {
                    answers.add(isAgreed);
                }
            });
            Dialog dialog = ShadowDialog.getLatestDialog();
            Intent page = tapLink((TextView) dialog.findViewById(R.id.dialog_message), "《隐私政策》");
            assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
            // The link opens WebViewActivity with the page title passed as the title extra.
            assertEquals("云医签隐私保护政策", page.getStringExtra("title"));
            dialog.findViewById(button).performClick();
            assertFalse(dialog.isShowing());
        }
        assertEquals("[true, false]", answers.toString());
    }

    @Test
    public void certProtocolDialogLinksTheSubscriberAgreementAndReportsTheChoice() {
        // as CertApplyActivity asks before applying for a certificate
        final List<Boolean> answers = new ArrayList<>();
        // Only cancel is clicked here, so a single false is expected.
        new CertProtocolViewDialog(activity).showAgreement(new CertProtocolViewDialog.ProtocolChoiceListener() {
            @Override
            public void onChoice(Boolean status) {
                answers.add(status);
            }
        });
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("同意并继续", text(dialog, R.id.confirm_button));
        Intent page = tapLink((TextView) dialog.findViewById(R.id.protocol_text_view), "《数字证书订户协议》");
        // This dialog's link passes its page in the url extra, and the test checks that value.
        assertEquals("https://protocol.example/cert_agreement.html", page.getStringExtra("url"));
        dialog.findViewById(R.id.cancel_button).performClick();
        assertEquals("[false]", answers.toString());
        assertFalse(dialog.isShowing());
    }
}
