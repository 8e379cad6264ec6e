/*
 * Shows a purchase choice for a book series and returns the user's pick to the calling activity.
 * onCreate reads the series title, ids, prices, volume number and volume count from the launching
 * intent, then bindViews fills the labels and buttons. Every exit path goes through
 * finishWithResult: the set button, the single-volume button, the cancel button and the back key.
 * It attaches the product id, book number and a result type (100, 101 or 200) to the result
 * intent, then finishes the activity.
 */
package com.belritra.appclub.store;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.store.AppUtils;
import app.store.BookstandManager;

import com.bms.romanceg.R;

import java.util.Locale;

public class BuyBookActivity extends Activity {
    /**
     * Shared by every instance because it is static; finishWithResult resets it to false after the
     * activity finishes.
     */
    public static boolean purchaseInProgress = false;
    private String seriesTitle;
    private String productId;
    private String bookNum;
    private int priceSet;
    private int priceOne;
    private int bookVol;
    private int totalCount;

    /**
     * A result of true is sent as -1 (Activity.RESULT_OK) and false as 0 (RESULT_CANCELED); the
     * same extras go out in both cases, with "use gift" always false.
     */
    private void finishWithResult(boolean result, int resultType) {
        Intent intent = new Intent();
        intent.putExtra("product_id", this.productId);
        intent.putExtra("book_num", this.bookNum);
        intent.putExtra("result_type", resultType);
        intent.putExtra("use gift", false);
        setResult(result ? -1 : 0, intent);
        finish();
        purchaseInProgress = false;
    }

    /**
     * Returns false only for a null intent. Missing extras fall back to defaults: -1 for both
     * prices, and 0 for bookVol and totalCount. With those defaults bindViews hides both purchase
     * buttons, because each price is below 1.
     */
    private boolean readIntent(Intent intent) {
        if (intent == null) {
            return false;
        }

        this.seriesTitle = intent.getStringExtra("series_title");
        this.productId = intent.getStringExtra("product_id");
        this.bookNum = intent.getStringExtra("book_num");
        this.priceSet = intent.getIntExtra("price_set", -1);
        this.priceOne = intent.getIntExtra("price_one", -1);
        this.bookVol = intent.getIntExtra("book_vol", 0);
        this.totalCount = intent.getIntExtra("total_count", 0);

        return true;
    }

    private void bindViews() {
        // Example: a seriesTitle of "A" with totalCount 12 produces "A (전 12권)". The formatted
        // text is reused for each label in turn.
        String title = String.format(Locale.KOREA, "%s (전 %d권)", seriesTitle, totalCount);
        TextView txtBookTitle = findViewById(R.id.txtBookTitle);
        if (txtBookTitle != null) {
            txtBookTitle.setText(title);
        }
        title = String.format(Locale.KOREA, "%s 앱머니 보유", AppUtils.formatThousands(BookstandManager.getEmoney(BuyBookActivity.this)));
        TextView txtUserAppMoney = findViewById(R.id.txtUserAppMoney);
        if (txtUserAppMoney != null) {
            txtUserAppMoney.setText(title);
        }
        Button btnBuySet = findViewById(R.id.btnBuySet);
        if (btnBuySet != null) {
            // A single-volume series (totalCount 0 or 1) shows the set price alone, without the
            // series prefix.
            if (totalCount <= 1) {
                title = String.format(Locale.KOREA, "%s 앱머니", AppUtils.formatThousands(priceSet));
            } else {
                title = String.format(Locale.KOREA, "시리즈  %s 앱머니", AppUtils.formatThousands(priceSet));
            }
            btnBuySet.setText(title);
            btnBuySet.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finishWithResult(true, 100);
                }
            });
            // A price below 1, including the -1 default, hides the set button, so no purchase can
            // be chosen without a price.
            if (priceSet < 1) {
                btnBuySet.setVisibility(View.GONE);
            } else {
                btnBuySet.setVisibility(View.VISIBLE);
            }
        }
        Button btnOneBook = findViewById(R.id.btnOneBook);
        if (btnOneBook != null) {
            title = String.format(Locale.KOREA, "%d 권  %s 앱머니", bookVol, AppUtils.formatThousands(priceOne));
            btnOneBook.setText(title);
            btnOneBook.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finishWithResult(true, 101);
                }
            });
            // The one-volume button only makes sense inside a multi-volume series, so it is hidden
            // when totalCount is 1 or less or when priceOne is below 1. Example: totalCount 10,
            // bookVol 3 and priceOne 500 show the label "3 권" followed by the formatted price.
            if ((totalCount <= 1) || (priceOne < 1)) {
                btnOneBook.setVisibility(View.GONE);
            } else {
                btnOneBook.setVisibility(View.VISIBLE);
            }
        }
        Button btnCancel = findViewById(R.id.btnCancel);
        if (btnCancel != null) {
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finishWithResult(false, 200);
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // The back key reports the same cancel result as the cancel button, so the caller always
        // receives result type 200 when no purchase was picked.
        finishWithResult(false, 200);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy_book);

        // The layout is set before this check, so a null intent briefly shows the empty layout
        // before the activity finishes with a cancel result.
        if (!readIntent(getIntent())) {
            finishWithResult(false, 200);
            return;
        }

        bindViews();
    }
}
