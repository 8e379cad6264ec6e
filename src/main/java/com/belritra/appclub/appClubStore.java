/*
 * Runs the main store screen: it builds a row of top tabs, hosts one StoreFragment list, and
 * passes every tab, category, author and BEST-period choice to that list through setCategory.
 * Bottom menu buttons open other screens with request codes, and onActivityResult matches those
 * codes and also acts on special result codes that redirect to detail, serial, bookstand or coin
 * screens. On create and start it fetches a server notice, checks storage permission, and
 * registers or re-verifies the device, with a shared loading dialog tracking those tasks. A deep
 * link in the launching intent is handled on resume and then cleared so it runs once.
 */
package com.belritra.appclub;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentTransaction;

import app.model.Account;
import app.store.AppUtils;
import app.store.BookEntry;
import app.store.BookRecord;
import app.store.BookFileCache;
import app.store.BookstandManager;
import app.store.CoverManager;
import app.store.HttpPoster;
import app.store.RentalClient;
import app.store.ResourceIds;
import app.store.StoreApi;

import com.bms.romanceg.R;
import com.belritra.appclub.stand.appClubStand;
import com.belritra.appclub.store.appClubStoreDetail2;

import androidx.core.content.ContextCompat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class appClubStore extends androidx.fragment.app.FragmentActivity implements StoreFragment.OnStoreListener {

	/**
	 * Scroll-to-top button; onScrolled shows or hides it, and a click resets the list selection to
	 * position 0.
	 */
	Button topButton;

	/**
	 * Shared progress dialog for device tasks; non-null exactly while markTaskStarted has shown it
	 * and onTaskFinished has not yet found every task finished.
	 */
	ProgressDialog loadingDialog;

	/**
	 * Set in onCreate from the application context; the login, helper and e-money calls below read
	 * it, so it is null until onCreate has run.
	 */
	private ApplicationClass application;
	
	/**
	 * Assigned only in NoticeTask.onPostExecute to the "NoInfo" preferences file; isInfoExpired
	 * and the notice dialog button read it, which works because both run only after that
	 * assignment.
	 */
	SharedPreferences infoPrefs;	// 공지사항 관련 데이타 저장

	/**
	 * Created by showListFragment in onCreate before selectTab(0); selectTab, selectBestPeriod and
	 * onResume call it without a null check, so it must exist by then.
	 */
	StoreFragment listFragment;

	/**
	 * Two-second window for the double back-press exit; replaced on every first press and cleared
	 * by its own task.
	 */
	private Timer exitTimer;
	boolean backPressedOnce;
	/**
	 * Registered in onCreate and unregistered in onDestroy; on network loss it opens the bookstand
	 * screen.
	 */
	appClubNetwork networkReceiver;
	String categoryName = "";			// 검색으로 선택된 저자 이름 저장
	/**
	 * Kept so a click in the author search list can close the category chooser behind it.
	 */
	AlertDialog categoryDialog;

	/**
	 * Filled on the NoticeTask background thread and read in its onPostExecute; infoId "0" means
	 * there is no notice to show.
	 */
	String infoContent;
	String infoId;
	/**
	 * At most one search dialog is open; showSearchDialog dismisses an older one before building a
	 * new one.
	 */
	private AlertDialog searchDialog = null;

	/**
	 * Two parallel lists: index 0 holds author ids, index 1 the matching names, so the same
	 * position in both describes one author.
	 */
	private ArrayList<ArrayList<String>> searchResults;
	/**
	 * Full author lists from the server; the search filter walks both by the same index, so they
	 * must stay the same length.
	 */
	ArrayList<String> authorIds;
	ArrayList<String> authorNames;
	String categoryCode = "";			// 검색으로 선택된 저자 ID 저장
	/**
	 * Also acts as a busy flag: while non-null, a second tap on the author item in the category
	 * dialog is ignored.
	 */
	ProgressDialog authorDialog;
	/**
	 * 0 means all categories, 1 up to productCodes.length - 1 a named category, and
	 * productCodes.length the author search chosen from searchResults.
	 */
	int categoryIndex = 0;

	/**
	 * Length of the raw search text, including spaces, used as a quick filter before matching.
	 */
	int searchLength = 0;

	private int tabIndex = 0;
	/**
	 * One tab per entry of ResourceIds.Tables.idOrder; tabButtons and every tab loop use this
	 * count.
	 */
	private final int tabCount = ResourceIds.Tables.idOrder.length;

	Button[] tabButtons = new Button[tabCount];
	TextView bestTitleText = null;

	RelativeLayout defaultBestLayout = null;
	Button defaultBestButton = null;
	Button bestDayButton = null;
	Button bestWeekButton = null;   //best tab function button
	Button bestMonthButton = null;
	/**
	 * Remembered BEST period, 1 day, 2 week, 3 month; selectTab reapplies it each time the BEST
	 * tab is chosen again.
	 */
	private int bestPeriod = 2;

	private ImageButton settingButton = null;
	Button bestBackButton = null; //best tab 닫기
	BookRecord pendingResult;	// 읽기 메뉴 진입 시 저장해 두는 책 정보
	
	// 메뉴 버튼 클릭 이벤트 핸들러
	View.OnClickListener menuClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			Intent newIntent;

			// Request codes used here (123, 106, 105) are matched again in onActivityResult when
			// the started screen returns.
			switch (v.getId()) {

				case R.id.menu_read:
					newIntent = application.getHelper().getOpenIntent(appClubStore.this);
					if (newIntent != null) {
						// The helper's answer picks the request code: 123 sends the result to
						// web-reader download handling, 106 to book-return handling, which needs
						// the book saved on the next line.
						if (application.getHelper().canOpenBook(appClubStore.this)) {
							startActivityForResult(newIntent, 123);
						} else {
							pendingResult = application.getHelper().getLastBook(); // 선택된 책 정보를 Activity 변수에 저장해 놓고
							startActivityForResult(newIntent, 106);
						}
					}
					break;

				case R.id.menu_mylibrary:
					openStand();
					break;

				case R.id.menu_setting:
					newIntent = new Intent(appClubStore.this,
							appclubMore.class);

					/** 화면 전환 애니메이션을 없애는 플래그 **/
					newIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivityForResult(newIntent, 105);
					break;

				case R.id.menu_store:
					if (listFragment != null) {
						// Reselecting the current tab reapplies its highlight and reloads the list
						// with the current category.
						selectTab(tabIndex);
					}
					break;

				case R.id.menu_serial:
					BookstandManager.startSerial(appClubStore.this, null, false);
					break;

				case R.id.btnTop:
					if (listFragment != null) {
						listFragment.setSelection(0);
					} else {
						Log.d("com.example.bookstore", "click top button: Error. Fragment is lost.");
					}
					break;

				case R.id.btnBestDay:
					selectBestPeriod(1);
					break;

				case R.id.btnBestWeek:

					selectBestPeriod(2);
					break;

				case R.id.btnBestMonth:

					selectBestPeriod(3);
					break;

				case R.id.btnBestDefault:
					// The default BEST button toggles: if the period buttons are out it folds them
					// with value 0, which selects nothing and skips reloading.
					if (isBestButtonVisible()) {
						//기간 버튼이 펼쳐져 있으면 선택 없이 접는다.
						selectBestPeriod(0);
					} else {
						showBestButtons();
					}
					break;

				case R.id.btnBestBackButton:
					//BEST 기간 버튼 닫기
					bestBackButton.setVisibility(View.GONE);
					selectBestPeriod(0);
					break;

				default:
					break;
			}
		}

	};

	// 상단 탭(신작, 무료 등)을 선택하는 이벤트 핸들러
	View.OnClickListener tabClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if (v == null) {
				return;
			}

			HorizontalScrollView hscrvFirview = (HorizontalScrollView) findViewById(R.id.top_scrollview);
			LinearLayout llayFirview = (LinearLayout) findViewById(R.id.top_lanearlayout);
			ImageButton leftButton = (ImageButton) findViewById(R.id.btn_arrow_left);
			ImageButton rightButton = (ImageButton) findViewById(R.id.btn_arrow_right);
			int nId = v.getId();
			// Left arrow jumps the tab strip to its start, so only the right arrow can be useful
			// afterwards.
			if (nId == R.id.btn_arrow_left) {
				if (hscrvFirview != null) {
					hscrvFirview.setScrollX(0);

					if (leftButton != null)
						leftButton.setVisibility(View.GONE);

					if (rightButton != null)
						rightButton.setVisibility(View.VISIBLE);
				}
				return;
			} else if (v.getId() == R.id.btn_arrow_right) {
				if (hscrvFirview != null && llayFirview != null) {

					// Right arrow scrolls to the largest offset, content width minus viewport
					// width; for example 900 - 600 scrolls to 300, showing the last tab.
					hscrvFirview.setScrollX((llayFirview.getWidth() - hscrvFirview.getWidth()));

					if (leftButton != null)
						leftButton.setVisibility(View.VISIBLE);

					if (rightButton != null)
						rightButton.setVisibility(View.GONE);
				}
				return;
			}

			// Only tab buttons reach here, since the two arrow ids return early; each tab button
			// is compared by identity.
			for (int i = 0; i < tabCount; i++) {	// 탭 개수만큼 순환시켜서 눌린 버튼이 있는지 확인
				if (v == tabButtons[i]) {	// 눌린 버튼이 있다면?
					selectTab(i);	// 그 탭 선택
				}
			}
		}

	};

	/**
	 * 책 열기 전에 성인인증 여부를 서버에 확인하는 AsyncTask
	 */
	private class LinkCheckTask extends AsyncTask<Void, Void, Boolean> {

		private final String userId;
		private final String appVersion;
		private final String target;

		/**
		 * User id and version are read on the UI thread at construction, so the background step
		 * only makes the server call.
		 */
		LinkCheckTask(Context context, String url) {
			target = url;

			userId = BookstandManager.getUserId(context);
			appVersion = ApplicationClass.getVersionName();
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			// Runs off the UI thread; the boolean answer decides both the stored certification and
			// where the link goes next.
			return StoreApi.checkAdult(userId, appVersion);
		}

		@Override
		protected void onPostExecute(Boolean isAdult) {

			super.onPostExecute(isAdult);

			// A false answer never clears a certification that was stored earlier.
			if (isAdult) {
				BookstandManager.setAdultCertified(appClubStore.this,
						true);
			} // 서버가 성인으로 응답했을 때만 인증을 업데이트한다.

			// With no product link only the certification update happens; otherwise a certified
			// user opens the detail, a logged-in user goes to certification and others go to
			// login, each carrying the link along.
			if (target != null && target.length() >= 1 /*링크가 존재하고*/) {
				if (isAdult) { // 성인인증 상태라면 그대로 오픈 진행
					BookstandManager.openStoreDetail(appClubStore.this,
							target);
				} else { // 성인인증이 안되었다면 로그인 여부에 따라 단계 진행
					if (BookstandManager.isLoggedIn(appClubStore.this)) {
						BookstandManager.startAdultCertification(appClubStore.this, target, false);
					} else {
						BookstandManager.startLogin(appClubStore.this, target, false, true);
					}
				}
			}
		}
	};


	// BEST 버튼들 숨김
	private void hideBestButtons() {

		// Best views are looked up lazily, so this must run before any of those fields is touched.
		initBestViews();

		bestBackButton.setVisibility(View.GONE);
		defaultBestLayout.setVisibility(View.GONE);
		bestDayButton.setVisibility(View.GONE);

		bestWeekButton.setVisibility(View.GONE);
		bestMonthButton.setVisibility(View.GONE);

		// Zero-length animations snap every button back to translation 0, undoing the offsets set
		// by showBestButtons.
		defaultBestButton.animate().translationY(0).setDuration(0)
				.setInterpolator(new AccelerateDecelerateInterpolator());
		bestDayButton.animate().translationY(0).setDuration(0)
				.setInterpolator(new AccelerateDecelerateInterpolator());

		bestWeekButton.animate().translationY(0).setDuration(0)
				.setInterpolator(new AccelerateDecelerateInterpolator());

		bestMonthButton.animate().translationY(0).setDuration(0)
				.setInterpolator(new AccelerateDecelerateInterpolator());

	}

	// 저자 목록 로딩 다이얼로그 닫기
	private void dismissLoading() {

		if (authorDialog != null && authorDialog.isShowing()) { // Dialog 표시 중이면
			authorDialog.dismiss(); // Dialog 감춤
		}
		// Clearing the field ends the busy state, so the author item in the category dialog can
		// start a new load.
		authorDialog = null;
	}

	private class AuthorListTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {

			// Both lists are cleared on the worker thread; the caller has just created fresh lists
			// for this run.
			searchResults.clear();

			try {
				byte[] response = HttpPoster.sendEncrypted(
						"http://rental.bookclub.example/appcoin_v2/authorlist.asp",
						"model=android&app=romanceg".getBytes(), null);
				// An empty response skips parsing but still succeeds, so the search dialog opens
				// with an empty list.
				if (response.length > 0) {

					String responseSource = new String(response, "euc-kr");

					if (responseSource.compareToIgnoreCase("OFFLINE") == 0) {
						return "인터넷 연결에 문제가 발생했습니다.\n"
								+ "인터넷 연결을 확인해 주세요.";
					}

					// Records are split on '>', stripped of '<', HTML-unescaped, then split into
					// key=value pairs on "@@"; for example "<author_id=12@@author_name=abc>" adds
					// id "12" and name "abc".
					String[] dataSet = responseSource.split(">");

					for (String dataString : dataSet) {

						String cliped = dataString.replace("<", "");
						String customString = Html.fromHtml(cliped).toString();
						String[] customDataSet = customString.split("@@");

						for (String item : customDataSet) {
							String[] customDataSet2 = item.split("=");

							// A value containing '=' splits into more than two parts and is
							// dropped, which can leave the id and name lists different lengths.
							if (customDataSet2.length == 2) {
								if (customDataSet2[0]
										.equalsIgnoreCase("author_id")) {
									authorIds.add(customDataSet2[1]);

								} else if (customDataSet2[0]
										.equalsIgnoreCase("author_name")) {
									authorNames.add(customDataSet2[1]);
								}
							}
						}
					}

				}

				// Ids go at index 0 and names at index 1, the order showSearchDialog and its click
				// handler read.
				searchResults.add(authorIds);
				searchResults.add(authorNames);

				return null;

			} catch (Exception e) {
				return "서버가 응답하지 않습니다.\n"
						+ "잠시 후 다시 시도해 주세요.";
			}
		}

		@Override
		protected void onPostExecute(String errorMsg) {
			super.onPreExecute();

			dismissLoading();

			// The loading dialog is closed first in both cases, so a failed load does not leave
			// the screen blocked.
			if (errorMsg == null) {
				showSearchDialog();
			} else {
				Toast.makeText(appClubStore.this, errorMsg,
						Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			showLoadingDialog();
		}
	}

	// 리스트 프래그먼트 생성 및 배치
	private void showListFragment() {

		// The fragment starts with the current category index and 0; the tab and category are
		// pushed later through setCategory.
		listFragment = StoreFragment.newInstance(categoryIndex, 0);

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

		// Replacing by container means a second call swaps in a new fragment, and the field then
		// points to the new one.
		transaction.replace(R.id.arFragment, listFragment, "first");

		transaction.commit();
	}

	// BEST 기간 버튼이 펼쳐져 있는지 여부
	private boolean isBestButtonVisible() {

		// The day button stands in for all period buttons, because show, hide and dim always set
		// all three together.
		if (bestDayButton != null) {
			if (bestDayButton.getVisibility() == View.GONE) {
				return false;
			} else
				return true;
		}
		return false;
	}

	@Override
	public void onScrolled(int i) {
		// A position at or below 0 means the list is at the top, so the top button is hidden; any
		// later position shows it.
		if (i <= 0) {
			if (topButton.isShown()) {
				topButton.setVisibility(View.GONE);
			} else {

			}
		} else {
			if (topButton.isShown()) {

			} else {
				topButton.setVisibility(View.VISIBLE);
			}
		}

	}

	/**
	 * 0 returns the all-categories string, 1 to 12 map to label keys translated by
	 * BookstandManager, and any other value returns the author-search string.
	 */
	public String getCategoryLabel(int nCategoryType) {

		String label = null;

		switch (nCategoryType) {

			case 0:
				return getString(R.string.cate_all);

			case 1:
				label = ResourceIds.Labels.labelA;
				break;

			case 2:
				label = ResourceIds.Labels.labelB;
				break;

			case 3:
				label = ResourceIds.Labels.labelC;
				break;

			case 4:
				label = ResourceIds.Labels.labelD;
				break;

			case 5:
				label = ResourceIds.Labels.labelE;
				break;

			case 6:
				label = ResourceIds.Labels.labelF;
				break;

			case 7:
				label = ResourceIds.Labels.labelG;
				break;

			case 8:
				label = ResourceIds.Labels.labelH;
				break;

			case 9:
				label = ResourceIds.Labels.labelI;
				break;

			case 10:
				label = ResourceIds.Labels.labelJ;
				break;

			case 11:
				label = ResourceIds.Labels.labelK;
				break;

			case 12:
				label = ResourceIds.Labels.labelL;
				break;

			default:
				return getString(R.string.cate_author);
		}

		// Only reached for cases 1 to 12, when the label constant itself is null.
		if (label == null) {
			return null;
		}

		return BookstandManager.getCategoryName(this, label);
	}

	// 상단 탭을 선택하면 - 리스트 프래그먼트에 인자 전달과 동시에 로딩작업 시작
	// BEST 탭이면 기간 정렬 적용
	private void selectTab(int tabIndex) {
		String categoryTitle;

		// Out-of-range indexes fall back to the first tab, so idOrder and tabButtons are never
		// indexed past tabCount.
		if (tabIndex < 0 || tabIndex >= tabCount) {
			tabIndex = 0;
		}

		this.tabIndex = tabIndex;

		// Every tab gets the fake-bold flag; only the selected state and text colour mark the
		// chosen tab.
		for (int i = 0; i < tabCount; i++) {

			if (i == tabIndex) {
				tabButtons[i].setSelected(true);
				tabButtons[i].setTextColor(Color.parseColor("#FFFFFF"));
				tabButtons[i].setPaintFlags(tabButtons[i].getPaintFlags()
						| Paint.FAKE_BOLD_TEXT_FLAG);
			} else {
				tabButtons[i].setSelected(false);
				tabButtons[i].setTextColor(Color.parseColor("#8A8989"));
				tabButtons[i].setPaintFlags(tabButtons[i].getPaintFlags()
						| Paint.FAKE_BOLD_TEXT_FLAG);
			}
		}

		HorizontalScrollView scrollView = (HorizontalScrollView) findViewById(R.id.top_scrollview);

		if (scrollView != null) {
			int savedPosition = scrollView.getScrollX();
			// Tab 0 scrolls the strip fully left; other tabs are scrolled so the previous tab and
			// the next one stay in view.
			if (tabIndex == 0) {
				scrollView.setScrollX(0);
			} else {
				// If the previous tab's left edge is at or right of the current scroll, scroll
				// forward to the right edge of tabs 0 up to tabIndex + 1; for example widths of
				// 100, a 250 viewport, tabIndex 3 and scroll 0 give 500 - 250 = 250.
				int pos = tabButtons[tabIndex - 1].getLeft();
				if (pos >= savedPosition) {
					int tabWidth = 0;
					for (int i = 0; i <= tabIndex; i++) {
						tabWidth += tabButtons[i].getWidth();
					}

					if (tabIndex + 1 <= tabButtons.length - 1) {
						tabWidth += tabButtons[tabIndex + 1].getWidth();
					}
					pos = tabWidth - scrollView.getWidth();

					if (pos > savedPosition) {
						scrollView.setScrollX(pos);
					}

				} else {
					// The previous tab lies left of the view, so the strip moves back to show it.
					scrollView.setScrollX(pos);
				}
			}
		}

		// Arrows are recomputed after the scroll change so they match the new position.
		updateTabArrows();

		// Title is the category string, followed for non-zero indexes by "＞" and either the author
		// name or the category label.
		if (categoryIndex == 0) {
			categoryTitle = getString(R.string.cate);
		} else {

			categoryTitle = getString(R.string.cate) + "＞";

			if (categoryIndex == ResourceIds.Tables.productCodes.length) {
				categoryTitle += categoryName;
			} else {
				categoryTitle += getCategoryLabel(categoryIndex);
			}
		}

		// Id 102 is the BEST tab, labelled tab_best in onCreate; selectBestPeriod sets the sort
		// order and calls setCategory itself.
		if (ResourceIds.Tables.idOrder[tabIndex] == 102) { // best 탭을 선택하면
			dimBestButtons();
			selectBestPeriod(bestPeriod);

		} else {
			hideBestButtons();

			// Only the author category passes a code; named categories are identified by their
			// index alone.
			if (categoryIndex == ResourceIds.Tables.productCodes.length) {
				listFragment.setCategory(categoryTitle, categoryCode,
						categoryIndex, tabIndex);
			} else {
				listFragment.setCategory(categoryTitle, "",
						categoryIndex, tabIndex);
			}

		}

	}

	private class NoticeTask extends AsyncTask<Void, Void, String> {

		private final String userId;
		private final String appVersion;
		/**
		 * 0 means not yet certified, which is the only state that triggers a server check in
		 * doInBackground.
		 */
		private int loginState;	// 1=이미 성인인증됨, 2=서버 확인으로 성인인증됨

		NoticeTask(Context context) {
			userId = BookstandManager.getUserId(context);
			appVersion = ApplicationClass.getVersionName();

			loginState = BookstandManager.isAdultCertified(appClubStore.this) ? 1 : 0;
		}

		/**
		 * Returns true when no time is saved or it fails to parse, otherwise true only if the
		 * saved time is later than now minus seven days; saved 3 days ago gives true, 10 days ago
		 * false.
		 */
		private boolean isInfoExpired() {

			String strSavedDate = infoPrefs.getString("InfoIdTime", null);	// 저장된 시간 추출

			if (strSavedDate == null || strSavedDate.length() < 1) {
				return true;
			}

			// The pattern must match the one the notice dialog's button uses when it saves the
			// time.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
			Date saveDate;

			try {
				saveDate = dateFormat.parse(strSavedDate);
			} catch (ParseException e) {
				e.printStackTrace();
				return true;
			}

			Date currentDate = new Date(System.currentTimeMillis());

			Calendar cal = Calendar.getInstance();
			cal.setTime(currentDate);
			cal.add(Calendar.DAY_OF_MONTH, -7);

			return saveDate.after(cal.getTime());
		}

		@Override
		protected String doInBackground(Void... params) {

			// Reset before each fetch, so a failed or empty response leaves infoId "0" and no
			// notice is shown.
			infoContent = "";
			infoId = "0";

			// The server is asked only when the local flag was unset; a positive answer becomes
			// state 2 and is saved on the UI thread.
			if (loginState == 0) {	// checking required
				boolean isAdult = StoreApi.checkAdult(userId, appVersion);
				loginState = isAdult ? 2 : 0;
			}

			try {
				byte[] response = HttpPoster.sendEncrypted(
						"http://rental.bookclub.example/appcoin_v2/notice.asp",
						("app=romanceg&model=android&ver=" + appVersion)
								.getBytes(), null);
				if (response.length > 0) {
					String responseSource = new String(response, "euc-kr");

					if (responseSource.compareToIgnoreCase("OFFLINE") == 0) {
						return "인터넷 연결에 문제가 발생했습니다.\n"
								+ "인터넷 연결을 확인해 주세요.";
					} else if (responseSource.compareToIgnoreCase("NOINFO") == 0) {
						// NOINFO returns before parsing, so infoId stays "0" and onPostExecute
						// stops early.
						return null;
					}

					// Drops the first and last character of the response; a one-character response
					// throws here and is caught as a server error.
					responseSource = responseSource.substring(1);
					responseSource = responseSource.substring(0, responseSource.length() - 1);

					String[] customDataSet = responseSource.split("@@");

					for (String item : customDataSet) {
						String[] customDataSet2 = item.split("=");

						// Names are matched as substrings, so keys carrying extra characters
						// around info_id or info_content are still recognised.
						String dataName = customDataSet2[0];

						if(customDataSet2.length == 2) {
							if (dataName.matches(".*info_id.*")) {
								infoId = customDataSet2[1];
							} else if (dataName.matches(".*info_content.*")) {
								infoContent = customDataSet2[1];
							}
						} else {

							// Content containing '=' is rejoined: "info_content=<a href=x>" splits
							// into three parts and rebuilds as "<a href=x>".
							if (dataName.matches(".*info_content.*")) {
								StringBuilder stringBuilder = new StringBuilder();
								for (int i = 1; i < customDataSet2.length; ++i) {
									String append = (i == 1) ? customDataSet2[i] : "=" + customDataSet2[i];
									stringBuilder.append(append);
								}
								infoContent = stringBuilder.toString();
							}


						}

					}
				}

				return null;

			} catch (Exception e) {
				return "서버가 응답하지 않습니다.\n"
						+ "잠시 후 다시 시도해 주세요.";
			}
		}

		@Override
		protected void onPostExecute(String errorMsg) {
			super.onPreExecute();

			// Certification found by the background check is stored here on the UI thread, even
			// when the notice fetch failed.
			if (loginState == 2) { // adult
				BookstandManager.setAdultCertified(appClubStore.this, true);
			}

			if (errorMsg == null) {
				if (infoId.equalsIgnoreCase("0")) {	// NONE
					return;
				}

				// Preferences are loaded here, before isInfoExpired and the dialog button read
				// them.
				infoPrefs = getSharedPreferences("NoInfo", MODE_PRIVATE);
				// A new notice id clears any earlier choice to hide notices and its saved time.
				if (!infoId.equals(infoPrefs.getString("InfoId", "0"))) {	// 새로운 공지다?
					SharedPreferences.Editor editor = infoPrefs.edit();

					editor.putBoolean("NoInfo", false);
					editor.putString("InfoId", infoId);
					editor.putString("InfoIdTime", "");
					editor.apply();
				}

				if (infoPrefs.getBoolean("NoInfo", false)) {	// 이 공지를 다시 보지 않기?
					// isInfoExpired is true while the hide choice is less than seven days old, so
					// a false answer re-enables the notice; an empty saved time also counts as
					// true and keeps it hidden.
					if (!isInfoExpired()) {	// 저장 후 7일이 지났다면
						// 다시 보이도록 초기화
						SharedPreferences.Editor editor = infoPrefs.edit();

						editor.putBoolean("NoInfo", false);
						editor.putString("InfoIdTime", "");
						editor.apply();
					}
				}

				if (!infoPrefs.getBoolean("NoInfo", false)) {	// 이 공지를 다시 보지 않기를 선택하지 않았다면
					showNoticeDialog(appClubStore.this, "공지사항", infoContent);
				}
			} else {
				Toast.makeText(appClubStore.this, errorMsg,
						Toast.LENGTH_SHORT).show();
			}
		}

		}

	/**
	 * 대기 화면 표시 여부 변경
	 */

	@Override
	public void setLoading(boolean b) {
		// The wait layout is optional; without it the call does nothing.
		RelativeLayout layWait = (RelativeLayout) findViewById(R.id.layWait);
		if (layWait == null) {
			return;
		}

		layWait.setVisibility(b ? View.VISIBLE : View.GONE);
	}

	@Override
	public void openItem(BookRecord pInfo) { // StoreFragment에 의해서 호출 처리되는 도서 열기 메소드

		if (pInfo == null) {
			return;
		}

		// Only adult titles need certification; a locally certified user opens at once, others
		// wait for the LinkCheckTask server answer.
		if (pInfo.adult.equalsIgnoreCase("Y")) {
			if (BookstandManager.isAdultCertified(this)) {
				BookstandManager.openStoreDetail(this, pInfo.productId);	// 성인인증 했으면 열어
			} else {
				new LinkCheckTask(this, pInfo.productId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);	// 서버에 성인인증 여부를 확인하러 간다
			}
		} else {
			BookstandManager.openStoreDetail(this, pInfo.productId);
		}
	}

	// 카테고리 코드 리스트 노출
	public void showCategoryDialog() {

		AlertDialog.Builder categDialog = new AlertDialog.Builder(this);

		// One more entry than productCodes, so the last one, productCodes.length, is the author
		// search.
		String str[] = new String[ResourceIds.Tables.productCodes.length + 1];
		for (int i = 0; i < ResourceIds.Tables.productCodes.length + 1; i++) {
			str[i] = getCategoryLabel(i);
		}

		categDialog.setTitle("카테고리");
		// The current category index is preselected in the single-choice list.
		categDialog.setSingleChoiceItems(str, categoryIndex,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The author choice leaves this dialog open; the author search list closes
						// it when a name is picked.
						if (which == ResourceIds.Tables.productCodes.length) { // 사용자가 '저자 검색'
							// 클릭시

							if (authorDialog != null) { // 이미 다이얼로그 출력 중 이면
								return; // 더 이상 출력하지 않고 리턴
							} else {
								// Fresh lists are made here before the task starts, since the task
								// fills them and the search dialog reads them.
								searchResults = new ArrayList<ArrayList<String>>(); // 초기화

								authorIds = new ArrayList<String>(); // 초기화
								authorNames = new ArrayList<String>(); // 초기화

								new AuthorListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); // 저자 목록 조회 실행
							}

						} else {

							// A named category is applied by reloading the current tab with it.
							categoryIndex = which;
							selectTab(tabIndex);
							dialog.dismiss();
						}
					}
				});

		categoryDialog = categDialog.create();
		categoryDialog.show();
	}

	public void showSearchDialog() {

		// Only one search dialog is kept; an older one is closed before a new one is built.
		if (searchDialog != null) {
			searchDialog.dismiss();
			searchDialog = null;
		}

		AlertDialog.Builder searchDialogBuilder = new AlertDialog.Builder(this);

		final EditText search = new EditText(this);
		final ListView searchList = new ListView(this);
		search.setImeOptions(EditorInfo.IME_ACTION_DONE);

		search.setInputType(InputType.TYPE_CLASS_TEXT);

		search.setCompoundDrawablesWithIntrinsicBounds(
				R.drawable.ic_action_search, 0, 0, 0);

		LinearLayout llayout = new LinearLayout(this);

		llayout.setOrientation(LinearLayout.VERTICAL);

		llayout.addView(search);
		llayout.addView(searchList);

		searchDialogBuilder.setView(llayout);

		// The list first shows every author name, from index 1 of searchResults.
		AlertListAdapter itemsAdapter = new AlertListAdapter(appClubStore.this,
				searchResults.get(1));

		searchList.setAdapter(itemsAdapter);
		searchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {

				// The author category index is set even when no fragment exists, so later tab
				// switches use the author title and code.
				categoryIndex = ResourceIds.Tables.productCodes.length;

				if (listFragment != null) {

					// The position indexes the currently filtered lists, which the text watcher
					// rebuilds together, so the id and name stay matched.
					categoryName = searchResults.get(1).get(position);
					categoryCode = searchResults.get(0).get(position);

					String titleReference = getString(R.string.cate) + "＞";

					titleReference += categoryName;

					listFragment.setCategory(titleReference, categoryCode,
							categoryIndex, tabIndex);
				}
				// Closing both dialogs returns straight to the store list.
				searchDialog.dismiss();
				categoryDialog.dismiss();

			}
		});

		search.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {

				// Each text change rebuilds the filtered id and name lists from the full author
				// lists.
				searchLength = search.getText().length();

				searchResults.clear();
				searchResults = new ArrayList<ArrayList<String>>();

				ArrayList<String> saveIds = new ArrayList<String>();
				ArrayList<String> saveNames = new ArrayList<String>();

				for (int i = 0; i < authorNames.size(); i++) {
					// Names shorter than the typed text are skipped; the length counts spaces,
					// while the match below uses trimmed lowercase text.
					if (searchLength > authorNames.get(i).length()) {
						continue;
					}

					// Case-insensitive substring match: typing "AN" keeps a name such as "hana".
					if (authorNames
							.get(i)
							.toLowerCase()
							.contains(
									search.getText().toString().toLowerCase()
											.trim())) {
						saveIds.add(authorIds.get(i));
						saveNames.add(authorNames.get(i));
					}

				}

				// Same order as AuthorListTask, ids at 0 and names at 1.
				searchResults.add(0, saveIds);
				searchResults.add(1, saveNames);

				AlertListAdapter itemsAdapter = new AlertListAdapter(
						appClubStore.this, searchResults.get(1));

				searchList.setAdapter(itemsAdapter);

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

			}

		});

		searchDialogBuilder.create();

		searchDialog = searchDialogBuilder.show();
	}

	//  스토리지 권한 부여를 확인하고 없으면 권한 설정을 요청한다.
	@TargetApi(Build.VERSION_CODES.M)
	public boolean checkStoragePermission() { // 권한 체크 함수

		// Android Q and later skip the check and report the permission as present.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q){ // os가 안드로이드 Q 이상이면
			// 권한 체크 안해도됨
			return true;
		}else {

			// A stored flag from an earlier grant avoids asking again.
			if (BookstandManager.canReadExternalStorage(this)) {

				return true;
			}

			String _permitRead = Manifest.permission.READ_EXTERNAL_STORAGE;
			int permitRead = ContextCompat.checkSelfPermission(this, _permitRead);

			AppUtils.logDebug("TEST",
					"----------------2:"
							+ ((permitRead == PackageManager.PERMISSION_GRANTED) ? "PERMISSION_GRANTED"
							: "PERMISSION_DENIED"));

			// A grant is recorded so later calls return through the stored flag above.
			if (permitRead == PackageManager.PERMISSION_GRANTED) { // 읽기 권한이 허용되어 있으면 true
				BookstandManager.setExternalStorageRead(this);
				return true;
			} else { // 권한이 없으면 요청하고 false

				if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					Toast.makeText(this, getString(R.string.permission_external_storage),
							Toast.LENGTH_SHORT).show();
				}

				// Request code 1001 is matched in onRequestPermissionsResult, which finishes
				// device setup once the user answers.
				requestPermissions(
						new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1001);

				ActivityCompat.requestPermissions(this, new String[]
						{Manifest.permission.WRITE_EXTERNAL_STORAGE,
								Manifest.permission.READ_EXTERNAL_STORAGE}, 1001);   // 읽기/쓰기 권한을 두 번 요청한다

			}
		}


		// False tells onStart to skip device verification until the permission result arrives.
		return false;
	}


	@Override
	public void openCategory() { // StoreFragment에서 호출된다.

		// Collapses the BEST buttons before the category dialog opens over the list.
		dismissMenu(); // BEST 버튼 상태 토글

		showCategoryDialog(); // 카테고리 선택 Dialog 출력
	}

	@Override
	public void dismissMenu() {

		// BEST 버튼 표시 상태를 토글한다.
		if (defaultBestLayout.getVisibility() == View.GONE) {
			hideBestButtons();
		} else {
			dimBestButtons();
		}
	}

	public void openStand() {

		Intent intent = new Intent(this, appClubStand.class);

		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION); // 인텐트 플래그 추가

		// Request code 104 has no case in onActivityResult, but its result codes are still handled
		// there.
		startActivityForResult(intent, 104);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The request code switch and the result code chain below run independently, so one return
		// can trigger both.
		switch (requestCode) {
			case 102:

				// The list is refreshed only if the user is certified after the returning screen.
				if (BookstandManager.isAdultCertified(this)) {
					if (listFragment != null) {
						listFragment.refreshList();
					}
				}

				break;

			case 108:
				if (BookstandManager.handleAdultCertResult(resultCode, data, this)) {
					listFragment.refreshList();
				}
				break;

			case 117: // 로그인 요청
				if (BookstandManager.handleLoginResult(resultCode, data, this)) {
					if (listFragment != null) {
						listFragment.refreshList();
					}
				}
				break;

			case 140:
				if (BookstandManager.handleSerialLoginResult(resultCode, data, this)) {
					if (listFragment != null) {
						listFragment.refreshList();
					}
				}
				break;

			case 106:
				BookstandManager.handleBookReturn(this, resultCode, data);
				break;

			case 123:
				BookstandManager.handleWebReaderDownload(this, data);
				break;

			default:

				break;

		}

		// Result 999 opens a store detail: the link from the intent is preferred, then the guid of
		// the current detail screen; next action 5010 then opens the coin screen.
		if (resultCode == 999) {

			if (data != null) {

				String bookReferenceLink = data
						.getStringExtra("gotostore");

				String bookDetailLink = appClubStoreDetail2.getCurrentBookGuid();
				int nNext = data.getIntExtra(
						"next_action_type", 0);
				if (bookReferenceLink != null && bookReferenceLink.length() > 0) {
					BookstandManager.openStoreDetail(this, bookReferenceLink);

				} else if (bookDetailLink != null && bookDetailLink.length() > 0) {
					BookstandManager.openStoreDetail(this, bookDetailLink);

				}

				if (nNext == 5010) {

					startLogin();

				}
			}

		} else if (resultCode == 9999) {

			// Result 9999 opens the serial screen, with the returned link when an intent came
			// back.
			String nextLink = (data != null) ? data.getStringExtra("gotoserial") : null;
			BookstandManager.startSerial(this, nextLink, false);

		} else if (resultCode == 99999) {	// MY BOOKSTAND

			openStand();

		} else if (resultCode == 999999) {

			BookstandManager.startFillCoin(this, 821, true);

		}
	}

	@Override
	public void onBackPressed() {

		// Back presses while fragments are stacked pop the stack through the default handling
		// instead.
		int backStackCount = getSupportFragmentManager().getBackStackEntryCount(); // 프래그먼트 백스택이 비어 있을 때만 종료 처리
		if (backStackCount == 0) {
			// A second press inside the two-second window closes loading, clears the list cache
			// and finishes without an exit animation.
			if (backPressedOnce) {
				dismissLoading();

				if (listFragment != null) {
					listFragment.clearCache();
				}

				finish();
				overridePendingTransition(0, 0);
			} else {
				Toast.makeText(getBaseContext(), "한번 더 누르시면 앱이 종료됩니다.", Toast.LENGTH_SHORT).show();

				backPressedOnce = true;

				// The task runs on the timer thread after 2000 ms and clears the flag, ending the
				// window.
				TimerTask task = new TimerTask() {

					@Override
					public void run() {
						exitTimer.cancel();
						exitTimer = null;

						backPressedOnce = false;
					}
				};

				// A leftover timer is cancelled so only one reset task is pending.
				if (exitTimer != null) {
					exitTimer.cancel();
					exitTimer = null;
				}

				exitTimer = new Timer();
				exitTimer.schedule(task, 2000);
			}

		} else {
			super.onBackPressed();
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.appclubstore);

		AppUtils.checkDebuggable(this);

		// File and cover caches are set up before the list fragment is created and starts loading.
		BookFileCache.init(this);
		CoverManager.init(this);

		topButton = (Button) findViewById(R.id.btnTop);

		topButton.setOnClickListener(menuClickListener);

		findViewById(R.id.menu_store).setSelected(true);
		findViewById(R.id.menu_store).setOnClickListener(menuClickListener);

		findViewById(R.id.menu_read).setOnClickListener(menuClickListener);
		findViewById(R.id.menu_mylibrary).setOnClickListener(
				menuClickListener);
		findViewById(R.id.menu_setting).setOnClickListener(menuClickListener);
		findViewById(R.id.menu_serial).setOnClickListener(menuClickListener);

		// Listeners are attached above, but clicks cannot arrive before onCreate returns, so this
		// field is set in time.
		application = (ApplicationClass) getApplicationContext();

		getSharedPreferences("romancebookdata", Context.MODE_PRIVATE);

		backPressedOnce = false;

		/** 네트워크 변경 이벤트 수신 등록 **/
		IntentFilter filter = new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION);

		networkReceiver = new appClubNetwork();

		// Losing the network switches to the bookstand screen.
		networkReceiver.listener = new appClubNetwork.NetworkListener() {

			@Override
			public void onNetworkLost() {
				openStand();
			}
		};

		registerReceiver(networkReceiver, filter);

		final ActionBar actionBar = getActionBar();
		if (actionBar != null) {

			if (!BookstandManager.isDebugMode()) {
				actionBar.setDisplayShowTitleEnabled(false);
			}

			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		}

		bestBackButton = (Button) findViewById(R.id.btnBestBackButton);
		bestBackButton.setOnClickListener(menuClickListener);

		// The fragment must exist before selectTab(0) below, which passes the category to it.
		showListFragment();
		HorizontalScrollView hscrvFirview = (HorizontalScrollView) findViewById(R.id.top_scrollview);

		// Every scroll of the tab strip, by finger or by code, refreshes the arrows.
		hscrvFirview
				.getViewTreeObserver()
				.addOnScrollChangedListener(
						new ViewTreeObserver.OnScrollChangedListener() {

							@Override
							public void onScrollChanged() {
								updateTabArrows();
							}
						});

		LinearLayout llayFirview = (LinearLayout) findViewById(R.id.top_lanearlayout);
		LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		// Tab buttons are built in code, one per idOrder entry, with wrap-content width so the
		// strip can scroll.
		for (int i = 0; i < tabCount; i++) {

			tabButtons[i] = new Button(this);

			llayFirview.addView(tabButtons[i], layoutParam);

			tabButtons[i].setPadding(-20, 0, -20, 0);

			tabButtons[i].setBackground(null);
			tabButtons[i].setTextColor(Color.parseColor("#FFFFFF"));
			tabButtons[i].setTextSize(14);

			tabButtons[i].setOnClickListener(tabClickListener);

		}

		if (BookstandManager.isDebugMode()) {
			View tabMenu = findViewById(R.id.tab_menu);

			tabMenu.setVisibility(View.GONE);

		}

		String text = "";

		int nTabSlotLength = ResourceIds.Tables.idOrder.length;

		// Each tab id maps to a label string; an unknown id keeps the text of the previous tab,
		// since text is not reset per pass.
		for (int i = 0; i < nTabSlotLength; i++) {

			switch (ResourceIds.Tables.idOrder[i]) {

				case 101:
					text = getResources().getString(R.string.tab_new);
					break;

				case 107:
					text = getResources().getString(R.string.tab_free);
					break;

				case 108:
				case 102:
					text = getResources().getString(R.string.tab_best);
					break;

				case 103:
					text = getResources().getString(R.string.tab_stady);
					break;

				case 105:
					text = getResources().getString(R.string.tab_incomplete);
					break;

				case 106:
					text = getResources().getString(R.string.tab_event);
					break;

				case 104:
					text = getResources().getString(R.string.tab_recommed);
					break;

				default:

					break;
			}

			if (text.length() > 0) {
				tabButtons[i].setText(text);
			}

		}

		// First tab is selected after labels exist, so its highlight and list load use the built
		// buttons.
		selectTab(0);

		ImageButton leftButton = (ImageButton) findViewById(R.id.btn_arrow_left);
		ImageButton rightButton = (ImageButton) findViewById(R.id.btn_arrow_right);

		leftButton.setOnClickListener(tabClickListener);
		rightButton.setOnClickListener(tabClickListener);

		// The strip starts at scroll 0, so there is nothing to scroll left to.
		leftButton.setVisibility(View.GONE);

		// DataBase 초기화
		RomanceStandBookHelper myDbHelper = new RomanceStandBookHelper(this);
		myDbHelper.getReadableDatabase();
		myDbHelper.close();

		// The notice is fetched only when permissions are in place; otherwise the permission
		// screen opens first.
		if (AppUtils.hasAppPermission(this)) {
			new NoticeTask(this)
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			openPermissionPage();
		}

		// 시리얼 등록 버튼 활성화/비활성화
		LinearLayout llSerial = (LinearLayout) findViewById(R.id.lay_serial);
		if (AppUtils.isNotFlagged()) {
			llSerial.setVisibility(View.VISIBLE);
		} else {
			llSerial.setVisibility(View.GONE);
		}

		// Besides hiding, this fills the best view fields, which the listener lines right after
		// require.
		hideBestButtons();

		defaultBestButton.setOnClickListener(menuClickListener);
		bestDayButton.setOnClickListener(menuClickListener);
		bestWeekButton.setOnClickListener(menuClickListener);
		bestMonthButton.setOnClickListener(menuClickListener);

		settingButton = (ImageButton) findViewById(R.id.menu_setting);

		// Device key and session id are checked only once storage is readable, the same condition
		// that gates device setup.
		if (BookstandManager.canReadExternalStorage(this)) {
			String userId = BookstandManager.getUserId(this);
			checkDeviceKey(userId);
			saveSessionId(userId);
		}

	}

	// BEST 기본 버튼만 흐리게 표시
	private void dimBestButtons() {

		// Shows only the default BEST button at 60% opacity, with all period buttons gone and
		// offsets reset.
		initBestViews();

		bestBackButton.setVisibility(View.GONE);

		defaultBestLayout.setAlpha(0.6f);
		defaultBestLayout.setVisibility(View.VISIBLE);
		bestDayButton.setVisibility(View.GONE);

		bestWeekButton.setVisibility(View.GONE);
		bestMonthButton.setVisibility(View.GONE);

		defaultBestButton.animate().translationY(0).setDuration(0)
				.setInterpolator(new AccelerateDecelerateInterpolator());
		bestDayButton.animate().translationY(0).setDuration(0)
				.setInterpolator(new AccelerateDecelerateInterpolator());

		bestWeekButton.animate().translationY(0).setDuration(0)
				.setInterpolator(new AccelerateDecelerateInterpolator());

		bestMonthButton.animate().translationY(0).setDuration(0)
				.setInterpolator(new AccelerateDecelerateInterpolator());

	}

	/**
	 * Each view is found once and kept; every show, hide and dim method calls this first.
	 */
	private void initBestViews() {

		if (bestTitleText == null) {
			bestTitleText = (TextView) findViewById(R.id.txtDefaultBest);
		}

		if (defaultBestLayout == null) {
			defaultBestLayout = (RelativeLayout) findViewById(R.id.layDefaultBestButton);
		}

		if (defaultBestButton == null) {
			defaultBestButton = (Button) findViewById(R.id.btnBestDefault);
		}

		if (bestDayButton == null) {
			bestDayButton = (Button) findViewById(R.id.btnBestDay);
		}

		if (bestWeekButton == null) {
			bestWeekButton = (Button) findViewById(R.id.btnBestWeek);
		}

		if (bestMonthButton == null) {
			bestMonthButton = (Button) findViewById(R.id.btnBestMonth);
		}
	}

	// BEST버튼을 클릭해서 선택하면
	private void showBestButtons() {

		initBestViews();

		bestBackButton.setVisibility(View.VISIBLE);

		defaultBestLayout.setAlpha(1.0f);
		defaultBestLayout.setVisibility(View.VISIBLE);
		bestDayButton.setVisibility(View.VISIBLE);

		bestWeekButton.setVisibility(View.VISIBLE);
		bestMonthButton.setVisibility(View.VISIBLE);

		// Buttons stack below the default one, each a button height plus 20 further; a height of
		// 40 gives offsets 60, 120 and 180.
		float basicHop = defaultBestButton.getHeight() + 20;
		float add = 0f;

		bestDayButton.animate().translationY(add += basicHop).setDuration(300)
				.setInterpolator(new AccelerateDecelerateInterpolator());

		bestWeekButton.animate().translationY(add += basicHop).setDuration(300)
				.setInterpolator(new AccelerateDecelerateInterpolator());

		bestMonthButton.animate().translationY(add += basicHop).setDuration(300)
				.setInterpolator(new AccelerateDecelerateInterpolator());
	}

	/**
	 * Mobile Web에서 오는 DeepLink 체크해서 상세화면 요청 또는 적립 팝업 요청
	 */
	private void handleDeepLink(Uri uri) {
		// Only links whose host is "mobile" are handled; anything else is ignored.
		String host = (uri != null) ? uri.getHost() : null;
		if (host == null) {
			return;
		} else if (!host.equalsIgnoreCase("mobile")) {
			return;
		}
		String userId = uri.getQueryParameter("user_id");
		String bookCode = uri.getQueryParameter("product_id");
		String bookId = uri.getQueryParameter("book_num");
		boolean isSerial = AppUtils.isYes(uri.getQueryParameter("serial"));
		// setdownLabel records that the parameter was present at all, while setdown holds its yes
		// or no value.
		String tmpSetdown = uri.getQueryParameter("setdown");
		boolean setdown = false, setdownLabel = false;
		if (tmpSetdown != null && !tmpSetdown.isEmpty()) {
			setdown = AppUtils.isYes(tmpSetdown);
			setdownLabel = true;
		}

		// All three of user id, product id and book number are required; a link missing any of
		// them does nothing.
		if (userId == null || userId.length() < 1
				|| bookCode == null || bookCode.length() < 1
				|| bookId == null || bookId.length() < 1) {
			return;
		}

		// Without a login the link's user is logged in; a different logged-in user is logged out
		// and replaced.
		if (!BookstandManager.isLoggedIn(application)) {	// 미로그인 상태라면 전달된 userId로 로그인 정보 저장
			BookstandManager.login(application, userId, "web");
		} else {
			String alreadyUser = BookstandManager.getUserId(application);
			// A login state with no stored user id stops the link from being handled.
			if (alreadyUser == null || alreadyUser.length() < 1) {
				return;
			} else if (!userId.equalsIgnoreCase(alreadyUser)) {	// 다른 userId가 이미 로그인 중이었다면 logout 한 후 새로 로그인
				BookstandManager.logout(this);
				BookstandManager.login(this, userId, "web");
			}
		}
		// The account is rechecked after any login change so the stored guid matches the user.
		requestAccountCheck();

		// Serial links open the serial screen with the product id; other links open the bookstand
		// with the book.
		if (isSerial) {
			BookstandManager.startSerial(this, bookCode, false);
		} else {
			BookstandManager.openStand(this, bookCode, bookId, setdown, setdownLabel);
		}
	}

	/**
	 * The client and its listener are created on first use before the id check is sent.
	 */
	private void requestAccountCheck() {
		ensureLoginManager();
		loginManager.validateId(this);
	}

	/**
	 * 각각의 기간에 따른 BEST 리스트를 조회한다
	 *
	 * @param value
	 *            0=선택 없음, 1=일, 2=주, 3=월
	 */
	private void selectBestPeriod(int value) {

		// Week sort order 8 is the default, so value 0 leaves sortOrder unused and returns before
		// reloading.
		int sortOrder = 8;

		// Any period choice also closes the back button that showBestButtons opened.
		bestBackButton.setVisibility(View.GONE);

		switch (value) {
			case 1:
				sortOrder = 7;
				bestTitleText.setText("일");
				bestDayButton.setTextColor(Color.parseColor("#FFFFFF"));
				bestWeekButton.setTextColor(Color.parseColor("#1c1c1c"));
				bestMonthButton.setTextColor(Color.parseColor("#1c1c1c"));
				bestDayButton.setSelected(true);
				bestWeekButton.setSelected(false);
				bestMonthButton.setSelected(false);
				break;

			case 2:
				sortOrder = 8;
				bestTitleText.setText("주");
				bestDayButton.setTextColor(Color.parseColor("#1c1c1c"));
				bestWeekButton.setTextColor(Color.parseColor("#FFFFFF"));
				bestMonthButton.setTextColor(Color.parseColor("#1c1c1c"));
				bestDayButton.setSelected(false);
				bestWeekButton.setSelected(true);
				bestMonthButton.setSelected(false);
				break;

			case 3:
				sortOrder = 9;
				bestTitleText.setText("월");
				bestDayButton.setTextColor(Color.parseColor("#1c1c1c"));
				bestWeekButton.setTextColor(Color.parseColor("#1c1c1c"));
				bestMonthButton.setTextColor(Color.parseColor("#FFFFFF"));
				bestDayButton.setSelected(false);
				bestWeekButton.setSelected(false);
				bestMonthButton.setSelected(true);
				break;
			default:
				break;
		}

		// The menu folds back to the dimmed default button whether or not a period was chosen.
		dimBestButtons();

		if (value == 0) { // 선택된 구분이 아무것도 없으면 다음 동작 무시
			return;
		}

		// Only a real choice is remembered; value 0 keeps the earlier period.
		bestPeriod = value; // default 기간 변경 사항을 기억하기 위해 멤버 변수에 복사
		// The sort order is set on the fragment before setCategory, so the following load uses it.
		listFragment.defaultSortOrder = sortOrder;

		String titleReference = getString(R.string.cate);

		if (categoryIndex != 0) { // '전체'가 아닌 카테고리가 선택되었다면

			titleReference = getString(R.string.cate) + "＞";

			// The title follows the same rule as selectTab: author name for the author index,
			// otherwise the category label.
			if (categoryIndex == ResourceIds.Tables.productCodes.length) {
				titleReference += categoryName;
			} else {
				titleReference += getCategoryLabel(categoryIndex);
			}

		}

		if (categoryIndex == ResourceIds.Tables.productCodes.length) {
			listFragment.setCategory(titleReference, categoryCode,
					categoryIndex, tabIndex);
		} else {
			listFragment.setCategory(titleReference, "", categoryIndex,
					tabIndex);
		}

	}

	/**
	 * 저자 목록 조회 중의 다이얼로그 팝업 시작표시
	 */

	private void showLoadingDialog() {
		// The dialog is built once and reused until dismissLoading clears the field.
		if (authorDialog == null) {
			authorDialog = new ProgressDialog(appClubStore.this);

			authorDialog.setMessage("저자리스트를 가져옵니다...");

			authorDialog.setIndeterminate(true);

			authorDialog.setCancelable(false);

		}
		authorDialog.show();
	}

	/**
	 * 상단 탭 스크롤 위치에 따라 좌우 화살표 표시 변경
	 */
	private void updateTabArrows() {

		HorizontalScrollView hscrv = (HorizontalScrollView) findViewById(R.id.top_scrollview);
		LinearLayout llay = (LinearLayout) findViewById(R.id.top_lanearlayout);

		ImageButton leftButton = (ImageButton) findViewById(R.id.btn_arrow_left);
		ImageButton rightButton = (ImageButton) findViewById(R.id.btn_arrow_right);

		int llaywidth = llay.getWidth();
		int hscrvWidth = hscrv.getWidth();

		// Content narrower than the viewport cannot scroll, so both arrows are hidden.
		if (llaywidth < hscrvWidth) {
			leftButton.setVisibility(View.GONE);
			rightButton.setVisibility(View.GONE);
		} else {

			int xpos = hscrv.getScrollX();
			// A 20-pixel tolerance at each end: content 900 and viewport 600 give 280, so scroll
			// 285 hides the right arrow and scroll 15 hides the left.
			int llaywidthcalc = llay.getWidth() - hscrv.getWidth() - 20;
			leftButton.setVisibility((xpos <= 20) ? View.GONE : View.VISIBLE);

			rightButton
					.setVisibility((xpos >= llaywidthcalc) ? View.GONE : View.VISIBLE);
		}

	}

	/**
	 * 비로그인 사용자 메뉴 다이얼로그
	 */
	@Override
	public void login() { // StoreFragment에서 호출된다.

		// Shows the stored e-money and level at once; the server check below replaces them when it
		// returns.
		int nEmoney = BookstandManager.getEmoney(this);

		String items[] = new String[]{"로그인", "회원가입", "앱머니구매", "내정보"};

		View title = getLayoutInflater().inflate(R.layout.dialog_custom_title,
				null);
		TextView id_title = (TextView) title.findViewById(R.id.txt_id);
		id_title.setText(BookstandManager.getDefaultLoginLabel(this));

		final TextView moneyText = (TextView) title
				.findViewById(R.id.txt_money);

		moneyText.setText(String.format(Locale.KOREA, "%s 앱머니",
				AppUtils.formatThousands(nEmoney)));

		String giftMark = getResources().getString(
				R.string.defult_gift_mark);
		final TextView giftText = (TextView) title
				.findViewById(R.id.txt_gift);

		if (giftText != null) {
			int giftLevel = BookstandManager.getDevicePref(this, BookstandManager.getUserId(this));
			giftText.setText(String.format(Locale.KOREA, "%s %d",
					giftMark, giftLevel));
		}

		ImageView giftImage = (ImageView) title
				.findViewById(R.id.img_gift);
		if (giftImage != null) {
			giftImage
					.setImageResource(ResourceIds.getFirstCrownId());
		}

		if (BookstandManager.isDebugMode()) {
			if (giftImage != null) {
				giftImage.setVisibility(View.GONE);
			}
			if (giftText != null) {
				giftText.setVisibility(View.GONE);
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCustomTitle(title);

		builder.setItems(items, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				// Cases follow the order of the items array: login, register, buy app money, my
				// info.
				switch (which) {
					case 0:

						BookstandManager.startLogin(appClubStore.this, null, false, false);

						break;

					case 1:

						BookstandManager.startRegister(appClubStore.this, null, false, false);

						break;

					case 2:

						startLogin();

						break;

					case 3:

						Intent intent = new Intent(appClubStore.this,
								appClubMyInfo.class);

						startActivityForResult(intent, 118);

						break;

					default:
						break;
				}

				dialog.dismiss();

			}
		});

		builder.show();

		final ProgressBar userinfo_progress = (ProgressBar) title.findViewById(R.id.progress_UserInfo);

		// Status is fetched after the dialog is shown, and the callback updates the title views
		// already on screen.
		BookstandManager.checkServerStatus(this, new BookstandManager.StatusCallback() {
			@Override
			public void onStart() {
				userinfo_progress.setVisibility(View.VISIBLE);
			}

			@Override
			public void onResult(Account account) {
				userinfo_progress.setVisibility(View.GONE);
				if (account != null) {
					if (account.loggedIn) {
						BookstandManager.setEmoney(appClubStore.this, account.userId);					// 서버로부터 확인된 최신 emoney 저장
						BookstandManager.setDevicePref(appClubStore.this, account.userName, account.level);	// 서버로부터 확인된 최신 gift level 저장

						String emoneyString = String.format(Locale.KOREA, "%s 앱머니   ",
								AppUtils.formatThousands(account.userId));
						moneyText.setText(emoneyString);

						String giftString = String.format(Locale.KOREA, "%s %d", getResources().getString(R.string.defult_gift_mark), account.level);
						if (giftText != null) {
							giftText.setText(giftString);
						}
					}
				}
			}
		});
	}

	/**
	 * Opens the coin filling screen; the buy-app-money menu items and result code handling route
	 * here.
	 */
	private void startLogin() {

		BookstandManager.startFillCoin(appClubStore.this, 821, true);

	}

	/**
	 * 로그인 사용자 메뉴 다이얼로그
	 */
	@Override
	public void logout() { // StoreFragment에서 호출된다.

		// E-money is read through the application context, while the other reads use the activity.
		int nEmoney = BookstandManager.getEmoney(application);

		String items[] = new String[]{"내정보", "앱머니구매", "로그아웃"};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		View title = getLayoutInflater().inflate(R.layout.dialog_custom_title,
				null);
		TextView id_title = (TextView) title.findViewById(R.id.txt_id);
		id_title.setText(BookstandManager.getDefaultLoginLabel(this));
		TextView money = (TextView) title.findViewById(R.id.txt_money);
		money.setText(AppUtils.formatThousands(nEmoney) + " 앱머니   ");
		TextView gift = (TextView) title.findViewById(R.id.txt_gift);
		int giftLevel = BookstandManager.getDevicePref(this, BookstandManager.getUserId(this));
		String giftMark = getResources().getString(
				R.string.defult_gift_mark);
		if (gift != null) {
			gift.setText(String.format(Locale.KOREA, "%s %d",
					giftMark, giftLevel));
		}
		ImageView giftImage = (ImageView) title.findViewById(R.id.img_gift);
		if (giftImage != null) {
			giftImage.setImageResource(ResourceIds.getFirstCrownId());
		}

		if (BookstandManager.isDebugMode()) {
			if (giftImage != null) {
				giftImage.setVisibility(View.GONE);
			}
			if (gift != null) {
				gift.setVisibility(View.GONE);
			}
		}

		builder.setCustomTitle(title);

		builder.setItems(items, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int arg1) {

				// Cases follow the items array: my info, buy app money, log out.
				switch (arg1) {

					case 0:

						Intent intent = new Intent(appClubStore.this,
								appClubMyInfo.class);

						startActivityForResult(intent, 118);

						break;

					case 1:

						startLogin();

						break;

					case 2:

						// Logging out clears the fragment's stored state, then a toast confirms
						// it.
						listFragment.clearStore(appClubStore.this);

						Toast.makeText(appClubStore.this, "로그아웃 되었습니다.",
								Toast.LENGTH_SHORT).show();

						break;

					default:
						break;
				}

				dialog.dismiss();
			}
		});

		builder.show();
	}

	private void openPermissionPage() {
		// CLEAR_TOP removes activities above the permission screen if it is already in the stack.
		Intent intent = new Intent(this, AppPermissionActivity.class);
		intent.addFlags(
				Intent.FLAG_ACTIVITY_CLEAR_TOP |
						Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
	}

	@Override
	public boolean isLoggedIn() {
		return BookstandManager.isLoggedIn(application);
	}

	/**
	 * 공지사항 HTML을 WebView 다이얼로그로 표시한다.
	 */
	private void showNoticeDialog(final Context context, String title,
								 String message) {

		// A null context ends the call before any view is built.
		if (context == null) {
			return;
		}

		WebView html = new WebView(context);
		// The notice text is loaded as UTF-8 HTML, and scripts in it are allowed to run.
		html.loadData(message, "text/html; charset=UTF-8", null);
		WebSettings settings = html.getSettings();
		if (settings != null) {
			settings.setJavaScriptEnabled(true);
			settings.setDefaultTextEncodingName("UTF-8");
		}
		html.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Uri uri = Uri.parse(url);
				// Only the store's own pages get the user's book guid; other links open as they are.
				if ("https".equals(uri.getScheme()) && "appclub.bookclub.example".equals(uri.getHost()) && uri.getPort() == 444) {
					openUrl(url);
					return true;
				} else if (url.contains("http://") || url.contains("https://")) {
					startActivity(new Intent(Intent.ACTION_VIEW, uri));
					return true;
				}
				return false;
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setView(html);

		// Saving the time here starts the seven-day hide period that isInfoExpired checks on the
		// next launch.
		builder.setPositiveButton(
				String.format(Locale.KOREA, "%d일보지않기", 7),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
						long now = System.currentTimeMillis();
						Date date = new Date(now);
						String strDate = dateFormat.format(date);

						// infoPrefs was loaded in NoticeTask.onPostExecute before this dialog was
						// shown.
						SharedPreferences.Editor editor = infoPrefs.edit();
						editor.putBoolean("NoInfo", true);
						editor.putString("InfoId", infoId);
						editor.putString("InfoIdTime", strDate);
						editor.apply();
					}
				});

		builder.setNegativeButton("확인", null);

		AlertDialog dialog = builder.show();
		dialog.findViewById(android.R.id.message);

	}

	private void openUrl(String str) {

		// Without a user id the link is not opened at all.
		String userId = BookstandManager.getUserId(this);
		if (userId == null) {
			return;
		}

		String uuid = BookstandManager.getBookGuid(this, userId);	// Key
		// Without a stored guid the link is dropped and only the account check runs.
		if (uuid == null) {	// 키가 없으면 계정 확인만 요청한다.
			requestAccountCheck();
			return;
		}

		// Parameters are appended after '?', so the link passed in is expected to carry no query;
		// for example a link plus "?guid=G&app=...&ver=V".
		String strPath = str + "?guid=" + uuid + "&app=romanceg";

		String appVersion = ApplicationClass.getVersionName();
		strPath += "&ver=" + appVersion;

		Intent implicitIntent = new Intent(Intent.ACTION_VIEW);    // 암시적 인텐트 생성
		implicitIntent.setData(Uri.parse(strPath));    // 인텐트 데이터 설정
		startActivity(implicitIntent);    // 인텐트 전달

	}


	@Override
	public void onDestroy() {
		super.onDestroy();

		// Matches the registration in onCreate, so the receiver lives exactly as long as the
		// activity.
		unregisterReceiver(networkReceiver);
	}

	/**
	 * 저장소 권한 요청 결과 처리
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Only the first grant result is read, and only for request code 1001.
		if (requestCode == 1001 && grantResults.length > 0) {

			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				// An existing device id is restored from file, else a new one is created; failing
				// both closes the app.
				String deviceId = BookstandManager.loadDeviceIdFromFile(this); // 기존 키 복원 요청
				if (AppUtils.isNullOrEmpty(deviceId)) { // 기존 기기키가 없으면?
					deviceId = BookstandManager.createDeviceId(this); // 새로 생성 요청
					if (AppUtils.isNullOrEmpty(deviceId)) { // 기기키 저장 실패
						Toast.makeText(this, "기기키 저장에 실패하였습니다\n(Ex5050)", Toast.LENGTH_SHORT).show();
						if (listFragment != null) {
							listFragment.clearCache();
						}
						finish();
						return;
					}
				}
				// The application's device id is refreshed from what was just loaded or created.
				ApplicationClass.initDeviceId(this);

				// 저장소 읽기 권한 허용 flag 설정
				BookstandManager.setExternalStorageRead(this);

				// onStart skipped verification while the permission was missing, so it runs here
				// after the grant.
				verifyDevice();

			} else {
				Toast.makeText(this, getString(R.string.permission_external_storage), Toast.LENGTH_SHORT).show();
				listFragment.clearCache();
				finish();
			}
		}

	}

	@Override
	public void onResume() {
		super.onResume();

		// The login state is refreshed on every resume, after returning from any login or info
		// screen.
		listFragment.updateLoginState();

		Intent curIntent = getIntent();
		if (curIntent != null) {
			Uri uri = curIntent.getData();
			if (uri != null) {
				handleDeepLink(uri);
				curIntent.setData(null);	// 같은 DeepLink가 다시 처리되지 않도록 비움
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// Device checks and tab icon updates need storage access; without it they wait for the
		// permission result.
		if (checkStoragePermission()) {	// 파일 쓰기/읽기 권한 체크요청
			verifyDevice();
			BookstandManager.updateMoreTabIcon(this, settingButton);
			BookstandManager.refreshBookstand(this, settingButton);
		}

		// The list reloads each time the activity becomes visible again.
		if (listFragment != null) {
			listFragment.refreshList();
		}
	}

	private void ensureLoginManager() {
		// Created once and reused; the listener is attached only if none is set yet.
		if (loginManager == null) {
			loginManager = new RentalClient(this);
		}

		if (loginManager.listener == null) {
			loginManager.listener = new RentalClient.Listener() {
				@Override
				public void onSubscribed(boolean success, String message) {
					// Posted to the UI thread, since onTaskFinished may dismiss the loading
					// dialog.
					postTaskFinished(loginTaskId);

					boolean registered = false;
					if (success) {
						registered = true;
					} else if (message != null && message.equals("이미 가입된 이메일 주소 입니다.")) {
						registered = true;	// 이미 가입된 기기로 보고 등록 처리
					}

					// On registration the device is marked registered and the account is checked
					// again to fetch the guid.
					if (registered) {
						BookstandManager.setDeviceRegistered(application, true);
						requestAccountCheck(); // 등록 후 계정키 재확인 요청
					}

					// Cleared in every outcome, so verifyDevice can try again after a failure.
					loginInProgress = false; // 가입 요청 진행 상태 해제
				}

				@Override
				public void onRegistered(String userId, String guid) {
					// Only a non-null guid is stored for that user.
					if (guid != null) {
						BookstandManager.saveBookGuid(appClubStore.this, userId, guid);
					}
				}

				@Override
				public void onStatus(int eventType, int emoney, int levelOrId) {
					BookstandManager.setEmoney(appClubStore.this, emoney);
					// A negative level is treated as absent, so only e-money is stored.
					if (levelOrId >= 0) {
						String userId = BookstandManager.getUserId(appClubStore.this);
						BookstandManager.setDevicePref(appClubStore.this,
								userId, levelOrId);
					}
				}

				@Override
				public void onFailure(int eventType) {

				}

				@Override
				public void onResult(int eventType, String[] resources, BookEntry book) {

				}
			};
		}
	}

	private RentalClient loginManager = null;
	private boolean loginInProgress = false;	// 기기 가입 요청 진행 중 여부
	private void verifyDevice() { // 기기 등록과 기기키 변경 확인
		// Unregistered devices subscribe once; registered devices compare the current device key
		// with the saved one.
		boolean registered = BookstandManager.isDeviceRegistered(this);
		if (!registered) {	// 등록 기록이 없으면 새로 가입
			// Blocks a second subscribe while one is pending.
			if (loginInProgress) {	// 가입 요청이 아직 진행 중
				return;
			}
			loginInProgress = true;
			ensureLoginManager();
			// The loading dialog stays up until onSubscribed reports back.
			markTaskStarted(loginTaskId);

			String devId = BookstandManager.getDeviceId(this);
			if (AppUtils.isDebuggable(this)) {
				Log.d("Test", String.format(Locale.KOREA, "회원가입\nNew:%s", devId));
			}
			boolean adultCert = BookstandManager.isAdultCertified(this);
			loginManager.subscribe(devId, "SERVICE_SECRET_PLACEHOLDER", adultCert);
		} else { // 등록된 기기라면 현재 기기키와 저장된 기기키를 대조한다.
			// The key comparison runs only on SDK 29 and later.
			if (Build.VERSION.SDK_INT < 29) {
				return;
			}
			String newDevId = AppUtils.buildIdentifier(this, (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE));
			String savedKey = BookstandManager.getDeviceId(this);
			// Missing current or saved keys end the check; equal keys need no action.
			if (newDevId == null || newDevId.length() < 1) {
				return;
			}
			if (savedKey == null || savedKey.length() < 1) {
				return;
			}
			if (newDevId.equalsIgnoreCase(savedKey)) {
				return;
			}

			// A key already recorded as changed is not reported again.
			SharedPreferences pref = getSharedPreferences("dologin", Context.MODE_PRIVATE);
			String userKey = pref.getString("changed_device_key", "");
			boolean changed = (userKey != null && userKey.length() > 0 && newDevId.equalsIgnoreCase(userKey));
			if (changed) {
				return;	// 이미 변경 처리된 기기키
			}
			if (AppUtils.isDebuggable(this)) {
				String message = String.format(Locale.KOREA, "기기키 변경 가능성 있음\nOld:%s\nNew:%s", savedKey, newDevId);
				Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
				Log.d("Test", message);
			}

			// Sends the user id with the old and new keys so the server can switch devices.
			com.belritra.appclub.store.StoreLoader.loginDevice(this, BookstandManager.getUserId(this), savedKey, newDevId);
		}
	}

	int loginTaskId = 8001, deviceTaskId = 8002;
	/**
	 * Index 0 tracks the login task and index 1 the device task; the loading dialog lives while
	 * either is true.
	 */
	boolean[] taskRunning = new boolean[2];

	private void markTaskStarted(int type) {
		if (type == loginTaskId) {
			taskRunning[0] = true;
		} else if (type == deviceTaskId) {
			taskRunning[1] = true;
		}

		// One dialog serves both tasks, so a second start does not open another.
		if (loadingDialog == null) {
			loadingDialog = ProgressDialog.show(this, "준비중입니다.", null);
		}
	}

	private void onTaskFinished(int type) {
		if (type == loginTaskId) {
			taskRunning[0] = false;
		} else if (type == deviceTaskId) {
			taskRunning[1] = false;
		}

		// The dialog is closed only once no tracked task is still running.
		boolean visible = false;
		for(boolean status:taskRunning) {
			if(status) {
				visible = true;
				break;
			}
		}
		if (visible == false && loadingDialog != null) {
			loadingDialog.hide();
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}

	private void postTaskFinished(final int taskId) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				onTaskFinished(taskId);
			}
		});
	}

	private void saveSessionId(String value) {
		// Only a non-empty id updates the stored identifier.
		if (!AppUtils.isNullOrEmpty(value)) {             // 값이 비어있지 않다면
			AppUtils.updateIdentifier(this, value);
		}
	}

	private void checkDeviceKey(String userId) { // 저장된 GUID가 없으면 계정 확인을 요청한다.
		if (userId == null) return;

		// Called from onCreate once storage is readable; a user without a saved guid gets an
		// account check to fetch one.
		if (AppUtils.isNullOrEmpty(BookstandManager.getBookGuid(this, userId))) {
			requestAccountCheck();
		}
	}

}
