/*
 * Shows a paged store list of book records and reloads it when the category or sort changes.
 * onCreateView builds an adapter over listItems, turns sortIndex and cateIndex into request codes
 * in resolveSortCodes, and fetches page 1 through a new StoreLoader. The loader reports back
 * through storeCallback. onListStart adds a placeholder row, and onListLoaded removes it, then
 * appends Progress rows and a trailing marker row. Tapping the "more" row runs loadMoreListener,
 * which asks for the next page. The host activity must implement OnStoreListener. Category state
 * is kept in static fields, so every instance shares it.
 */
package com.belritra.appclub;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import app.model.Account;
import app.model.Progress;
import app.store.BookRecord;
import app.store.BookstandManager;
import app.store.ResourceIds;
import com.bms.romanceg.R;
import com.belritra.appclub.store.StoreLoader;

import java.util.ArrayList;

public class StoreFragment extends ListFragment {

	/**
	 * Filled in by resolveSortCodes and passed to every fetch, later pages included, so "more"
	 * keeps the sort chosen for page 1.
	 */
	private String sortCode;
	private int sortOrder;
	/**
	 * Chosen from cateIndex in resolveSortCodes; it is empty when cateIndex equals the
	 * productCodes length or falls outside 1..12.
	 */
	private String subSortCode;

	private OnStoreListener listener;

	/**
	 * Backing list shared with the adapter. It holds one Progress per record plus marker rows told
	 * apart by position: 3 while a request runs, 5 after a page that may have more or after a
	 * failure, and 6 after the last page.
	 */
	private ArrayList<Progress> listItems;
	private Button cateButton;

	/**
	 * Static, so it outlives this instance and is shared with other instances; onCreate overwrites
	 * it from the arguments.
	 */
	private static int cateIndex;

	private int sortIndex;

	private static String cateCode;
	private static String cateTitle;

	private StoreListAdapter adapter = null;
	/**
	 * Last page loaded without error; loadMoreListener requests page + 1.
	 */
	private int page = 1;

	// true once a page came back with fewer than 30 entries
	private boolean reachedEnd = false;
	/**
	 * Cached result of listener.isLoggedIn(), refreshed in updateLoginState; it picks both the
	 * menu icon and whether the menu item logs in or out.
	 */
	private boolean loggedIn = false;

	/**
	 * sortOrder used when the selected sort id is 102.
	 */
	int defaultSortOrder = 8;

	private Activity activity = null;

	private StoreLoader storeLoader = null;

	public interface OnStoreListener {

		boolean isLoggedIn();
		void login();
		void logout();
		void setLoading(boolean status);
		void openItem(BookRecord record);
		void dismissMenu();
		void openCategory();
		void onScrolled(int first);
	}

	/**
	 * Handles clicks on the category button that onCreateView installs; the host decides what
	 * opening a category means.
	 */
	private final View.OnClickListener cateClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			int id = v.getId();
			if (id == R.id.btncate) {
				StoreFragment.this.listener.openCategory();
			}
		}
	};
	/**
	 * Receives StoreLoader results on the fragment's behalf. Most paths re-read adult
	 * certification before notifyDataSetChanged, so rows reflect the stored flag.
	 */
	private final StoreLoader.StoreCallback storeCallback = new StoreLoader.StoreCallback() {

		@Override
		public void onListLoaded(ArrayList<BookRecord> items, int page, String error)
		{
			hideLoading();

			if (listItems != null)
			{
				// Drops the running-request placeholder if it is still last. Example: [rec, rec,
				// 3-row] gives len = 2, and index 2 is removed; any other last row stays.
				int len = listItems.size() - 1;
				if (len >= 0)
				{
					Progress item = listItems.get(len);
					if (item != null)
					{
						if (item.position == 3)
							listItems.remove(len);

						if (StoreFragment.this.adapter != null)
						{
							StoreFragment.this.adapter.setAdultAllowed(BookstandManager.isAdultCertified(StoreFragment.this.activity));
							StoreFragment.this.adapter.notifyDataSetChanged();
						}
					}
				}
			}

			// A loader error leaves this.page unchanged. On page 2 or later a position 5 row is
			// appended, so tapping it requests the same page again.
			if (error != null && !error.isEmpty()) {
				Toast.makeText(StoreFragment.this.activity, error, Toast.LENGTH_SHORT).show();
				if (listItems != null && page > 1) {
					Progress retryProgress = new Progress(null);
					retryProgress.setPosition(5);
					listItems.add(retryProgress);
					if (StoreFragment.this.adapter != null)
						StoreFragment.this.adapter.notifyDataSetChanged();
				}
				return;
			}

			// With no error text but no items, a position 5 row is added without notifying the
			// adapter, and the page counter is not advanced.
			if (items == null) {
				Toast.makeText(StoreFragment.this.activity, "네트워크 연결에 문제가 있습니다.\n잠시후 다시 시도하세요.(33)",  Toast.LENGTH_SHORT).show();
				if (listItems != null) {
					Progress tempProgress = new Progress(null);
					tempProgress.setPosition(5);
					listItems.add(tempProgress);
				}
				return;
			}

			// The page is recorded only on success; a fresh first page also scrolls back to the
			// top.
			StoreFragment.this.page = page;
			if (page == 1) {
				StoreFragment.this.setSelection(0);
			}

			StoreFragment.this.appendItems(items);
			// Cover downloads are requested for the whole list, not only the rows just added.
			if (storeLoader != null)
				storeLoader.downloadCovers(activity, listItems);
		}

		@Override
		public void onListStart(boolean showLoading) {
			if (showLoading)
				showLoading();
			// Position 3 marks a request in flight; onListLoaded removes it when it is still the
			// last row.
			Progress tempProgress = new Progress(null);
			tempProgress.setPosition(3);
			listItems.add(tempProgress);
			if (StoreFragment.this.adapter != null)
			{
				StoreFragment.this.adapter.setAdultAllowed(BookstandManager.isAdultCertified(activity));
				StoreFragment.this.adapter.notifyDataSetChanged();
			}
		}

		@Override
		public void onCoverProgress() {

			if (adapter == null)
				return;

			adapter.setAdultAllowed(BookstandManager.isAdultCertified(activity));
			adapter.notifyDataSetChanged();
		}

		@Override
		public void onCheckStart() {

			// Adult content is switched off while the check runs; onCheckDone sets it again from
			// the result.
			if (StoreFragment.this.adapter != null) {
				StoreFragment.this.adapter.setAdultAllowed(false);
				StoreFragment.this.adapter.notifyDataSetChanged();
			}
		}

		@Override
		public void onCheckDone(Account account, boolean isAdult) {

			// Without an account nothing is stored, and the adult flag stays as onCheckStart left
			// it in the adapter.
			if(account == null)
			{
				Toast.makeText(StoreFragment.this.activity, "네트워크 문제로 일부 계정정보를 수신받지 못했습니다.",  Toast.LENGTH_SHORT).show();
				return;
			}

			// Saves the account fields through BookstandManager before the adult flag, then
			// applies that flag to the adapter.
			BookstandManager.setEmoney(activity, account.userId);
			BookstandManager.setDevicePref(activity, account.userName, account.level);
			BookstandManager.saveBookGuid(activity, account.userName, account.token);

			BookstandManager.setAdultCertified(activity, isAdult);

			if (StoreFragment.this.adapter != null) {
				StoreFragment.this.adapter.setAdultAllowed(isAdult);
				StoreFragment.this.adapter.notifyDataSetChanged();
			}
		}
	};

	private final StoreListAdapter.MoreClickListener loadMoreListener = new StoreListAdapter.MoreClickListener() {
		@Override
		public void onMoreClick()
		{
			// After a short page, taps on the end row do nothing.
			if (!StoreFragment.this.reachedEnd) {

				if (listItems != null)
				{
					int len = listItems.size() - 1;
					if (len >= 0)
					{
						Progress tempProgress = listItems.get(len);
						if (tempProgress != null)
						{
							// A trailing position 5 row is removed first, so only the new position
							// 3 placeholder from onListStart ends the list.
							if (tempProgress.position == 5)
								listItems.remove(len);

							if (StoreFragment.this.adapter != null)
							{
								StoreFragment.this.adapter.setAdultAllowed(BookstandManager.isAdultCertified(StoreFragment.this.activity));
								StoreFragment.this.adapter.notifyDataSetChanged();
							}
						}
					}
				}

				if (StoreFragment.this.adapter != null) {
					adapter.setAdultAllowed(BookstandManager.isAdultCertified(activity));
					adapter.notifyDataSetChanged();
				}

				// Uses the static cateCode and the stored sort codes, with clearImages false, so
				// the next page extends the current query.
				loadStore(false, StoreFragment.this.page + 1, cateCode,  StoreFragment.this.sortCode,  StoreFragment.this.sortOrder,  StoreFragment.this.subSortCode);
			}
		}
	};

	@Override
	public void onPrepareOptionsMenu(Menu menu) {

		// The icon follows the cached loggedIn; updateLoginState invalidates the menu to bring it
		// here again.
		if(loggedIn)
			menu.findItem(R.id.menu_myinfo).setIcon(R.drawable.btn_login);
		else
			menu.findItem(R.id.menu_myinfo).setIcon(R.drawable.btn_dialog);

		super.onPrepareOptionsMenu(menu);
	}

	private void loadStore(boolean clearImages, int page, String subCate, String sortCode, int sortOrder, String type)
	{
		// A request for page 1 (or lower) empties the list before fetching, so stale rows are not
		// mixed with the new query.
		if(page <= 1){
			if(listItems != null)
				listItems.clear();
			if(adapter != null){
				adapter.setAdultAllowed(BookstandManager.isAdultCertified(activity));
				adapter.notifyDataSetChanged();
			}
		}

		// A new StoreLoader bound to storeCallback is created for every load.
		createStoreLoader();

		if (storeLoader != null)
			storeLoader.fetchBookList(activity, clearImages, page, subCate, sortCode, sortOrder, type);
	}

	private void showLoading(){

		if(listener != null)
			listener.setLoading(true);
	}
	private void hideLoading(){

		if(listener != null)
			listener.setLoading(false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The menu is dismissed for any selected item, including ones not handled here.
		listener.dismissMenu();
		int id = item.getItemId();

		if (id == R.id.menu_myinfo) {
			if(loggedIn)
				listener.logout();
			else
				listener.login();
		}
		else if (id == R.id.menu_search) {
			Intent searchIntent = new Intent(StoreFragment.this.activity, appClubSearch.class);
			searchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			// Request code 103; onActivityResult only defers to the superclass.
			startActivityForResult(searchIntent, 103);
		}
		return super.onOptionsItemSelected(item);
	}

	void clearCache() {
		// Calls StoreLoader's static disableCallbacks; this fragment's storeLoader reference is
		// kept.
		StoreLoader.disableCallbacks();
	}

	@Override
	public void onResume() {
		super.onResume();
		createStoreLoader();
	}

	private void createStoreLoader() {
		storeLoader = new StoreLoader(this.storeCallback);
	}

	/**
	 * Clears the login, e-money and adult flag, refreshes the menu state, then runs a store check
	 * whose results come back through onCheckStart and onCheckDone.
	 */
	void clearStore(Context ctx){
		BookstandManager.logout(ctx);
		BookstandManager.setEmoney(ctx, 0);
		BookstandManager.setAdultCertified(ctx, false);
		this.updateLoginState();
		createStoreLoader();
		storeLoader.checkStore(ctx);
	}

	/**
	 * Does nothing on a null or empty list; otherwise it only redraws rows with the current adult
	 * flag.
	 */
	void refreshList(){
		if(listItems == null)
			return;
		if(listItems.size() < 1)
			return;
		if(adapter != null){
			adapter.setAdultAllowed(BookstandManager.isAdultCertified(activity));
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * The arguments are read back in onCreate into cateIndex and sortIndex.
	 */
	static StoreFragment newInstance(int cate, int sort){

		StoreFragment f = new StoreFragment();
		Bundle args = new Bundle();
		args.putInt("store_cate", cate);
		args.putInt("store_sort", sort);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onListItemClick(ListView list, View v, int position, long id) {
		Progress item = this.adapter.getItem(position);
		if(item != null)
			listener.openItem(item.source);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Every scroll event forwards the first visible position to the host.
		ListView listview = getListView();
		if(listview != null) {
			listview.setOnScrollListener(new AbsListView.OnScrollListener() {

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {

				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					listener.onScrolled(firstVisibleItem);
				}
			});
		}
	}

	/**
	 * Resets page to 1. An out-of-range sortIndex gives sortValue 0, and a value with no case
	 * leaves sortCode and sortOrder as before.
	 */
	private void resolveSortCodes()
	{
		this.page = 1;

		int[] sortTable = ResourceIds.Tables.idOrder;
		int sortValue = 0;
		if (sortIndex < sortTable.length)
			sortValue = sortTable[sortIndex];

		switch (sortValue)
		{
		default:
			break;

		case 102:
			this.sortCode = "0";
			this.sortOrder = this.defaultSortOrder;
			break;

		case 101:
			this.sortCode = "0";
			this.sortOrder = 1;
			break;

		case 103:
		case 108:
			this.sortCode = "0";
			this.sortOrder = 6;
			break;

		case 105:
			this.sortCode = "S";
			this.sortOrder = 0;
			break;

		case 104:
			this.sortCode = "R";
			this.sortOrder = 0;
			break;

		case 106:
			this.sortCode = "E";
			this.sortOrder = 0;
			break;

		case 107:
			this.sortCode = "F";
			this.sortOrder = 0;
			break;
		}

		// A cateIndex equal to the productCodes length means no sub-sort code.
		if(cateIndex != ResourceIds.Tables.productCodes.length)
		{
			switch (cateIndex)
			{

			case 1:
				this.subSortCode = ResourceIds.Labels.labelA;
				break;

			case 2:
				this.subSortCode = ResourceIds.Labels.labelB;
				break;

			case 3:
				this.subSortCode = ResourceIds.Labels.labelC;
				break;

			case 4:
				this.subSortCode = ResourceIds.Labels.labelD;
				break;

			case 5:
				this.subSortCode = ResourceIds.Labels.labelE;
				break;

			case 6:
				this.subSortCode = ResourceIds.Labels.labelF;
				break;

			case 7:
				this.subSortCode = ResourceIds.Labels.labelG;
				break;

			case 8:
				this.subSortCode = ResourceIds.Labels.labelH;
				break;

			case 9:
				this.subSortCode = ResourceIds.Labels.labelI;
				break;

			case 10:
				this.subSortCode = ResourceIds.Labels.labelJ;
				break;

			case 11:
				this.subSortCode = ResourceIds.Labels.labelK;
				break;

			case 12:
				this.subSortCode = ResourceIds.Labels.labelL;
				break;

			default:
				this.subSortCode = "";
				break;
			}
		}
		else
			this.subSortCode = "";
	}

	private void setCateButtonText(String title)
	{
		if (this.cateButton != null)
			this.cateButton.setText(title);
	}

	/**
	 * The category fields and sortIndex are stored before the range check, so an out-of-range sort
	 * still changes state but skips the reload. Adapter mode: id 107 gives 11, id 102 gives 14,
	 * and any other id gives 10.
	 */
	void setCategory(String title, String id, int group, int sort) {

		cateIndex = group;
		this.sortIndex = sort;
		cateCode = id;
		cateTitle = title;
		if(ResourceIds.Tables.idOrder.length <= sort)
			return;

		int[] sortTable = ResourceIds.Tables.idOrder;
		if (this.adapter != null)
			this.adapter.setMode(sortTable[sort] == 107 ? 11 : sortTable[sort] == 102 ? 14 : 10);
		setCateButtonText(cateTitle);
		resolveSortCodes();
		loadStore(true, 1, cateCode, this.sortCode, this.sortOrder, this.subSortCode);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onAttach(Activity activity) {

		super.onAttach(activity);
		this.activity = activity;
		try{
			// A host that does not implement OnStoreListener fails here with a rethrown
			// ClassCastException.
			listener = (OnStoreListener)activity;
		}catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()  + " must implement OnArticleSelectedListener");
		}
	}

	void updateLoginState(){

		// Needs listener, which onAttach sets before this can run.
		loggedIn = listener.isLoggedIn();
		Activity act = this.getActivity();
		if(act != null)
			act.invalidateOptionsMenu();
	}

	@Override
	public void onStart() {
		// Login state is refreshed before super.onStart, ahead of the menu being prepared.
		updateLoginState();
		super.onStart();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Static category fields are reset on every creation; cateCode becomes empty, so the first
		// load has no category id.
		cateTitle = getString(R.string.cate);
		Bundle args = this.getArguments();
		if (args != null)
		{
			StoreFragment.cateIndex = args.getInt("store_cate");
			this.sortIndex = args.getInt("store_sort");
		}
		StoreFragment.cateCode = "";
		this.page = 1;
	}

	private void appendItems(ArrayList<BookRecord> list) {

		if (listItems == null)
			this.listItems = new ArrayList<>();
		if(list != null){
			for(BookRecord o : list){
				if(o == null)
					continue;
				Progress item = new Progress(o);
				listItems.add(item);
			}
		}

		// Example: a 30-record page sets reachedEnd false and adds a position 5 row, while 12
		// records add a 6 row. Null records are skipped, but they still count toward the size.
		reachedEnd = list != null && list.size() < 30;

		Progress temp = new Progress(null);
		temp.setPosition(reachedEnd ? 6 : 5);
		listItems.add(temp);

		adapter.setAdultAllowed(BookstandManager.isAdultCertified(activity));
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.activity_main, menu);
		// The genre item from the shared menu resource is hidden here.
		menu.findItem(R.id.menu_genre).setVisible(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The custom action bar layout is installed first, since btncate is looked up in the
		// activity afterwards.
		ActionBar ABar = activity.getActionBar();
		if(ABar != null) {
			ABar.setCustomView(R.layout.button_layout);
			ABar.setDisplayShowCustomEnabled(true);
		}

		// In debug mode the button is hidden and gets no click listener or text.
		cateButton = activity.findViewById(R.id.btncate);
		if (!BookstandManager.isDebugMode()){
			cateButton.setVisibility(View.VISIBLE);
			cateButton.setOnClickListener(cateClickListener);
			cateButton.setBackgroundResource(R.drawable.rombtncatebg);
			cateButton.setText(cateTitle);
		} else
			cateButton.setVisibility(View.GONE);

		// Each view creation starts a new list and adapter, so earlier rows are dropped.
		listItems = new ArrayList<>();
		adapter = new StoreListAdapter(inflater.getContext(), listItems, loadMoreListener);
		setListAdapter(adapter);

		// A sortIndex past the end of the table is reset to 0 before the table is read.
		if(ResourceIds.Tables.idOrder.length <= sortIndex){
			sortIndex = 0;
		}

		int[] sortTable = ResourceIds.Tables.idOrder;
		if (this.adapter != null)
			this.adapter.setMode(sortTable[sortIndex] == 107 ? 11 : sortTable[sortIndex] == 102 ? 14 : 10);

		resolveSortCodes();
		loadStore(true, 1, cateCode, this.sortCode, this.sortOrder, this.subSortCode);

		// Returns the list view supplied by ListFragment.
		return super.onCreateView(inflater, container, savedInstanceState);
	}
}
