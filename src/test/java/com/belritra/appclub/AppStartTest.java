/*
 * Starts the app the way a launcher does: it resolves the package's launch Intent, checks that it
 * lands on appClubStore, runs that Activity through its whole setup against the replacement
 * server, and then walks the visible view tree to gather its texts. tearDown waits for background
 * work, so tasks the screen started cannot spill into the next test.
 */
package com.belritra.appclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The app's start, as Android runs it: the launcher Activity named by the manifest, with the replacement server running.
 *  Run alone (README), it prints the texts the first screen shows. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @After
    public void tearDown() throws Exception {
        // Screen loads run off the main thread, so they are drained here before Robolectric resets
        // the environment.
        StoreJobsTest.letBackgroundWorkFinish();
    }

    @Test
    public void launcherShowsTheStore() throws Exception {
        // The server must be up before setup, because the store's first screen loads its list from
        // it.
        stubs.StubServer.start();
        ApplicationClass app = (ApplicationClass) RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launch, 0);
        assertEquals(appClubStore.class.getName(), found.get(0).activityInfo.name);

        Activity first = Robolectric.buildActivity(appClubStore.class, launch).setup().get();
        // Without this wait the rows would not be bound yet, and the price and category checks
        // would see only the static texts.
        StoreJobsTest.letBackgroundWorkFinish();

        List<String> texts = new ArrayList<>();
        collect(first.getWindow().getDecorView(), texts);
        System.out.println("First screen (" + first.getClass().getSimpleName() + "): " + texts);
        assertTrue(texts.toString(), texts.contains(app.getString(com.bms.romanceg.R.string.tab_new)));
        assertTrue("a row of the server's list shows its price: " + texts, texts.stream().anyMatch(t -> t.endsWith("머니")));
        assertTrue("a row shows its category's name: " + texts, texts.contains(app.getString(com.bms.romanceg.R.string.cate_r_sensitive)));
    }

    /**
     * Depth-first walk that skips a whole subtree as soon as a view is not VISIBLE, so texts in
     * INVISIBLE or GONE parents never count. Buttons are TextViews and land in the list too.
     */
    static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }
}
