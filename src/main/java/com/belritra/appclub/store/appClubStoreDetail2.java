/*
 * Shows one store product (a single book or a series) and lets the user buy it, download it,
 * preview it, favorite it and browse its volume list and the author's other books. onCreate reads
 * the product id from the launching intent, builds the views and shows any cached cover. Each
 * onResume creates a fresh StoreTasks bound to a StoreCallback and asks for the product header.
 * When the header arrives in onVersionChecked, it fills the views, loads the first volume page,
 * loads the author's other books and fetches the cover if needed. Paging relies on nextPage,
 * sortAscending and loadingBooks. The purchasing flag stops a second purchase dialog from opening
 * while one is pending. The static currentBookGuid holds the open product id between resume and
 * close.
 */
package com.belritra.appclub.store;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.model.Account;
import app.model.AuthorBook;
import app.model.BookDownInfo;
import app.model.Config;
import app.model.DownloadItem;
import app.model.Flags;
import app.model.Limits;
import app.model.StoreDetailHeader;
import app.store.AppUtils;
import app.store.BookEntry;
import app.store.BookstandManager;
import app.store.Catalog;
import app.store.CoverManager;
import app.store.RentalClient;
import app.store.ResourceIds;

import com.bms.romanceg.R;
import com.belritra.appclub.ApplicationClass;
import com.belritra.appclub.appClubMyInfo;
import com.belritra.appclub.appClubSearch;
import com.belritra.appclub.appclubMore;
import com.belritra.appclub.stand.appClubStand;

import java.util.ArrayList;
import java.util.Locale;

public class appClubStoreDetail2 extends Activity {
    /**
     * Set to bookGuid in onResume and cleared to null by close and by the store menu button.
     * Because it is static, any code can read the product being shown through getCurrentBookGuid
     * without holding this activity.
     */
    public static String currentBookGuid;
    private ApplicationClass app;
    /**
     * Cover views for the author's other books. It stays null until the first onOtherBooksLoaded,
     * and onOtherBooksLoading empties it before each reload. Once it holds entries,
     * onVersionChecked skips rebuilding the author list on later resumes, and
     * refreshAuthorBookCovers walks it to repaint covers.
     */
    private ArrayList<LinearLayout> coverLayouts;
    /**
     * Replaced with a new instance on every onResume, so it is null between onCreate and the first
     * resume. Every caller checks for null before using it.
     */
    private StoreTasks storeTasks = null; // 작업 관리자
    private View waitView = null;
    private LinearLayout authorBookListHeader = null;
    private HorizontalScrollView authorBooksScroll = null;
    private LinearLayout authorBookListBody = null;
    private ProgressBar authorBookListProgress = null;
    private StoreDetailAdapter adapter = null;
    private LinearLayout noDataLayout = null;
    private ImageView bookCover = null;
    private ProgressBar coverProgress = null;
    private TextView coverTag = null;
    private ImageView favoriteButton = null;
    private TextView categoryText = null;
    private TextView titleText = null;
    private TextView authorText = null;
    private TextView publisherText = null;
    private ImageView adultMark = null;
    private TextView totalNumsText = null;
    private TextView priceText = null;
    private LinearLayout eventLayout = null;
    private TextView eventHeaderMsg = null;
    private ImageView eventGift = null;
    private Button tabBookInfoButton = null;
    private Button tabAuthorInfoButton = null;
    private ListView listView = null;
    private ScrollView bookInfoScroll = null;
    private LinearLayout authorInfoLayout = null;
    /**
     * Starts at 2 so the first selectTab call from initViews shows the volume list rather than the
     * single-book scroll. updateDetail overwrites it with header.volumes. Any value of 1 or less
     * means single-book layout.
     */
    private int volumeCount = 2;
    TextView detailInfoShort = null;
    TextView detailInfoFull = null;
    TextView authorInfoFull = null;
    TextView authorInfoShort = null;
    TextView bookInfoOnly = null;
    private ProgressBar authorProgress = null;
    private Button detailInfoMoreButton = null;
    private Button authorMoreButton = null;
    ImageView sortUpButton = null;
    ImageView sortDownButton = null;
    private ImageView authorFavoriteButton = null;
    private Button previewButton = null;
    private Button seriesButton = null;
    /**
     * Assigned only in readIntent. onCreate closes the screen when it is null or empty, so later
     * code such as loadCoverImage calls isEmpty on it without a null check.
     */
    private String bookGuid = null; // 상품 식별자
    /**
     * Direction of the current volume list. loadVolumes restarts at page 1 only when a request
     * asks for the opposite direction.
     */
    private boolean sortAscending = true;
    /**
     * Page number the next loadVolumes call asks for. onVersionChecked resets it to 1, and
     * onReviewsLoaded sets it to the returned page plus one.
     */
    private int nextPage = 1;
    /**
     * Set true just before fetchReviews is called and cleared at the start of onReviewsLoaded, on
     * success or failure. While it is true, sorting, tapping the next-list row and scroll paging
     * all do nothing, so pages are never requested twice.
     */
    private boolean loadingBooks = false;
    /**
     * Assigned in onVersionChecked only after the header passes the product id check and the adult
     * check. Until then it is null, and purchase, favorite and preview paths rely on it being
     * loaded.
     */
    StoreDetailHeader detailHeader = null; // 상품 정보

    /**
     * Single handler for the cover, the favorite stars, the series, preview, coin and tab buttons,
     * and the sort arrows in the list header, dispatched on the view id.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                // 회차 정렬 오름차순
                case R.id.btn_sort_up: {
                    // cover, 회차목록 로딩 중 금지
                    if (loadingBooks) {
                        return;
                    }

                    // Passing the direction that is already active does not restart the list. For
                    // example, if the list is ascending with nextPage 3, tapping the up arrow asks
                    // for page 3 and appends it, unless the adapter already reports its last page.
                    loadVolumes(bookGuid, true);
                    break;
                }

                // 회차 정렬 내리차순
                case R.id.btn_sort_down: {
                    // 로딩 중인 경우 금지
                    if (loadingBooks) {
                        return;
                    }

                    // Switching from ascending to descending makes loadVolumes reset to page 1 and
                    // clear the adapter before it requests.
                    loadVolumes(bookGuid, false);
                    break;
                }

                case R.id.imgBtn_AuthorFavorite: {
                    // Sends the opposite of the star's current selected state. The star itself
                    // only changes later, in onPurchaseDone, when the server reply has
                    // flags.enabled set.
                    setFavorite(true, detailHeader.authorId, !authorFavoriteButton.isSelected());

                    break;
                }

                // 표지
                case R.id.img_book_cover: {
                    // When the header has not loaded yet, the tap is ignored. Otherwise a toast
                    // appears only when openBigCover reports it could not open a large cover.
                    if (detailHeader != null && !BookstandManager.openBigCover(appClubStoreDetail2.this, detailHeader.productId, detailHeader.coverBUrl))
                        Toast.makeText(appClubStoreDetail2.this, "큰 이미지 표지가 지원되지 않습니다.", Toast.LENGTH_SHORT).show();
                    break;
                }

                case R.id.img_favorite: {
                    if (favoriteButton == null) {
                        return;
                    }

                    // The product favorite uses the screen's bookGuid as its id, while the author
                    // favorite uses detailHeader.authorId. Both go through setFavorite.
                    setFavorite(false, bookGuid, !favoriteButton.isSelected());

                    break;
                }

                case R.id.btnSeries: {
                    // The button is created INVISIBLE in initViews, so this guard ignores taps
                    // until updateDetail has shown it.
                    if (seriesButton.getVisibility() != View.VISIBLE) {
                        return;
                    }

                    // Tag 5350 is the value set in initViews and set by updateDetail when the
                    // header is neither sPurchased nor sActivated. That case only explains itself
                    // with a toast. Tags 3042 and 3043 fall through to buySeries, which itself
                    // checks sPurchased to choose between download and purchase.
                    if ((Integer) seriesButton.getTag() == 5350) {
                        Toast.makeText(appClubStoreDetail2.this, (detailHeader != null && !detailHeader.sActivated) ? "낱권으로 구매하신 책이 있습니다" : "잠시후 다시 시도하세요", Toast.LENGTH_SHORT).show();
                        break;
                    }

                    // 전권 구매
                    buySeries();

                    break;
                }

                case R.id.btnPreviewFree: {
                    if (previewButton.getVisibility() != View.VISIBLE) {
                        return;
                    }

                    int buttonTag;
                    // This local shadows the bookGuid field, so the preview request uses the free
                    // or preview book number from the header instead of the screen's product id.
                    String bookGuid;
                    // Tag 5352 is set when freeBooknum is present and opens it in viewer mode 2.
                    // Tag 5353 is set for a previewBooknum and uses viewer mode 3. Any other tag does
                    // nothing.
                    if ((Integer) previewButton.getTag() == 5352) {
                        if (storeTasks == null) {
                            return;
                        }

                        if (detailHeader == null) {
                            return;
                        }

                        bookGuid = detailHeader.freeBooknum;
                        buttonTag = 2;
                    } else {
                        if ((Integer) previewButton.getTag() != 5353) {
                            return;
                        }

                        if (storeTasks == null) {
                            return;
                        }

                        if (detailHeader == null) {
                            return;
                        }

                        bookGuid = detailHeader.previewBooknum;
                        buttonTag = 3;
                    }

                    // 감상보기
                    storeTasks.fetchBookInfo(appClubStoreDetail2.this, bookGuid, buttonTag);
                    break;
                }

                case R.id.btn_buy_coin:
                    // Opens the coin fill screen with the same 821 code used by the user menu and
                    // by result code 999999.
                    buyCoin();

                    break;

                // 탭-책정보 클릭
                case R.id.btnTabBookInfo: {
                    selectTab(R.id.btnTabBookInfo);
                    break;
                }

                // 탭-저자정보 클릭
                case R.id.btnTabAuthorInfo: {
                    selectTab(R.id.btnTabAuthorInfo);
                    break;
                }

                default:
                    break;
            }
        }
    };

    /**
     * Handles taps on volume rows. Rows added with addHeaderView are counted in the position, so
     * one header and a tap at position 1 maps to adapter item 0. A tap on the header itself gives
     * -1, which adapter.getItem is expected to return null for.
     */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            if (adapter == null) {
                return;
            }

            // 헤더 뷰 있을 경우 보정
            int position = i - listView.getHeaderViewsCount();
            Config book = adapter.getItem(position);
            if (book == null) {
                return;
            }

            // A row whose retries value is 5 asks for the next page in the current direction.
            // Every other row goes to buyVolume, which checks book.debug itself, so both inner
            // branches end in the same call.
            switch (book.retries) {
                case 5: // 다음 목록 불러오기
                    loadVolumes(bookGuid, sortAscending);
                    break;

                default: // 구매 진행
                    if (book.debug) {
                        buyVolume(book);
                        break;
                    }

                    buyVolume(book);
                    break;
            }
        }
    };

    /**
     * Bottom navigation bar. Each entry either leaves the store detail or opens another screen for
     * a result handled in onActivityResult.
     */
    private final View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent;
            final int requestCode;
            switch (view.getId()) {
                case R.id.menu_store: // 서점
                    // Clearing the static id and posting a null store result before finishing
                    // returns the user to the store list without a selected product.
                    currentBookGuid = null;
                    BookstandManager.setStoreResult(appClubStoreDetail2.this, null);
                    finish();
                    break;

                case R.id.menu_myseries: // 나의시리즈
                    BookstandManager.startSerial(appClubStoreDetail2.this, null, false);
                    break;

                case R.id.menu_mylibrary: // 서재
                    openBookstand();
                    break;

                case R.id.menu_read: // 책읽기(보기)
                    // getOpenIntent may return null when there is nothing to open, in which case
                    // the tap does nothing.
                    intent = app.getHelper().getOpenIntent(appClubStoreDetail2.this);
                    if (intent == null) {
                        return;
                    }

                    // The request code depends on the reader type, because onActivityResult sends
                    // 123 to handleWebReaderDownload and 106 to handleBookReturn.
                    requestCode = app.getHelper().canOpenBook(appClubStoreDetail2.this) ? 123 : 106;
                    startActivityForResult(intent, requestCode);
                    break;

                case R.id.menu_setting: // 설정
                    intent = new Intent(appClubStoreDetail2.this, appclubMore.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    // Request code 105 has no case in onActivityResult, so only the generic store,
                    // serial and result-code checks there apply when settings returns.
                    startActivityForResult(intent, 105);
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Click handler for covers in the author's other-books strip. Each cover view carries its
     * AuthorBook in its tag. A view without a tag is ignored, and the rest open through
     * openOtherBook so the adult check applies.
     */
    View.OnClickListener otherBookClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Object tag = v.getTag();
            if (tag == null) {
                return;
            }

            AuthorBook book = (AuthorBook) tag;
            openOtherBook(book.productId, book.adult);
        }
    };

    /**
     * Guard against opening a second purchase dialog. It is set once confirmPurchase passes its
     * price check and is cleared by every button of the purchase dialog and of the lack-of-money
     * dialog. Both dialogs are non-cancelable, so one of those buttons always runs.
     */
    private boolean purchasing = false;

    // 구매 확인 다이얼로그 (앱머니 또는 선물 차감)
    private void confirmPurchase(final boolean isSeries, final String productId, String title, int price, int giftPrice) {
        if (price < 1) {
            Toast.makeText(this, "상품 가격오류", Toast.LENGTH_SHORT).show();
            return;
        }

        // 중복 클릭 방지
        if (purchasing) {
            return;
        }

        purchasing = true;

        int appMoney = BookstandManager.getEmoney(this);
        int giftCount = BookstandManager.getDevicePref(this, BookstandManager.getUserId(this));
        final boolean enoughMoney = appMoney - price >= 0;
        boolean enoughGift = giftPrice > 0 && giftCount - giftPrice >= 0;

        if (!enoughMoney && !enoughGift) {
            showLackOfMoneyDialog(getString(R.string.msg_note_coin3));
            return;
        }

        // The gift layout shows both prices and is used whenever gifts can pay. The plain layout
        // shows only the money price. The same price is written to two text views because each
        // layout has its own copy.
        View titleView = getLayoutInflater().inflate(R.layout.dialog_buy_a_book, null);
        LinearLayout appMoneyGiftLayout = (LinearLayout) titleView.findViewById(R.id.layAppMoneyGift);
        LinearLayout appMoneyLayout = (LinearLayout) titleView.findViewById(R.id.layAppMoney);
        TextView bookTitleText = (TextView) titleView.findViewById(R.id.txtBookTitle);
        TextView bookPrice1Text = (TextView) titleView.findViewById(R.id.txtBookPrice1);
        TextView bookPrice2Text = (TextView) titleView.findViewById(R.id.txtBookPrice2);
        TextView bookGiftPriceText = (TextView) titleView.findViewById(R.id.txtBookGiftPrice);
        bookTitleText.setText(title);
        bookPrice1Text.setText(AppUtils.formatThousands(price));
        bookPrice2Text.setText(AppUtils.formatThousands(price));
        bookGiftPriceText.setText(AppUtils.formatThousands(giftPrice));

        if (enoughGift) {
            appMoneyLayout.setVisibility(View.GONE);
            appMoneyGiftLayout.setVisibility(View.VISIBLE);
        } else {
            appMoneyLayout.setVisibility(View.VISIBLE);
            appMoneyGiftLayout.setVisibility(View.GONE);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCustomTitle(titleView);
        // This button appears even in the gift-only case, so it checks enoughMoney again. For
        // example, 100 app money, price 300, 5 gifts and gift price 1 shows the dialog, and this
        // button then opens the lack-of-money dialog instead of buying. On the buy path, a series
        // purchase goes to fetchBookDetail and a single volume to fetchSeriesInfo, with false as
        // the third argument for paying by money.
        builder.setNegativeButton("앱머니 차감", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (!enoughMoney) {
                    showLackOfMoneyDialog(getString(R.string.msg_note_coin3));
                } else {
                    BookstandManager.updateBookFlag(appClubStoreDetail2.this, BookstandManager.getUserId(appClubStoreDetail2.this), detailHeader.productId, 104);
                    if (storeTasks != null) {
                        if (isSeries) {
                            storeTasks.fetchBookDetail(appClubStoreDetail2.this, productId, false, false);
                        } else {
                            storeTasks.fetchSeriesInfo(appClubStoreDetail2.this, productId, false, false);
                        }
                    }
                }
                purchasing = false;
            }
        });

        if (enoughGift) {
            // Added only when gifts can pay. It makes the same request as the money button but
            // passes true as the third argument for paying by gift, and also marks the book with
            // flag 104 first.
            builder.setNeutralButton(String.format(Locale.KOREA, "%s 차감", getString(R.string.gift_name)), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    BookstandManager.updateBookFlag(appClubStoreDetail2.this, BookstandManager.getUserId(appClubStoreDetail2.this), detailHeader.productId, 104);
                    if (storeTasks != null) {
                        if (isSeries) {
                            storeTasks.fetchBookDetail(appClubStoreDetail2.this, productId, true, false);
                        } else {
                            storeTasks.fetchSeriesInfo(appClubStoreDetail2.this, productId, true, false);
                        }
                    }
                    purchasing = false;
                }
            });
        }

        // The positive slot holds the cancel action and only releases the purchasing guard.
        builder.setPositiveButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                purchasing = false;
            }
        });
        // Without this, a back press or outside tap would close the dialog without clearing
        // purchasing, and every later purchase attempt would return early.
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Refreshes the login icon in the action bar, then asks for the product header again. This
     * runs on every onResume and after logout, so balances, favorites and purchase state are
     * fetched fresh each time the screen returns.
     */
    private void reloadDetail() {
        // 메뉴바 아이디 변경
        invalidateOptionsMenu();

        loadDetail(bookGuid);
    }

    public static String getCurrentBookGuid() {
        return currentBookGuid;
    }

    /**
     * Maps the menu codes 521 to 525 to their string resources. Any other code yields the literal
     * text "null", which then shows as a menu entry.
     */
    private String getLoginMenuLabel(int menuCode) {
        switch (menuCode) {
            case 521:
                return getResources().getString(R.string.login_popup_myinfo);

            case 522:
                return getResources().getString(R.string.login_popup_login);

            case 523:
                return getResources().getString(R.string.login_popup_logout);

            case 524:
                return getResources().getString(R.string.login_popup_buy_appmoney);

            case 525:
                return getResources().getString(R.string.login_popup_register);

            default:
                break;
        }

        return "null";
    }

    /**
     * Picks cardIds when logged in and badgeIds otherwise. showUserMenu picks the same array with
     * the same condition, so the tapped index maps back to the code the label came from.
     */
    private CharSequence[] getPopupItems(boolean membership) {
        int[] menuCodes;
        if (membership)
            menuCodes = ResourceIds.cardIds;
        else
            menuCodes = ResourceIds.badgeIds;

        CharSequence[] result = new CharSequence[menuCodes.length];
        for (int i = 0; i < menuCodes.length; i++)
            result[i] = getLoginMenuLabel(menuCodes[i]);

        return result;
    }

    /**
     * Opens the library screen with request code 104, which onActivityResult handles only through
     * its generic checks.
     */
    private void openBookstand() {
        final Intent intent = new Intent(this, appClubStand.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivityForResult(intent, 104);
    }

    /**
     * An empty id does nothing. Adult books need certification first: a logged-in user goes
     * straight to certification, and a logged-out user goes to login with the id passed along.
     * Non-adult books, or adult books once certified, open their own detail screen directly.
     */
    private void openOtherBook(String guid, boolean adult) {
        if (guid == null || guid.length() < 1) {
            return;
        }

        boolean adultCertified = BookstandManager.isAdultCertified(this);

        // IF 성인물 -> 인증여부 확인
        if (adult && !adultCertified) {
            // 로그인 상태
            if (BookstandManager.isLoggedIn(this)) {
                BookstandManager.startAdultCertification(this, guid, false);
            } else {
                BookstandManager.startLogin(this, guid, false, true);
            }
        } else {
            BookstandManager.openStoreDetail(this, guid);
        }
    }

    /**
     * Sends the favorite change for an author or a product. Progress and the final state come back
     * through onPurchaseStarted and onPurchaseDone with the same isAuthor value.
     */
    private void setFavorite(boolean isAuthor, String id, boolean favorite) {
        if (storeTasks == null) {
            return;
        }

        storeTasks.purchaseBook(this, isAuthor, id, favorite);
    }

    /**
     * Builds a callback that reaches back into this activity's views and fields, and wraps it in a
     * new StoreTasks. onResume calls it before reloadDetail, so each resume's requests report to
     * the newest callback.
     */
    private void createStoreTasks() {
        StoreTasks.StoreCallback storeCallback = new StoreTasks.StoreCallback() {
            @Override
            public void onPurchaseResult(Limits result, boolean silent) {
                showWait(false);

                if (result == null) {
                    Toast.makeText(appClubStoreDetail2.this, "네트워크 통신이 불안정 합니다.\n잠시 후 다시 시도해 주세요.(3014)", Toast.LENGTH_SHORT).show();
                    return;
                }

                switch (result.max) {
                    case 101:
                        if (silent) {
                            return;
                        }

                        Toast.makeText(appClubStoreDetail2.this, "구매 완료", Toast.LENGTH_SHORT).show();
                        break;

                    case 102:
                        Toast.makeText(appClubStoreDetail2.this, "구매 실패(10)\n" + result.text, Toast.LENGTH_SHORT).show();
                        break;

                    case 103: {
                        // 앱머니 부족
                        String message = (result.text != null && result.text.length() > 0) ? result.text : getString(R.string.msg_note_coin3);
                        showLackOfMoneyDialog(message);
                        break;
                    }

                    default:
                        Toast.makeText(appClubStoreDetail2.this, "구매 실패(12)\n" + result.text, Toast.LENGTH_SHORT).show();
                        break;
                }
            }

            @Override
            public void onRegisterResult(boolean isMainCover, String productId) {
                if (isMainCover) {
                    loadCoverImage();
                } else if (productId != null && productId.length() >= 1) {
                    refreshAuthorBookCovers(productId);
                }
            }

            @Override
            public void onSeriesLoaded(BookDownInfo downInfo) {
                showWait(false);

                if (downInfo == null) {
                    Toast.makeText(appClubStoreDetail2.this, "네트워크 통신이 불안정 합니다.\n잠시 후 다시 시도해 주세요.(3015)", Toast.LENGTH_SHORT).show();
                    return;
                }

                switch (downInfo.result) {
                    case 101: {
                        // 성공한 내역 추가
                        ArrayList<BookDownInfo> boughtBooks = new ArrayList<BookDownInfo>();
                        boughtBooks.add(downInfo);

                        // DB 동기화
                        BookstandManager.saveDownloadedBooks(appClubStoreDetail2.this, boughtBooks, detailHeader);

                        openDownloads(boughtBooks);

                        break;
                    }

                    case 102: {
                        String message = downInfo.message;
                        if (message == null || message.length() <= 0) {
                            message = "구매내역이 확인되지 않습니다.";
                            Toast.makeText(appClubStoreDetail2.this, message, Toast.LENGTH_SHORT).show();
                        } else
                            Toast.makeText(appClubStoreDetail2.this, downInfo.message, Toast.LENGTH_SHORT).show();

                        break;
                    }

                    case 103: {
                        String message = downInfo.message;
                        if (message == null || message.length() <= 0) {
                            message = "앱머니가 부족하여 구매에 실패하였습니다.";
                            Toast.makeText(appClubStoreDetail2.this, message, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(appClubStoreDetail2.this, downInfo.message, Toast.LENGTH_SHORT).show();
                        }

                        break;
                    }

                    default: {// 실패 시 응답 메시지...
                        String message = downInfo.message;
                        if (message == null || message.length() <= 0) {
                            message = "결재 내역 확인";
                            Toast.makeText(appClubStoreDetail2.this, message, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(appClubStoreDetail2.this, downInfo.message, Toast.LENGTH_SHORT).show();
                        }

                        break;
                    }
                }
            }

            @Override
            public void onBookInfoLoaded(BookDownInfo downInfo) {
                showWait(false);

                if (downInfo == null) {
                    Toast.makeText(appClubStoreDetail2.this, "네트워크 통신이 불안정 합니다.\n잠시 후 다시 시도해 주세요.(3017)", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (downInfo.result != 101) {
                    if (downInfo.message != null && downInfo.message.length() > 0) {
                        Toast.makeText(appClubStoreDetail2.this, downInfo.message, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(appClubStoreDetail2.this, "정보수신에 실패하였습니다.(2)", Toast.LENGTH_SHORT).show();
                    }

                    return;
                }

                // 성공한 내역 추가
                ArrayList<BookDownInfo> boughtBooks = new ArrayList<BookDownInfo>();
                boughtBooks.add(downInfo);

                // DB 동기화
                BookstandManager.saveDownloadedBooks(appClubStoreDetail2.this, boughtBooks, detailHeader);

                openDownloads(boughtBooks);
            }

            @Override
            public void onOtherBooksLoading() {
                // 저자의 다른 책 영역 표시
                if (authorBookListHeader != null) {
                    authorBookListHeader.setVisibility(View.VISIBLE);
                }

                if (authorBooksScroll != null) {
                    authorBooksScroll.setVisibility(View.VISIBLE);
                }

                if (authorBookListProgress != null) {
                    authorBookListProgress.setVisibility(View.VISIBLE);
                }

                if (authorBookListBody != null) {
                    authorBookListBody.removeAllViews();
                }

                if (coverLayouts != null) {
                    coverLayouts.clear();
                }
            }

            @Override
            public void onOtherBooksLoaded(StoreTasks.OtherBooksResult result) {
                showWait(false);
                if (authorBookListProgress != null) {
                    authorBookListProgress.setVisibility(View.GONE);
                }

                if (authorMoreButton != null) {
                    authorMoreButton.setVisibility(View.VISIBLE);
                }

                // 정보가 없는 경우
                if (result == null) {
                    Toast.makeText(appClubStoreDetail2.this, "네트워크 오류! (저자의 다른책 리스트)", Toast.LENGTH_SHORT).show();

                    authorBookListHeader.setVisibility(View.GONE);
                    authorBooksScroll.setVisibility(View.GONE);

                    // 더보기 숨기고 저자정보 전체 표시
                    if (authorMoreButton != null) {
                        authorMoreButton.setVisibility(View.GONE);

                        authorMoreButton.setSelected(true);
                        authorInfoFull.setVisibility(View.VISIBLE);
                        authorInfoShort.setVisibility(View.GONE);
                    }

                    return;
                }

                // Layout 목록이 없으면 생성...
                if (coverLayouts == null) {
                    coverLayouts = new ArrayList<LinearLayout>();
                }

                if (result.layouts.size() < 1) {
                    // 저자의 다른 책 없음
                    authorBookListHeader.setVisibility(View.GONE);
                    authorBooksScroll.setVisibility(View.GONE);

                    // 더보기 숨기고 저자정보 전체 표시
                    if (authorMoreButton != null) {
                        authorMoreButton.setVisibility(View.GONE);

                        authorMoreButton.setSelected(true);
                        authorInfoFull.setVisibility(View.VISIBLE);
                        authorInfoShort.setVisibility(View.GONE);
                    }
                } else {
                    authorBookListHeader.setVisibility(View.VISIBLE);
                    authorBooksScroll.setVisibility(View.VISIBLE);

                    if (authorBookListBody != null) {
                        authorBookListBody.removeAllViews();

                        // Appends rather than replaces, relying on onOtherBooksLoading having
                        // cleared the list. Null entries stay in coverLayouts, and
                        // refreshAuthorBookCovers skips them too.
                        coverLayouts.addAll(result.layouts);
                        for (LinearLayout layout : coverLayouts) {
                            if (layout == null) {
                                continue;
                            }

                            authorBookListBody.addView(layout);
                        }
                    }
                }

                if (result.bookInfos != null && storeTasks != null) {
                    // 표지 이미지 적용
                    storeTasks.registerItems(result.bookInfos);
                }
            }

            @Override
            public void onBookListLoading() {
                showWait(true);
            }

            @Override
            public void onTaskStarted() {
                showWait(true);
            }

            @Override
            public void onBookListLoaded(ArrayList<BookDownInfo> infos) {
                showWait(false);

                if (infos == null) {
                    Toast.makeText(appClubStoreDetail2.this, "네트워크 통신이 불안정 합니다.\n잠시 후 다시 시도해 주세요.(3016)", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (infos.size() < 1) {
                    Toast.makeText(appClubStoreDetail2.this, "구매내역을 수신받지 못했습니다.\n잠시후 다시 시도하세요", Toast.LENGTH_SHORT).show();
                    return;
                }

                // 성공한 BookDownInfo 리스트 동기화
                BookstandManager.saveDownloadedBooks(appClubStoreDetail2.this, infos, detailHeader);

                // 다운로드 화면으로 이동
                openDownloads(infos);
            }

            @Override
            public void onPurchaseStarted(boolean isAuthor) {
                if (isAuthor) {
                    if (authorFavoriteButton != null)
                        authorFavoriteButton.setVisibility(View.GONE);
                    if (authorProgress != null)
                        authorProgress.setVisibility(View.VISIBLE);
                } else {
                    if (coverProgress != null) {
                        coverProgress.setClickable(false);
                        coverProgress.setVisibility(View.VISIBLE);
                    }
                    if (bookCover != null)
                        bookCover.setClickable(false);
                    if (favoriteButton != null)
                        favoriteButton.setClickable(false);
                }
            }

            @Override
            public void onPurchaseDone(boolean isAuthor, Flags flags) {
                if (isAuthor) {
                    if (authorFavoriteButton != null)
                        authorFavoriteButton.setVisibility(View.VISIBLE);

                    if (authorProgress != null)
                        authorProgress.setVisibility(View.GONE);
                } else {
                    if (coverProgress != null) {
                        coverProgress.setClickable(true);
                        coverProgress.setVisibility(View.GONE);
                    }

                    if (bookCover != null)
                        bookCover.setClickable(true);

                    if (favoriteButton != null)
                        favoriteButton.setClickable(true);
                }

                if (flags == null) {
                    Toast.makeText(appClubStoreDetail2.this, String.format("네트워크 오류!(1)\n(%s 즐겨찾기 변경 실패)", (isAuthor ? "저자" : "작품")), Toast.LENGTH_SHORT).show();
                    return;
                }

                // 즐겨찾기 변경
                if (flags.enabled) {
                    if (detailHeader != null) {
                        if (isAuthor)
                            detailHeader.introAuth = flags.visible;
                        else
                            detailHeader.introProduct = flags.visible;
                    }

                    setFavoriteSelected(isAuthor, flags.visible);
                } else // 즐겨찾기 오류
                {
                    Toast.makeText(appClubStoreDetail2.this, String.format("네트워크 오류!\n(%s 즐겨찾기 변경 실패)", (isAuthor ? "저자" : "작품")), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onReviewLoading() {
                if (adapter != null) {
                    adapter.removeItemsOfType(5);
                    adapter.removeItemsOfType(6);
                    adapter.addItem(3);
                }
            }

            @Override
            public void onReviewsLoaded(ArrayList<Config> items, int pageIndex) {
                showWait(false);
                loadingBooks = false;
                if (adapter != null) {
                    adapter.removeItemsOfType(3);
                }

                if (items == null) {
                    Toast.makeText(appClubStoreDetail2.this, "네트워크 오류! (책 리스트 불러오기 실패)", Toast.LENGTH_SHORT).show();

                    adapter.addItem(5);
                    return;
                }

                nextPage = pageIndex + 1;// page 1 -> 2 -> 3.. 구조
                // 한 번에 30개 요청, 그보다 적으면 마지막 페이지
                boolean lastPage = items.size() < 30;

                if (adapter != null)
                    adapter.setItems(items, lastPage);
            }

            @Override
            public void onVersionChecked(StoreDetailHeader detailHeader, boolean adultCertified) {
                showWait(false);

                // 정보 수신 오류
                if (detailHeader == null || detailHeader.productId == null || detailHeader.productId.length() < 1) {
                    if (noDataLayout != null) {
                        noDataLayout.setVisibility(View.VISIBLE);
                    }

                    return;
                }

                // 성인인증된 경우
                if (adultCertified) {
                    BookstandManager.setAdultCertified(appClubStoreDetail2.this, true);
                }

                if (detailHeader.adult && !adultCertified) {
                    close(false);
                    return;
                }

                // 이미지 및 텍스트 정보 업데이트
                appClubStoreDetail2.this.detailHeader = detailHeader;
                updateDetail(detailHeader);

                int currentEmoney = detailHeader.mMoney; // 수신 잔고 정보
                if (currentEmoney >= 0) {
                    BookstandManager.setEmoney(appClubStoreDetail2.this, currentEmoney);
                }

                if (detailHeader.mSword >= 0) {
                    BookstandManager.setDevicePref(appClubStoreDetail2.this, BookstandManager.getUserId(appClubStoreDetail2.this), detailHeader.mSword);
                }

                nextPage = 1;

                selectTab(authorInfoLayout.getVisibility() == View.GONE ? R.id.btnTabBookInfo : R.id.btnTabAuthorInfo);

                // nextPage is 1 here and the direction is unchanged, so loadVolumes clears the
                // adapter and requests page 1. If a page is still loading, it skips the request.
                loadVolumes(detailHeader.productId, sortAscending);

                // The author strip is built only once per screen. Later resumes keep the existing
                // covers instead of asking again.
                if (coverLayouts == null || coverLayouts.size() < 1) {
                    // 저자의 다른책 목록 구축...
                    loadAuthorBooks(detailHeader.authorId, 1, detailHeader.productId, detailHeader.seriesId);
                }

                // 저장된 표지가 없으면 받아옴
                if (!loadCoverImage()) {
                    CoverManager.initDirectories(appClubStoreDetail2.this);
                    String path = CoverManager.getCoverPath(bookGuid);
                    if (storeTasks != null) {
                        // Queues a download of the header's cover URL to the local cover path.
                        // onRegisterResult with isMainCover then reloads it into the cover view.
                        storeTasks.addItem(bookGuid, detailHeader.coverUrl, path);
                    }
                }
            }
        };

        storeTasks = new StoreTasks(storeCallback);
    }

    // 저장된 표지 이미지만 채워 줌
    private boolean loadCoverImage() {
        if (bookGuid.isEmpty()) {
            return false;
        }

        // 경로 생성
        CoverManager.initDirectories(this);
        String path = CoverManager.getCoverPath(bookGuid);
        if (!AppUtils.fileExists(path)) {
            return false;
        }

        try {
            // 이미 수신한 파일이 존재 -> 업데이트만 함.
            Bitmap image = BitmapFactory.decodeFile(path);
            if (bookCover != null)
                bookCover.setImageBitmap(image);

            return true;
        } catch (Exception ignored) {
        }

        return false;
    }

    // 저자의 다른 책 표지 갱신 (authorBookGuid가 있으면 해당 책만)
    private void refreshAuthorBookCovers(String authorBookGuid) {
        if (coverLayouts == null) {
            return;
        }

        if (coverLayouts.size() < 1) {
            return;
        }

        // 성인 인증 여부
        boolean adultCertified = BookstandManager.isAdultCertified(this);

        for (LinearLayout layout : coverLayouts) {
            if (layout == null) {
                continue;
            }

            Object tagObject = layout.getTag();
            if (tagObject == null) {
                continue;
            }

            AuthorBook book = (AuthorBook) tagObject;

            // 특정 책만 갱신하는 경우
            if (authorBookGuid != null && authorBookGuid.length() > 0) {
                if (book.productId == null || book.productId.length() < 1) {
                    continue;
                }

                if (!authorBookGuid.equalsIgnoreCase(book.productId)) {
                    continue;
                }
            }

            ImageView productCover = (ImageView) layout.findViewById(R.id.img_ItemCoverImg);
            if (productCover == null) {
                continue;
            }

            String path = CoverManager.getCoverPath(book.productId);

            // 성인물
            if (book.adult) {
                if (!adultCertified) {
                    productCover.setImageResource(R.drawable.adult_cover);
                    productCover.setAlpha(0.3f);
                    continue;
                }

                if (!AppUtils.fileExists(path)) {
                    productCover.setImageResource(R.drawable.bookcover); // 기본 이미지
                } else {
                    productCover.setImageBitmap(BitmapFactory.decodeFile(path));
                }
            } else {
                if (!AppUtils.fileExists(path)) {
                    productCover.setImageResource(R.drawable.bookcover); // 기본 이미지
                } else {
                    productCover.setImageBitmap(BitmapFactory.decodeFile(path));
                }
            }

            productCover.setAlpha(1.0f);
        }
    }

    // 로그아웃 후 잔고 정보 다시 받기
    private void refreshLogin() {
        RentalClient loginManager = new RentalClient(this);
        loginManager.setListener(new RentalClient.Listener() {
            @Override
            public void onResult(int code, String[] values, BookEntry authData) {
            }

            @Override
            public void onFailure(int code) {
            }

            @Override
            public void onStatus(int code, int appMoney, int giftCount) {
                if (appMoney >= 0) {
                    BookstandManager.setEmoney(appClubStoreDetail2.this, appMoney);
                }

                if (giftCount >= 0) {
                    String userId = BookstandManager.getUserId(appClubStoreDetail2.this);
                    BookstandManager.setDevicePref(appClubStoreDetail2.this, userId, giftCount);
                }
            }

            @Override
            public void onRegistered(String userId, String guid) {
                if (guid != null) {
                    BookstandManager.saveBookGuid(appClubStoreDetail2.this, userId, guid);
                }
            }

            @Override
            public void onSubscribed(boolean success, String message) {
            }
        });
        loginManager.validateId(this);
    }

    // 구매한 책 다운로드 화면으로 이동
    private void openDownloads(ArrayList<BookDownInfo> infos) {
        if (infos == null || infos.size() < 1) {
            return;
        }

        ArrayList<DownloadItem> downloadItems = new ArrayList<DownloadItem>();
        for (BookDownInfo info : infos) {
            if (info == null) {
                continue;
            }

            if (info.bookNum != null && info.bookNum.length() >= 1) {
                downloadItems.add(new DownloadItem(info.bookNum, info.productId, info.bookUrl));
            }
        }

        Intent intent = new Intent(this, appClubStand.class);
        intent.putExtra("new_series_download_list", downloadItems);
        startActivityForResult(intent, 101);
    }

    /**
     * Only changes the selected state. Clickability and the header's stored favorite flags are
     * managed by the callers.
     */
    private void setFavoriteSelected(boolean isAuthor, boolean selected) {
        if (isAuthor) {
            if (authorFavoriteButton == null) {
                return;
            }

            authorFavoriteButton.setSelected(selected);
            return;
        }

        if (favoriteButton == null) {
            return;
        }

        favoriteButton.setSelected(selected);
    }

    /**
     * The chosen tab gets the enabled color at 15sp and the other the disabled color at 13sp. The
     * book tab shows the volume list for a series, or the single-book scroll when volumeCount is 1
     * or less. The author tab hides both. Any other id only resets both buttons to the inactive
     * style.
     */
    private void selectTab(int tabId) {
        int bookInfoTextColor = getResources().getColor(R.color.book_serial_detail_list_title_disable);
        int authorInfoTextColor = getResources().getColor(R.color.book_serial_detail_list_title_disable);
        int bookInfoTextSize = 13;
        int authorInfoTextSize = 13;

        if (tabId == R.id.btnTabBookInfo) {
            bookInfoTextColor = getResources().getColor(R.color.book_serial_detail_list_title_enable);
            bookInfoTextSize = 15;
            if (authorInfoLayout != null) {
                authorInfoLayout.setVisibility(View.GONE);
            }
            // 단권이면 책 소개만, 시리즈면 회차 목록
            if (volumeCount <= 1) {
                if (listView != null) {
                    listView.setVisibility(View.GONE);
                }

                if (bookInfoScroll != null) {
                    bookInfoScroll.setVisibility(View.VISIBLE);
                }
            } else {
                if (listView != null) {
                    listView.setVisibility(View.VISIBLE);
                }

                if (bookInfoScroll != null) {
                    bookInfoScroll.setVisibility(View.GONE);
                }
            }
        } else if (tabId == R.id.btnTabAuthorInfo) {
            authorInfoTextColor = getResources().getColor(R.color.book_serial_detail_list_title_enable);
            authorInfoTextSize = 15;

            // 탭 저자정보 클릭시
            if (authorInfoLayout != null) {
                authorInfoLayout.setVisibility(View.VISIBLE);
            }

            if (listView != null) {
                listView.setVisibility(View.GONE);
            }

            if (bookInfoScroll != null) {
                bookInfoScroll.setVisibility(View.GONE);
            }
        }

        tabBookInfoButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, bookInfoTextSize);
        tabAuthorInfoButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, authorInfoTextSize);

        tabBookInfoButton.setTextColor(bookInfoTextColor);
        tabAuthorInfoButton.setTextColor(authorInfoTextColor);
    }

    /**
     * Both buttons clear purchasing, which confirmPurchase leaves set when it opens this dialog
     * for lack of funds. The buy button also opens the coin fill screen. The dialog is
     * non-cancelable so the guard is always released.
     */
    private void showLackOfMoneyDialog(String message) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(message).setCancelable(false)
                .setPositiveButton(getString(R.string.btn_cancel),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                purchasing = false;
                            }

                        })
                .setNegativeButton(getString(R.string.btn_buy),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                buyCoin();
                                purchasing = false;
                            }
                        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    // 권별 구매 실행
    private void buyVolume(Config book) {
        if (book == null) {
            return;
        }

        if (book.token == null || book.token.length() < 1) {
            return;
        }

        if (book.debug) {
            if (storeTasks != null) {
                storeTasks.fetchSeriesInfo(this, book.token, false, true);
            }

            return;
        }

        // 감상보기
        if (book.secure) {
            if (storeTasks != null) {
                storeTasks.fetchBookInfo(this, book.token, 2);
            }

            return;
        }

        // 판매 중지
        if (!book.verbose) {
            Toast.makeText(this, "판매 중지된 책입니다.", Toast.LENGTH_SHORT).show();
            return;
        }

        confirmPurchase(false, book.token, book.name, book.port, book.timeout);
    }

    // 시리즈 전권 구매 (이미 소유하면 다운로드)
    private void buySeries() {
        StoreDetailHeader header = detailHeader;
        if (header == null) {
            return;
        }

        if (header.sPurchased) {
            if (storeTasks != null) {
                storeTasks.fetchBookDetail(this, bookGuid, false, true);
            }

            return;
        }

        confirmPurchase(true, bookGuid, header.title, header.sPrice, header.swordNeed);
    }

    /**
     * Back and home pass true, giving RESULT_OK. Early exits for a missing product id or missing
     * adult certification pass false, giving RESULT_CANCELED. The static id is cleared in both
     * cases.
     */
    void close(boolean success) {
        // guid 초기화
        currentBookGuid = null;

        final Intent data = new Intent();
        setResult(success ? RESULT_OK : RESULT_CANCELED, data);
        finish();
    }

    /**
     * Returns false for a null intent or a missing or empty product_id extra, which makes onCreate
     * close the screen.
     */
    boolean readIntent(Intent intent) {
        if (intent == null)
            return false;

        bookGuid = intent.getStringExtra(IntentExtras.productId);

        return ((bookGuid != null && bookGuid.length() >= 1));
    }

    public void buyCoin() {
        BookstandManager.startFillCoin(this, 821, true);
    }

    /**
     * Must run before any request, because loadVolumes sets the sort buttons' state without null
     * checks and the list paging listener calls loadVolumes. The list header holds the intro text,
     * the sort arrows and the more button. It is added to the list later in this method, which is
     * why the item click handler subtracts one header view.
     */
    void initViews() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle("");
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // 저자 북리스트 컨트롤
        authorBookListHeader = (LinearLayout) findViewById(R.id.layAuthorBookListHeader);
        authorBooksScroll = (HorizontalScrollView) findViewById(R.id.hScrollAuthorBooks);
        authorBookListBody = (LinearLayout) findViewById(R.id.layAuthorBookListBody);
        authorBookListProgress = (ProgressBar) findViewById(R.id.progressBarAuthorBookList);

        // 표지 영역...
        bookCover = (ImageView) findViewById(R.id.img_book_cover);
        bookCover.setOnClickListener(clickListener);
        coverProgress = (ProgressBar) findViewById(R.id.progressBar_Cover);
        coverTag = (TextView) findViewById(R.id.txtCoverTag); // 할인 태그

        categoryText = (TextView) findViewById(R.id.book_detail_category); // 장르
        titleText = (TextView) findViewById(R.id.book_title); // 제목
        authorText = (TextView) findViewById(R.id.book_author); // 작가
        publisherText = (TextView) findViewById(R.id.book_publisher); // 출판사
        adultMark = (ImageView) findViewById(R.id.book_adult_mark);
        totalNumsText = (TextView) findViewById(R.id.book_total_nums); // 완결인지...
        priceText = (TextView) findViewById(R.id.txtPrice); // 금액
        eventLayout = (LinearLayout) findViewById(R.id.layEvent);
        eventHeaderMsg = (TextView) findViewById(R.id.txtEventHeaderMsg);
        eventGift = (ImageView) findViewById(R.id.event_gift);

        seriesButton = (Button) findViewById(R.id.btnSeries);
        // The series button stays hidden and unclickable with tag 5350 until updateDetail gives it
        // a state and tag from the header.
        seriesButton.setVisibility(View.INVISIBLE);
        seriesButton.setClickable(false);
        seriesButton.setTag(5350); // click 처리 위함
        seriesButton.setOnClickListener(clickListener);

        previewButton = (Button) findViewById(R.id.btnPreviewFree);
        previewButton.setVisibility(View.INVISIBLE);
        previewButton.setClickable(false);
        previewButton.setOnClickListener(clickListener);

        // 탭 컨트롤 ID
        tabBookInfoButton = (Button) findViewById(R.id.btnTabBookInfo);
        tabBookInfoButton.setOnClickListener(clickListener);
        tabAuthorInfoButton = (Button) findViewById(R.id.btnTabAuthorInfo);
        tabAuthorInfoButton.setOnClickListener(clickListener);
        authorInfoLayout = (LinearLayout) findViewById(R.id.layAuthorInfo);

        // 즐겨찾기 정보
        favoriteButton = (ImageView) findViewById(R.id.img_favorite);
        // Both stars start unselected, and the author star starts unclickable. updateDetail
        // applies the real state and enables taps.
        setFavoriteSelected(false, false);
        if (favoriteButton != null) {
            favoriteButton.setClickable(true);
            favoriteButton.setOnClickListener(clickListener);
        }

        adapter = new StoreDetailAdapter(this);

        // 바로가기 메뉴 클릭시...
        View menuBottom = findViewById(R.id.menu_bottom);
        if (menuBottom != null) {
            menuBottom.findViewById(R.id.menu_store).setOnClickListener(menuClickListener);
            menuBottom.findViewById(R.id.menu_store).setSelected(true);
            menuBottom.findViewById(R.id.menu_myseries).setOnClickListener(menuClickListener);
            menuBottom.findViewById(R.id.menu_myseries).setSelected(false);
            menuBottom.findViewById(R.id.menu_mylibrary).setOnClickListener(menuClickListener);
            menuBottom.findViewById(R.id.menu_mylibrary).setSelected(false);
            menuBottom.findViewById(R.id.menu_read).setOnClickListener(menuClickListener);
            menuBottom.findViewById(R.id.menu_read).setSelected(false);
            menuBottom.findViewById(R.id.menu_setting).setOnClickListener(menuClickListener);
            menuBottom.findViewById(R.id.menu_setting).setSelected(false);
        }

        // ListView 헤더
        View appclubstoredetailheader = getLayoutInflater().inflate(R.layout.appclubstoredetailheader, listView, false);

        // 작품소개, 더보기
        detailInfoShort = (TextView) appclubstoredetailheader.findViewById(R.id.txt_book_detail_info_short);
        detailInfoFull = (TextView) appclubstoredetailheader.findViewById(R.id.txt_book_detail_info_full);

        // 회차 정렬 버튼
        sortUpButton = (ImageView) appclubstoredetailheader .findViewById(R.id.btn_sort_up);
        sortDownButton = (ImageView) appclubstoredetailheader .findViewById(R.id.btn_sort_down);
        if (sortUpButton != null)
            sortUpButton.setOnClickListener(clickListener);

        if (sortDownButton != null)
            sortDownButton.setOnClickListener(clickListener);

        // 저자 정보 컨트롤
        authorFavoriteButton = (ImageView) findViewById(R.id.imgBtn_AuthorFavorite);
        if (authorFavoriteButton != null) {
            authorFavoriteButton.setClickable(false);
            authorFavoriteButton.setOnClickListener(clickListener);
        }

        setFavoriteSelected(true, false);

        authorProgress = (ProgressBar) findViewById(R.id.progressBar_Author);
        if (authorProgress != null) {
            authorProgress.setVisibility(View.GONE);
        }

        authorInfoFull = (TextView) findViewById(R.id.txtAuthorInfo);
        authorInfoShort = (TextView) findViewById(R.id.txtAuthorInfo_short);
        authorInfoFull.setVisibility(View.GONE);
        authorInfoShort.setVisibility(View.VISIBLE);

        authorMoreButton = (Button) findViewById(R.id.btnMore_AuthorInfo);
        if (authorMoreButton != null) {
            // The button's selected state means the full author text is showing. Each tap flips
            // the two text views and the label, then flips the state.
            authorMoreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v == null) {
                        return;
                    }

                    // 접기
                    if (v.isSelected()) {
                        authorInfoFull.setVisibility(View.GONE);
                        authorInfoShort.setVisibility(View.VISIBLE);
                        authorMoreButton.setText(R.string.more);
                    } else {
                        authorInfoFull.setVisibility(View.VISIBLE);
                        authorInfoShort.setVisibility(View.GONE);
                        authorMoreButton.setText(R.string.fold);
                    }

                    v.setSelected(!v.isSelected());
                }
            });
        }

        // 작품소개, 더보기 클릭 처리...
        detailInfoMoreButton = (Button) appclubstoredetailheader .findViewById(R.id.btn_detail_info_more);
        if (detailInfoMoreButton != null) {
            // Unlike the author toggle, this reads the short view's visibility instead of a
            // selected flag, so it stays in step however the texts were set.
            detailInfoMoreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 접기
                    if (detailInfoShort.getVisibility() == View.VISIBLE) {
                        detailInfoShort.setVisibility(View.GONE);
                        detailInfoFull.setVisibility(View.VISIBLE);
                        detailInfoMoreButton.setText(R.string.fold);
                    } else {
                        detailInfoShort.setVisibility(View.VISIBLE);
                        detailInfoFull.setVisibility(View.GONE);
                        detailInfoMoreButton.setText(R.string.more);
                    }
                }
            });
        }

        // 리스트 항목관리
        listView = (ListView) findViewById(R.id.listView);
        if (listView != null) {
            listView.addHeaderView(appclubstoredetailheader);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(itemClickListener);
            // Loads the next page when the last visible row is within five of the end.
            // totalItemCount includes the header: with 1 header and 30 rows, 31 - 5 = 26, so
            // reaching position 26 asks for page 2. Lists of 5 items or fewer never page. Repeated
            // scroll events while loading are absorbed by loadingBooks inside loadVolumes.
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    if (totalItemCount <= 5) {
                        return;
                    }

                    // 끝에 가까워지면 다음 페이지 요청
                    if (totalItemCount - 5 <= listView.getLastVisiblePosition() && adapter != null && !adapter.isLastPage()) {
                        loadVolumes(bookGuid, sortAscending);
                    }
                }
            });
        }

        // 단권 전용 정보
        bookInfoScroll = (ScrollView) findViewById(R.id.scroll_book_info_only);
        bookInfoOnly = (TextView) findViewById(R.id.txt_book_info_only);

        Button btnBuyCoin = (Button) findViewById(R.id.btn_buy_coin);
        if (btnBuyCoin != null) {
            btnBuyCoin.setOnClickListener(clickListener);
        }

        // wait view 처리
        if (waitView == null) {
            // showWait also looks the view up lazily, so either path works.
            waitView = findViewById(R.id.waitView);
        }

        // assign context(application)
        app = (ApplicationClass) getApplicationContext();

        noDataLayout = (LinearLayout) findViewById(R.id.layNoData);
        if (noDataLayout != null) {
            noDataLayout.setVisibility(View.GONE);
        }

        Button btnReload = (Button) findViewById(R.id.btnReLoad);
        if (btnReload != null) {
            btnReload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Shown with the no-data layout. It repeats the header request with the same
                    // product id without recreating StoreTasks.
                    loadDetail(bookGuid);
                }
            });
        }

        // 책정보탭 선택
        selectTab(R.id.btnTabBookInfo);
    }

    // 저자의 다른 책 목록 요청
    void loadAuthorBooks(String author_rid, int retries, String product_pid, String product_url) {
        // Passes the strip container and otherBookClickListener so the loader can build cover
        // views wired to openOtherBook. onVersionChecked calls it with the author id, 1, the
        // product id and the series id.
        if (storeTasks != null) {
            storeTasks.loadOtherBooks(this, BookstandManager.getUserId(this), author_rid, retries, product_pid, product_url, authorBookListBody, otherBookClickListener);
        }
    }

    /**
     * Hides the no-data layout and the event area. It empties the author strip only when no covers
     * were built, so a reload keeps an existing strip. The reply arrives in onVersionChecked.
     */
    void loadDetail(String productId) {
        if (noDataLayout != null) {
            noDataLayout.setVisibility(View.GONE);
        }

        if (coverLayouts == null || coverLayouts.size() < 1) {
            if (authorBookListBody != null) {
                authorBookListBody.removeAllViews();
            }
        }

        if (eventLayout != null) {
            eventLayout.setVisibility(View.GONE);
        }

        // 작품 정보 요청
        if (storeTasks != null) {
            storeTasks.checkVersion(this, productId, BookstandManager.getUserId(this));
        }
    }

    /**
     * For example, with ascending order and nextPage 3, a call asking for descending flips
     * sortAscending, clears the adapter and asks for page 1. A later call still descending with
     * nextPage 2 appends page 2, unless the adapter already reports its last page. Each page asks
     * for 30 rows, matching the size onReviewsLoaded uses to detect the end. loadingBooks is only
     * set when a request is actually sent.
     */
    void loadVolumes(String productId, boolean ascending) {
        // cover, 회차목록 로딩 중 금지
        if (loadingBooks) {
            return;
        }

        int retries = nextPage;
        // 정렬 방향 바뀌면 1페이지부터
        if (sortAscending != ascending) {
            sortAscending = ascending;
            retries = 1;
        }

        sortUpButton.setSelected(ascending);
        sortDownButton.setSelected(!ascending);

        // Page 1 clears the adapter so the new order does not mix with old rows. Later pages
        // append, and stop once the adapter reports isLastPage().
        if (retries <= 1) {
            if (adapter != null) {
                adapter.setItems(null, false);
            }
        } else // 2,3.. -> +=
        {
            // 더 불러올 항목이 없음
            if (adapter != null && adapter.isLastPage()) {
                return;
            }
        }

        // 요청
        if (storeTasks != null) {
            loadingBooks = true;
            storeTasks.fetchReviews(this, productId, BookstandManager.getUserId(this), ascending, 30, retries);
        }
    }

    // 내 정보 팝업 (잔고, 로그인/로그아웃 등)
    public void showUserMenu(final Context context) {
        int appMoney = BookstandManager.getEmoney(context);
        final boolean loggedIn = BookstandManager.isLoggedIn(context);
        CharSequence[] items = getPopupItems(loggedIn);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View titleView = getLayoutInflater().inflate(R.layout.dialog_custom_title, null);
        ((TextView) titleView.findViewById(R.id.txt_id)).setText(BookstandManager.getDefaultLoginLabel(context));
        final TextView moneyText = (TextView) titleView.findViewById(R.id.txt_money);
        moneyText.setText(String.format(Locale.KOREA, "%s 앱머니   ", AppUtils.formatThousands(appMoney)));
        final TextView giftText = (TextView) titleView.findViewById(R.id.txt_gift);
        int giftCount = BookstandManager.getDevicePref(context, BookstandManager.getUserId(context));
        giftText.setText(String.format(Locale.KOREA, "%s %d",
                context.getResources().getString(R.string.defult_gift_mark), giftCount));
        ImageView giftImage = (ImageView) titleView.findViewById(R.id.img_gift);
        if (giftImage != null) {
            giftImage.setImageResource(ResourceIds.getFirstCrownId());
        }

        builder.setCustomTitle(titleView);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (loggedIn ? ResourceIds.cardIds[which] : ResourceIds.badgeIds[which]) {
                    case 521: {
                        Intent intent = new Intent(context, appClubMyInfo.class);
                        intent.putExtra("parent_tab", 822);
                        startActivityForResult(intent, 118);
                        break;
                    }

                    case 522:
                        BookstandManager.startLogin(appClubStoreDetail2.this, null, false, false);
                        break;

                    case 523:
                        BookstandManager.setEmoney(context, 0);
                        BookstandManager.logout(context);
                        BookstandManager.setAdultCertified(appClubStoreDetail2.this, false);
                        refreshLogin();
                        Toast.makeText(context, "로그아웃 되었습니다.", Toast.LENGTH_SHORT).show();
                        refreshAuthorBookCovers(null);
                        invalidateOptionsMenu();
                        reloadDetail();
                        break;

                    case 524:
                        BookstandManager.startFillCoin(appClubStoreDetail2.this, 821, true);
                        break;

                    case 525:
                        BookstandManager.startRegister(appClubStoreDetail2.this, null, false, false);
                        break;

                    default:
                        break;
                }

                dialog.dismiss();
            }
        });
        builder.show();

        final ProgressBar userInfoProgress = (ProgressBar) titleView.findViewById(R.id.progress_UserInfo);
        BookstandManager.checkServerStatus(this, new BookstandManager.StatusCallback() {
            @Override
            public void onStart() {
                userInfoProgress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onResult(Account account) {
                userInfoProgress.setVisibility(View.GONE);
                if (account != null && account.loggedIn) {
                    // On a logged-in account, the stored balance is overwritten with
                    // account.userId and the gift count with account.level, keyed by
                    // account.userName. The open dialog's texts are then updated in place.
                    BookstandManager.setEmoney(appClubStoreDetail2.this, account.userId);
                    BookstandManager.setDevicePref(appClubStoreDetail2.this, account.userName, account.level);
                    moneyText.setText(String.format(Locale.KOREA, "%s 앱머니   ", AppUtils.formatThousands(account.userId)));
                    giftText.setText(String.format(Locale.KOREA, "%s %d",
                            getResources().getString(R.string.defult_gift_mark), account.level));
                }
            }
        });
    }

    /**
     * volumeCount is set first because the series button text, the event header and the
     * single-book text all read it. The discount tag reads, for example, with sDiscount 20 and 5
     * volumes as series text plus "20%↓" at 10sp, and for one volume as "20%할인" at 12sp. A single
     * book shows "단권" followed by the first ten characters of regDate.
     */
    void updateDetail(StoreDetailHeader header) {
        if (header == null) {
            return;
        }

        volumeCount = header.volumes;

        // 이미지 업데이트
        loadCoverImage();

        if (coverTag != null) {
            // 할인 태그 처리...
            if (header.sDiscount > 0) {
                String tagMessage;
                int textSize;

                if (header.volumes > 1) {
                    tagMessage = String.format(Locale.KOREA, "%s %d%%↓", "시리즈", header.sDiscount);
                    textSize = 10;
                } else {
                    tagMessage = String.format(Locale.KOREA, "%d%%할인", header.sDiscount);
                    textSize = 12;
                }

                coverTag.setText(tagMessage);
                coverTag.setTextSize(textSize);
                coverTag.setVisibility(View.VISIBLE);
            } else {
                coverTag.setVisibility(View.GONE);
            }
        }

        // 장르 정보
        if (categoryText != null) {
            categoryText.setText(AppUtils.isNullOrEmpty(header.category) ? "" : header.category);
        }

        // 제목
        if (titleText != null) {
            titleText.setText(AppUtils.isNullOrEmpty(header.title) ? "" : header.title);
        }

        // 작가
        if (authorText != null) {
            authorText.setText(header.author);
        }

        // 출판사
        if (publisherText != null) {
            publisherText.setText(header.publisher);
        }

        if (adultMark != null) {
            adultMark.setVisibility(header.adult ? View.VISIBLE : View.GONE);
        }

        // 완결 정보
        if (totalNumsText != null) {
            // 총 권수, 완결 여부
            String totalText =
                    (header.volumes > 1) ?
                            String.format(Locale.KOREA, "총 %d권 %s", header.volumes, (header.concluded ? "완결" : "미완")) :
                            "단권";

            if (header.volumes <= 1) {
                String releaseDate = header.regDate;
                if (releaseDate != null && releaseDate.length() > 10) {
                    releaseDate = releaseDate.substring(0, 10);
                }

                totalText += "  " + (releaseDate);
            }

            totalNumsText.setText(totalText);
        }

        // 가격
        if (priceText != null) {
            // A price below 1 shows as free. Otherwise, for example, 12000 is shown through
            // AppUtils.formatThousands followed by the money label.
            String message = header.sPrice < 1 ? "무료" : (AppUtils.formatThousands(header.sPrice) + " 머니");

            priceText.setText(message);
        }

        // There are three states. A purchased series becomes a selected download button with tag
        // 3043. An activated one becomes a buy button with tag 3042. Anything else stays visible
        // at 30% alpha with tag 5350, which the click handler answers with a toast.
        if (seriesButton != null) {
            // 다운로드... 버튼
            if (header.sPurchased) {
                seriesButton.setTag(3043);
                seriesButton.setVisibility(View.VISIBLE);
                seriesButton.setClickable(true);
                seriesButton.setSelected(true);
                seriesButton.setAlpha(1.0f);
                seriesButton.setText("다운로드");
            } else if (header.sActivated) {
                seriesButton.setTag(3042);
                seriesButton.setVisibility(View.VISIBLE);
                seriesButton.setClickable(true);
                seriesButton.setSelected(false);
                seriesButton.setAlpha(1.0f);

                if (volumeCount > 1)
                    seriesButton.setText("시리즈 구매");
                else
                    seriesButton.setText("구매하기");
            } else {
                seriesButton.setTag(5350);
                seriesButton.setVisibility(View.VISIBLE);
                seriesButton.setClickable(true);
                seriesButton.setSelected(false);
                seriesButton.setAlpha(0.3f);

                if (volumeCount > 1)
                    seriesButton.setText("시리즈 구매");
                else
                    seriesButton.setText("구매하기");
            }
        }

        if (previewButton != null) {
            // 1권 무료대여 또는 미리보기
            if (header.freeBooknum != null && header.freeBooknum.length() > 0) {
                previewButton.setText("1권무료대여");
                previewButton.setTag(5352);
                previewButton.setVisibility(View.VISIBLE);
                previewButton.setClickable(true);
            } else {
                if (header.previewBooknum != null && header.previewBooknum.length() > 0) {
                    previewButton.setText("미리보기");
                    previewButton.setTag(5353);
                    previewButton.setVisibility(View.VISIBLE);
                    previewButton.setClickable(true);
                } else {
                    previewButton.setTag(5350);
                    previewButton.setVisibility(View.INVISIBLE);
                    previewButton.setClickable(false);
                }
            }
        }

        TextView eventMessageText = (TextView) findViewById(R.id.txtEventMsg);
        // With swordCnt below 1, the event area shows only the comment, and only when the event
        // flag is set and the comment is non-empty. Otherwise it shows the gift image and count: 1
        // gives just the gift message, and 3 gives "x 3" followed by the gift message.
        if (header.swordCnt < 1) { // 이벤트가 없는 경우...
            // 문구만 보여줌
            if (header.event && header.comment != null && !header.comment.isEmpty()) {
                if (eventLayout != null) {
                    eventLayout.setVisibility(View.VISIBLE);
                }

                eventHeaderMsg.setVisibility(View.GONE);
                eventGift.setVisibility(View.GONE);

                eventMessageText.setText(header.comment);
            } else {
                if (eventLayout != null) {
                    eventLayout.setVisibility(View.GONE);
                }
            }
        } else // 이벤트 정보가 있는 경우
        {
            if (eventLayout != null) {
                eventLayout.setVisibility(View.VISIBLE);
            }

            eventHeaderMsg.setVisibility(View.VISIBLE);
            eventGift.setVisibility(View.VISIBLE);

            if (eventHeaderMsg != null) {
                if (volumeCount <= 1) {
                    eventHeaderMsg.setText("");
                } else {
                    eventHeaderMsg.setText("시리즈 구매");
                }
            }

            if (eventGift != null) {
                if (header.swordCnt > 0) {
                    String message = "";
                    if (header.swordCnt < 2) {
                        message = String.format(Locale.KOREA, "%s", getString(R.string.gift_sub_msg));
                    } else {
                        message = String.format(Locale.KOREA, "x %d  %s", header.swordCnt, getString(R.string.gift_sub_msg));
                    }

                    if (eventMessageText != null) {
                        eventMessageText.setText(message);
                    }

                    eventGift.setImageResource(Catalog.getCrownDrawables()[0]);
                } else {
                    eventGift.setImageDrawable(null);
                }
            }
        }

        // 작품소개 텍스트 넣기
        if (detailInfoShort != null) {
            detailInfoShort.setText(header.bookIntro);
        }
        if (detailInfoFull != null) {
            detailInfoFull.setText(header.bookIntro);
        }

        // 저자정보
        if (authorInfoFull != null) {
            authorInfoFull.setText(header.authIntro);
        }

        if (authorInfoShort != null) {
            authorInfoShort.setText(header.authIntro);
        }

        // 즐겨찾기 초기화
        if (authorFavoriteButton != null) {
            // Favorite states come from the header, and both stars become clickable only now that
            // an id to send is known.
            setFavoriteSelected(true, header.introAuth);
            authorFavoriteButton.setClickable(true);
        }

        if (favoriteButton != null) {
            setFavoriteSelected(false, header.introProduct);
            favoriteButton.setClickable(true);
        }

        if (header.volumes <= 1 && bookInfoOnly != null) {
            bookInfoOnly.setText(header.bookIntro);
        }
    }

    /**
     * Shows or hides the full-screen wait view. Every StoreTasks reply hides it, and the
     * task-start and book-list-loading callbacks show it.
     */
    void showWait(boolean show) {
        if (waitView == null) {
            waitView = findViewById(R.id.waitView);
        }

        if (waitView != null) {
            waitView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);

        switch (requestCode) {
            case 106:
                BookstandManager.handleBookReturn(this, resultCode, resultData);
                break;

            case 108:
                if (BookstandManager.handleAdultCertResult(resultCode, resultData, this))
                    refreshAuthorBookCovers(null);
                break;

            case 117:
                if (BookstandManager.handleLoginResult(resultCode, resultData, this))
                    refreshAuthorBookCovers(null);
                break;

            case 123:
                BookstandManager.handleWebReaderDownload(this, resultData);
                break;

            case 140:
                if (BookstandManager.handleSerialLoginResult(resultCode, resultData, this)) {
                    refreshAuthorBookCovers(null);
                }
                break;

            default:
                break;
        }

        if (BookstandManager.handleStoreResult(resultCode, resultData, this)
                || BookstandManager.handleSerialResult(resultCode, resultData, this)) {
            finish();
            return;
        }

        switch (resultCode) {
            case 99999:
                setResult(99999, new Intent());
                finish();
                return;

            case 999999:
                BookstandManager.startFillCoin(this, 821, true);
                return;

            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back counts as a normal exit and returns RESULT_OK through close.
        close(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.appclubstoredetail2);

        AppUtils.checkDebuggable(this);

        if (!readIntent(getIntent())) {
            close(false);
            return;
        }

        // 초기화
        initViews();

        // 기본 내용 채우기
        loadCoverImage();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Genre and search are hidden, leaving the home and user-info actions for
        // onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.activity_main, menu);
        menu.findItem(R.id.menu_genre).setVisible(false);
        menu.findItem(R.id.menu_search).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            close(true);
        } else if (itemId == R.id.menu_myinfo) {
            showUserMenu(this);
        } else if (itemId == R.id.menu_search) {
            Intent intent = new Intent(this, appClubSearch.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra("parent_tab", 821);
            startActivityForResult(intent, 103);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // 로그인 여부에 따라 아이콘 변경
        menu.findItem(R.id.menu_myinfo)
                .setIcon(BookstandManager.isLoggedIn(this) ? R.drawable.btn_login : R.drawable.btn_dialog);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // 성인물인데 인증이 없으면 닫음
        if (detailHeader != null && detailHeader.adult && !BookstandManager.isAdultCertified(this)) {
            AppUtils.logDebug("Test", "--Not Adult flag : Close Detail!");
            close(false);
            return;
        }

        currentBookGuid = bookGuid;

        // 작업 관리자 생성
        createStoreTasks();

        // 메뉴바 아이디 변경
        invalidateOptionsMenu();

        // 상세 정보 다시 요청
        reloadDetail();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Holds the intent extra key that readIntent uses to read the product id.
     */
    public static class IntentExtras {
        public static String productId = "product_id";
    }
}
