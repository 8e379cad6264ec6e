/*
 * Shows a bundled HTML policy page in a WebView, and its only input is the launching intent. The
 * is_service extra picks the terms of use when true and the privacy policy when false.
 * BookstandManager.isOneStore() picks both the store folder and the file inside it. No result is
 * returned, and up just finishes.
 */
package com.belritra.appclub.register;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import app.store.BookstandManager;

import com.bms.romanceg.R;

public class appClubPersonalInfo extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.appclubpersonalinfo);

        ActionBar bar = getActionBar();

        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        }

        Intent in = getIntent();
        String fileName;
        // A missing extra defaults to false, so a launch without it shows the privacy policy.
        boolean isService = in.getBooleanExtra("is_service", false);
        if (isService)  {
            if (bar != null)
                bar.setTitle("서비스 약관");

            boolean oneStore = BookstandManager.isOneStore();
            // The relative path is store folder + "Romance" + "/" + file name. For example, Google
            // with privacy gives "Google/Romance/" followed by the GR privacy file name.
            fileName = oneStore ? "OneStore/" : "Google/";
            fileName += "Romance";
            if (oneStore)
                fileName += "/Terms_of_Use_TR_2016_09.21.htm";
            else
                fileName += "/Terms_of_Use_GR_2016_10_04.htm";
        } else {
            if (bar != null)
                bar.setTitle("개인정보 취급방침");

            boolean oneStore = BookstandManager.isOneStore();
            fileName = oneStore ? "OneStore/" : "Google/";
            fileName += "Romance";
            if (oneStore)
                fileName += "/Privacy_Statement_OR_2017_11_07.htm";
            else
                fileName += "/Privacy_Statement_GR_2017_11_07.htm";
        }

        // The android_asset file scheme reads from the app's packaged assets, so every page must
        // exist under the Terms asset directory.
        String url = "file:///android_asset/Terms/" + fileName;
        WebView mWebView = (WebView) findViewById(R.id.webview);
        mWebView.loadUrl(url);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId()==android.R.id.home)
            finish();

        return super.onOptionsItemSelected(item);
    }
}
