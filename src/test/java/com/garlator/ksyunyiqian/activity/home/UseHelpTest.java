/*
 * Home's help entry opens UseHelpActivity, whose list is checked for seven rows and its first
 * title, after which the second row's arrow opens UseHelpDetailActivity with that entry's title
 * and text. StandIn.open taps the entry and returns the screen it opens.
 */
package com.garlator.ksyunyiqian.activity.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garlator.ksyunyiqian.R;
import com.garlator.ksyunyiqian.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Home -> help: the entries of assets/user_help.txt, and one of them opened. */
@RunWith(RobolectricTestRunner.class)
public class UseHelpTest {

    @Test
    public void helpListsTheEntriesAndOpensOne() throws Exception {
        StandIn.start();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        UseHelpActivity help = StandIn.open(home, R.id.llHelp);
        RecyclerView rows = help.findViewById(R.id.helpRecycler);
        // The count of 7 follows the entries in the help asset, so adding or removing an entry
        // there changes it.
        assertEquals(7, rows.getAdapter().getItemCount());
        assertEquals("如何申请数字证书？", title(rows, 0, R.id.itemTitleView));

        // getChildAt counts laid-out children rather than adapter positions, which here are the
        // same because setup laid out the top of the list; child 1 is the second entry.
        rows.getChildAt(1).findViewById(R.id.arrowView).performClick();
        UseHelpDetailActivity detail = Robolectric.buildActivity(UseHelpDetailActivity.class,
                shadowOf(help).getNextStartedActivity()).setup().get();
        assertEquals("如何扫码登录或扫码签名？", ((TextView) detail.findViewById(R.id.titleView)).getText().toString());
        assertTrue(((TextView) detail.findViewById(R.id.contentView)).getText().toString().startsWith("1.在电脑端业务系统中"));
    }

    /**
     * Only rows on screen are children of the RecyclerView, so row must be a visible index, or
     * getChildAt returns null.
     */
    private static String title(RecyclerView rows, int row, int id) {
        return ((TextView) rows.getChildAt(row).findViewById(id)).getText().toString();
    }
}
