/*
 * Shows a product's large cover: it reads the product id and image URL from the starting intent,
 * tries the big-cover file stored for that product, and, if that fails and a URL was given,
 * downloads the image to that same path through BigCoverDownloader, with a wait overlay shown
 * until the callback arrives. The back button closes with RESULT_OK, and a null intent closes with
 * RESULT_CANCELED.
 */
package com.belritra.appclub.bigcover;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import app.store.AppUtils;
import app.store.CoverManager;

import com.bms.romanceg.R;

public class BigCoverActivity extends Activity {

    private String productId = null;
    private String coverImageUrl = null;

    /**
     * 액티비티를 종료한다.
     * @param result boolean success
     */
    private void finishWithResult(boolean result) {

        setResult( ((result)? Activity.RESULT_OK: Activity.RESULT_CANCELED));
        finish();
    }

    /**
     * 호출파라메터로부터 필요한 값을 얻음
     * @param intent Intent
     * @return boolean success
     */
    private boolean readIntentExtras( Intent intent) {
        // Either extra may be absent and stay null; only a null intent counts as failure.
        if( intent == null) return false;

        this.productId = intent.getStringExtra( "product_id");
        this.coverImageUrl = intent.getStringExtra("cover_img_url");

        return true;
    }

    /**
     * 인터네트로부터 큰표지이미지를 가져온다.
     * @param path String
     */
    private void startCoverDownload( String path) {
        BigCoverDownloader.DownloadListener dl = new BigCoverDownloader.DownloadListener() {
            @Override
            public void onDownloaded( String path) {
                setWaitVisible( false);
                // The downloader reports a null path when the URL or path is empty, the file
                // already exists or the download fails; showCoverImage then returns false and the
                // network toast appears.
                if( showCoverImage( path)) {
                    AppUtils.logDebug("Test", "Big Size image print : Success" );
                } else {
                    AppUtils.logDebug("Test", "Big Size image print : Fail" );
                    Toast.makeText( BigCoverActivity.this, "네트워크 연결이 좋지 않습니다", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onDownloadStart() {
                setWaitVisible( true);
            }
        };

        BigCoverDownloader downloader = new BigCoverDownloader( dl);
        // With an empty URL or path no task starts, so the overlay is never shown.
        if( downloader.startDownload(this.coverImageUrl, path))
            AppUtils.logDebug("TEST", "do big cover image download...");
    }

    /**
     * 지정된 화면을 현시한다.
     * @param path String
     * @return boolean success
     */
    private boolean showCoverImage( String path) {
        if( path == null || path.length() < 1) return false;

        ImageView img_cover = findViewById( R.id.imgCover);
        // When the big-cover file is missing, the product's regular cover is shown instead, or the
        // bookcover drawable if that is also absent, but false is still returned so the caller
        // goes on to try a download.
        if( AppUtils.fileExists(path)) {
            if( img_cover != null)
                img_cover.setImageBitmap( BitmapFactory.decodeFile(path));

            return true;
        } else {
            path = CoverManager.getCoverPath( this.productId);
            if( AppUtils.fileExists( path))
                img_cover.setImageBitmap( BitmapFactory.decodeFile(path));
            else
                img_cover.setImageResource( R.drawable.bookcover);
        }

        return false;
    }

    /**
     * 설정된 진행창을 현시한다.
     * @param status boolean
     */
    private void setWaitVisible(boolean status) {
        RelativeLayout lay_wait = findViewById(R.id.layWait);
        if( lay_wait != null)
            lay_wait.setVisibility( ((status)? View.VISIBLE: View.GONE));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_big_cover);

        if(  !this.readIntentExtras( this.getIntent())) {
            this.finishWithResult( false);
            return;
        }

        // 액션바를 닫는다
        ActionBar actionBar = getActionBar();
        if( actionBar != null)
            actionBar.hide();

        // 진행창 출력을 차단한다
        this.setWaitVisible( false);

        // 보관되였던 큰표지이미지를 현시한다
        String path = CoverManager.getBcoverPath( this.productId);
        // Example: with no stored big cover and a non-empty cover_img_url, the fallback image
        // shows first and the downloaded file replaces it when the download succeeds.
        if( !this.showCoverImage( path)) {
            // 서버로부터 큰표지이미지 가져오기
            if (this.coverImageUrl != null && this.coverImageUrl.length() > 0) {
                this.startCoverDownload( path);
            }
        }

        // 뒤로 버튼을 누르면 액티비티를 닫는다
        Button btnBack = findViewById( R.id.btnBack);
        if( btnBack != null) {
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closing through the back button reports success even if no image was shown.
                    BigCoverActivity.this.finishWithResult( true);
                }
            });
        }
    }
}
