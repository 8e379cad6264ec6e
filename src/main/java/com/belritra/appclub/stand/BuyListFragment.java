/*
 * A list fragment that shows the user's purchased books from one of two lists: books, for the
 * registration-date, title and author sort modes, and secondBooks, for the expire-date mode.
 * loadBooks fills both lists from a StandDataLoader. onResume triggers it when the shared
 * reloadNeeded flag is set or when the signed-in user id differs from the loader's cache path.
 * Sort changes go through applySort, which flips or resets the direction and runs LoadBooksTask to
 * re-sort and rebind the list. Search mode fills filteredBooks from both lists and binds
 * FilteredBookAdapter. sortMode, sortAscending, reloadNeeded and searchActive are static, so every
 * instance, adapter and comparator reads the same values.
 */
package com.belritra.appclub.stand;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import app.model.BookEntry;
import app.store.BookstandManager;

import com.bms.romanceg.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

// 구매목록
public class BuyListFragment extends ListFragment {

	/**
	 * The host activity must implement this; onAttach casts to it. onDetailBook2 receives the
	 * tapped book's productId, available flag and adult flag, and onReload2 receives the sort mode
	 * just before a reload starts.
	 */
	public interface BookListener {
		public void onDetailBook2(String book_id, boolean is_serial, boolean is_adult);
		public void onReload2(int sort_mode);
	}
	private BookListener listener; // 구독도서 선택 처리 리스너
	private ArrayList<BookEntry> books; // 가지고 있는 구독도서
	/**
	 * The list bound in the expire-date sort mode; books is bound in the other three modes.
	 */
	private ArrayList<BookEntry> secondBooks; // 가지고 있는 구독도서
	/**
	 * FilteredBookAdapter is built on this list object, so filterBooks clears and refills it in
	 * place and then builds a new adapter.
	 */
	private ArrayList<BookEntry> filteredBooks = null; // 검색에서 선택된 도서들
    private Activity activity = null;
    private ProgressDialog progressDialog;
    /**
     * Kept so that onResume can compare its cache path with the current user id; it stays null
     * until the first loadBooks call.
     */
    private StandDataLoader loader = null; // 로딩 작업처리기

    private final static int SORT_MODE_REG_DATE = 1; // 등록일 순서로 정렬
	private final static int SORT_MODE_TITLE = 2; // 제목 순서로 정렬
	private final static int SORT_MODE_AUTHOR = 3; // 저자 순서로 정렬
	private final static int SORT_MODE_EXPIRE_DATE = 4; // 열람 기간 순서로 정렬
    /**
     * Static, so the mode and the three flags below are shared by all instances and outlive a
     * recreated fragment.
     */
    private static int sortMode = SORT_MODE_REG_DATE;
    private static boolean sortAscending = false; // true: 오름차순, false: 내림차순
    private static boolean reloadNeeded = false; // 다시 읽을 필요가 있는가?
    private static boolean searchActive = false; // 검색 활성화 상태인가?


    // 구독도서 데이터 읽기
    private void loadBooks(final boolean useSecondBooks) {
    	StandDataLoader.LoadListener listener = new StandDataLoader.LoadListener() {        	
        	@Override
        	public void onLoadStarted() {
        		// progressDialog is created in onCreate, so loadBooks must not run before it.
        		progressDialog.show();
        		
        		// 새로 표시한다.
        		if (books == null) {
        			books = new ArrayList<>();
        		} else {
        			// The lists are cleared rather than replaced because a previously bound
        			// adapter still wraps these list objects.
        			books.clear();
        		}
        		if (secondBooks == null) {
        			secondBooks = new ArrayList<>();
        		} else {
        			secondBooks.clear();
        			if (getListAdapter() instanceof ArrayAdapter) { ((ArrayAdapter<?>) getListAdapter()).notifyDataSetChanged(); }
        		}        		
            	getListView().deferNotifyDataSetChanged();
        	}
 
        	@Override
        	public void onLoadFinished(ArrayList<BookEntry> books, ArrayList<BookEntry> secondBooks) {
        		progressDialog.hide();

        		// 표시할 목록을 읽지 못한 경우에만 연결 오류를 알린다.
        		String msg = "인터넷 연결에 문제가 발생했습니다.\n인터넷 연결을 확인해 주세요.";
        		String booksMsg;
        		if (books != null) {
        			BuyListFragment.this.books.addAll(books);
        			booksMsg = null;
        		} else if (useSecondBooks == false) {
        			booksMsg = "인터넷 연결에 문제가 발생했습니다.\n인터넷 연결을 확인해 주세요.";
        		} else {
        			booksMsg = null;
        		}
        		// For example, in expire-date mode with a null secondBooks result, the initial
        		// error text is kept, while a null books result in that mode raises no error.
        		if (secondBooks != null) {
        			BuyListFragment.this.secondBooks.addAll(secondBooks);
        			msg = booksMsg;
        		} else if (useSecondBooks == false) {
        			msg = booksMsg;
        		}

        		// An empty displayed list replaces any error text with the no-books notice.
        		if (useSecondBooks) {
        			setListAdapter(new BookAdapter(activity, BuyListFragment.this.secondBooks));
        			if (BuyListFragment.this.secondBooks.size() < 1) {
        				msg = "구매하신 책이 없습니다.";
        			}
        		} else {
        			setListAdapter(new BookAdapter(activity, BuyListFragment.this.books));
        			if (BuyListFragment.this.books.size() < 1) {
        				msg = "구매하신 책이 없습니다.";
        			}
        		}
        		if (msg != null) {
        			Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
        		}
        		
        		// Only the list the current mode shows is sorted. The adapter wraps this same list
        		// object, so sorting it in place after setListAdapter still reorders the rows.
        		if (sortMode == BuyListFragment.SORT_MODE_EXPIRE_DATE) {
                	if (BuyListFragment.this.secondBooks.size() > 0) { Collections.sort(BuyListFragment.this.secondBooks, new BookComparator()); }	
            	} else {
                	if (BuyListFragment.this.books.size() > 0) { Collections.sort(BuyListFragment.this.books, new BookComparator()); }
            	}                               	
            	getListView().deferNotifyDataSetChanged();
        	}
    	};
    	    	
    	// A new loader replaces the previous one on every load, so onResume compares against the
    	// latest cache path.
    	loader = new StandDataLoader(listener);
    	loader.loadData(activity);    	
	}
			
	/**
	 * Sorts, on a pool thread, a copy of the list the current mode shows; onPostExecute puts it
	 * back. Returns the no-books notice for an empty list and null otherwise.
	 */
	private class LoadBooksTask extends AsyncTask<Void, Void, String> {	
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
            progressDialog.show();
		}

		/**
		 * The sort runs on a copy so that the list bound to the adapter is not reordered off the
		 * main thread; target records which field receives the result.
		 */
		private ArrayList<BookEntry> sorted = null; // 정렬된 사본
		private ArrayList<BookEntry> target = null; // 사본을 되돌려 놓을 목록

		@Override
		protected String doInBackground(Void... params) {
			if (sortMode == BuyListFragment.SORT_MODE_EXPIRE_DATE ) {
				// An empty list returns the notice and leaves sorted null, so onPostExecute writes
				// nothing back.
				if (BuyListFragment.this.secondBooks.size() == 0) { return "구매하신 책이 없습니다."; }
	            if (BuyListFragment.this.secondBooks.size() > 0) { target = BuyListFragment.this.secondBooks; sorted = new ArrayList<>(target); Collections.sort(sorted, new BookComparator()); }
	        } else {
		        if (BuyListFragment.this.books.size() == 0) { return "구매하신 책이 없습니다."; }
		        if (BuyListFragment.this.books.size() > 0) { target = BuyListFragment.this.books; sorted = new ArrayList<>(target); Collections.sort(sorted, new BookComparator()); }
	        }
			return null;
		}

		@Override
		protected void onPostExecute(String msg) {
			super.onPreExecute();

			// When a notice is returned the adapter stays null and, outside search, setListAdapter
			// receives null.
			if (sorted != null) { target.clear(); target.addAll(sorted); }
			BookAdapter adapter = null;
			if (msg == null) { 
				if (sortMode == BuyListFragment.SORT_MODE_EXPIRE_DATE) {
					adapter = new BookAdapter(activity, BuyListFragment.this.secondBooks); 
				} else { 
					adapter = new BookAdapter(activity, BuyListFragment.this.books); 
				}
			} else {
				Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
			}
			
			// In search mode the filtered list is bound instead of the sorted one, and this task
			// does not re-sort it.
			setListAdapter(searchActive ? new FilteredBookAdapter(activity) : adapter);

			progressDialog.hide();
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}	
	}
	    

    // 다시 읽기 플래그를 활성화한다.
    void reload() {
    	// Only raises the shared flag. The list is read again the next time onResume runs.
    	BuyListFragment.reloadNeeded = true;
    }

    
    // 도서 필터링
    void filterBooks(String word) {
        // 검색어에 있는 모든 도서들 모음
        if (filteredBooks == null) {
            // Both branches leave filteredBooks empty, so an early return below shows no matches.
            filteredBooks = new ArrayList<>();
        } else {
        	filteredBooks.clear();
        }
        
    	// With both lists null or empty, the method returns before any adapter is rebuilt.
    	if ((books == null || books.size() <= 0) && (secondBooks == null || secondBooks.size() <= 0) ) { return; }
    	
        // An empty word takes every entry, with secondBooks first and books after it. The result
        // is sorted and bound only while search is active; otherwise filteredBooks is just
        // prepared.
        if (word == null || word.length() <= 0) {
    		filteredBooks.addAll(secondBooks); filteredBooks.addAll(books); 
    		if (searchActive) {
    			Collections.sort(filteredBooks, new BuyListFragment.BookComparator());
    			setListAdapter(new FilteredBookAdapter(activity));
    		} 
    		return;
    	}

    	// Pattern.quote makes the word literal, and the surrounding .* lets String.matches, which
    	// needs a whole-string match, succeed on a substring. For example, the word a.b matches
    	// only titles or authors containing the exact text a.b.
    	String pattern = String.format(Locale.KOREA, ".*%s.*", Pattern.quote(word));
    	if (books != null) {
    		for (BookEntry book : books) {
	            if (book.title.matches(pattern) || book.author.matches(pattern)) {
	            	filteredBooks.add(book);
	            }
	        }
    	}
    	// Matches from secondBooks are appended after those from books before sorting.
    	for (BookEntry book : secondBooks) {
            if (book.title.matches(pattern) || book.author.matches(pattern)) {
            	filteredBooks.add(book);
            }
            Collections.sort(filteredBooks, new BuyListFragment.BookComparator());            
        }
        // The adapter is rebuilt only while search is active, so calling this with search off
        // updates filteredBooks without touching the view.
        if (searchActive) { setListAdapter(new FilteredBookAdapter(activity)); }
        
    }


    /**
     * A non-static inner class, so it reads the fragment's filteredBooks field directly instead of
     * keeping its own list.
     */
    class FilteredBookAdapter extends ArrayAdapter<BookEntry> {
        LayoutInflater inflater;
        Activity activity;

        FilteredBookAdapter(Activity activity) {
            super(activity, R.layout.simple_list_item_single_choice, filteredBooks);

            this.activity = activity;
            inflater = activity.getLayoutInflater();
        }

        @Override
    	public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
	        if (row == null) {
	            row = inflater.inflate(R.layout.simple_list_item_single_choice, parent, false);
	        }
	        // With no matches, the row is returned unfilled.
	        if (filteredBooks.size() == 0) { return row; }

	        BookEntry book = filteredBooks.get(position);

            TextView tvTitle = row.findViewById(R.id.cell_book_title);
            if (tvTitle != null) {
                tvTitle.setText(book.title);
            }            

            TextView tvAuthor = row.findViewById(R.id.cell_book_author);
            if (tvAuthor != null) {
                tvAuthor.setText(book.author);
            }            
                        
            TextView tvDate = row.findViewById(R.id.cell_book_date);
            if (tvDate != null) {                	
                tvDate.setText(book.date.substring(0, 11)); // yyyy으로 하려면 0 ~4, yyyy-MM-dd으로 하려면 0~11
            }            
            
            // 시리즈 여부에 따라 회차정보인지 연재돤 책인지를 구분해서 표시함.
            ImageView ivIsSerial = row.findViewById(R.id.cell_img_book_is_serial);
            if (ivIsSerial != null) {
                // The icon is shown only for available books; book.kind picks which drawable is
                // used.
                if (book.available) {
                	ivIsSerial.setVisibility(View.VISIBLE);
                    if (book.kind == 503) {
                    	ivIsSerial.setImageResource(R.drawable.icon_comic); // 만화 아이콘 표시
                    } else {
                    	ivIsSerial.setImageResource(R.drawable.icon_serial); // 시리즈물 책 아이콘 표시
                    }
                } else {
                	ivIsSerial.setVisibility(View.GONE);
                }
            } 
            
            return row;
    	}
    }
	
	
	// 구독도서목록 셀 어댑터 정의
	static class BookAdapter extends ArrayAdapter<BookEntry> {
	    ArrayList<BookEntry> items;
        LayoutInflater inflater;
        Activity activity;

        BookAdapter(Activity activity, ArrayList<BookEntry> items) {
            super(activity, R.layout.simple_list_item_single_choice, items);

            this.activity = activity;
            inflater = activity.getLayoutInflater();
            this.items = items;
        }

        @Override
    	public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
	        if (row == null) {
	            row = inflater.inflate(R.layout.simple_list_item_single_choice, parent, false);
	        }
	        
	       	ImageView ivIsSerial = row.findViewById(R.id.cell_img_book_is_serial);
	        // In search mode every row shows the icon. Outside it, the icon is visible only in the
	        // expire-date mode, at the branch further down.
	        if (searchActive) {
	    		if (items.size() == 0) { return row; }
	    		
		        BookEntry book = items.get(position);
		        
	            TextView tvTitle = row.findViewById(R.id.cell_book_title);
	            if (tvTitle != null) {
	                tvTitle.setText(book.title);
	            }            
	
	            TextView tvAuthor = row.findViewById(R.id.cell_book_author);
	            if (tvAuthor != null) {
	                tvAuthor.setText(book.author);
	            }
	                        
	            TextView tvDate = row.findViewById(R.id.cell_book_date);
	            if (tvDate != null) {                	
	                tvDate.setText(book.date.substring(0, 11)); // yyyy으로 하려면 0 ~4, yyyy-MM-dd으로 하려면 0~11
	            }
	            
	            if (ivIsSerial == null) { return row; }
				ivIsSerial.setVisibility(View.VISIBLE);
	            if (book.kind == 503) {
					ivIsSerial.setImageResource(R.drawable.icon_comic);
				} else {
					ivIsSerial.setImageResource(R.drawable.icon_serial);
				}
	            
	        } else {
		        BookEntry book = null;
		        if (sortMode == BuyListFragment.SORT_MODE_EXPIRE_DATE) {
			        if (position >= 0 && items.size() > position) { book = items.get(position); }
		        } else {
			        if (position >= 0 && items.size() > position) { book = items.get(position); }			        		
		        }
	        	// A position outside the list gives an unfilled row instead of an exception.
	        	if (book == null) { return row; }

	            TextView tvTitle = row.findViewById(R.id.cell_book_title);
	            if (tvTitle != null) {
	                tvTitle.setText(book.title);
	            }            
	
	            TextView tvAuthor = row.findViewById(R.id.cell_book_author);
	            if (tvAuthor != null) {
	                tvAuthor.setText(book.author);
	            }
	                        
	            TextView tvDate = row.findViewById(R.id.cell_book_date);
	            if (tvDate != null) {                	
	                tvDate.setText(book.date.substring(0, 11)); // yyyy으로 하려면 0 ~4, yyyy-MM-dd으로 하려면 0~11
	            }            
	            
	            // 시리즈 여부에 따라 회차정보인지 연재돤 책인지를 구분해서 표시함.
	            if (ivIsSerial == null) { return row; }

				if (sortMode != BuyListFragment.SORT_MODE_EXPIRE_DATE) { 
					ivIsSerial.setVisibility(View.GONE);
				} else {
					ivIsSerial.setVisibility(View.VISIBLE);
					if (book.kind == 503) { ivIsSerial.setImageResource(R.drawable.icon_comic); }
					else { ivIsSerial.setImageResource(R.drawable.icon_serial); }
				}
	        }
            
            return row;
    	}
	}
	
	
	// 구독도서 비교자
	static class BookComparator implements Comparator<BookEntry> {
        /**
         * The key is chosen at call time from the static searchActive and sortMode. Dates are
         * parsed as yyyy-MM-dd HH:mm:ss, and with sortAscending false the newest date comes first.
         */
        @Override
		public int compare(BookEntry b1, BookEntry b2) {
        	if (!searchActive) {
	        	if (sortMode == BuyListFragment.SORT_MODE_REG_DATE) { // 등록일 기준
	                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREA);
	                Date regDate1;
					try {
						regDate1 = formatter.parse(b1.date);
		        		Date regDate2 = formatter.parse(b2.date);
		        		if (sortAscending) {
		        			return regDate1.compareTo(regDate2);
		        		} else {
		        			return regDate2.compareTo(regDate1);
		        		}
					} catch (ParseException e) {
						e.printStackTrace();
						return 0;
					}
	        	} else if (sortMode == BuyListFragment.SORT_MODE_TITLE) {
	        		// Titles and authors are ordered by String.compareTo, which compares UTF-16
	        		// code units; with sortAscending false the order is b1 before b2 for a lower
	        		// value.
	        		if (sortAscending) {
	        			return b2.title.compareTo(b1.title);
	        		} else {
	        			return b1.title.compareTo(b2.title);
	        		}        		
	        	} else if (sortMode == BuyListFragment.SORT_MODE_AUTHOR) {
	        		if (sortAscending) {
	        			return b2.author.compareTo(b1.author);
	        		} else {
	        			return b1.author.compareTo(b2.author);
	        		}        		
	        	} else if (sortMode == BuyListFragment.SORT_MODE_EXPIRE_DATE) {
	        		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREA);
	                Date regDate1;
					try {
						regDate1 = formatter.parse(b1.date);
		        		Date regDate2 = formatter.parse(b2.date);
		        		if (sortAscending) {
		        			return regDate1.compareTo(regDate2);
		        		} else {
		        			return regDate2.compareTo(regDate1);
		        		}
					} catch (ParseException e) {
						e.printStackTrace();
					}
	        	}
        	} else { // 검색 기준
            	SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREA);
                Date regDate1;
				try {
					regDate1 = formatter.parse(b1.date);
	        		Date regDate2 = formatter.parse(b2.date);
	        		if (sortAscending) {
	        			return regDate1.compareTo(regDate2);
	        		} else {
	        			return regDate2.compareTo(regDate1);
	        		}
				} catch (ParseException e) {
					e.printStackTrace();
				}        		
        	}
			// Also reached when sortMode is none of the four modes. Strings in the same
			// fixed-width date format order like the dates they hold, so b2 before b1 puts the
			// latest first.
			return b2.date.compareTo(b1.date); // 기본적으로 등록일자를 기준으로 가장 최근의 도서를 맨 앞에 배치함.
		}		
	}
	
	
    // 정렬방식 변경
    public void setSortMode(int sortMode) {
    	// forceSort is false, so choosing the current mode again flips the direction.
    	applySort(sortMode, false);
    }
    
    // 셀 선택시 동작 정의
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
		try {
			ConnectivityManager connectMgr = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);     
			NetworkInfo mobileWifi = connectMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo mobileNetwork = connectMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			// With neither Wi-Fi nor mobile data connected, the tap is silently ignored.
			if ((mobileWifi == null || !mobileWifi.isConnected()) && (mobileNetwork == null || !mobileNetwork.isConnected())) { return; }
			BookEntry book = null;
			// The position indexes the same list that the bound adapter shows, chosen by the same
			// searchActive and sortMode tests.
			if (searchActive) { book = filteredBooks.get(position); } 
			else if (sortMode == BuyListFragment.SORT_MODE_EXPIRE_DATE) { book = secondBooks.get(position); }
			else { book = books.get(position); }			
			if (book != null) {
				listener.onDetailBook2(book.productId, book.available, book.adult); 
			}
		} catch (Exception e) {
			// Any exception, including an index outside the list, produces the connection notice.
			Toast.makeText(activity, "인터넷 연결에 문제가 발생했습니다.\n인터넷 연결을 확인해 주세요.", Toast.LENGTH_SHORT).show();
		}
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {			
			case android.R.id.home:
				// Home pops this fragment off the back stack, and the item is still passed on to
				// the superclass.
				getParentFragmentManager().popBackStack();
		}
		return super.onOptionsItemSelected(item);		
	}
	
	@Override
    public void onStart() {
    	super.onStart();
	}
	
	
    @Override
	public void onResume() {
		super.onResume();
		
		// 현재 갭리에 표시된 책들과 사용자가 바뀌었을 경우에는 다시 읽는다.
		if (loader != null) {
			String curUid = BookstandManager.getUserId(activity);
			String loadedUid = loader.getCachePath();
			// The check runs only when both the current user id and the loader's cache path are
			// non-empty, and they are compared ignoring case; a mismatch forces a reload.
			if (curUid != null && curUid.length() > 0 && loadedUid != null && loadedUid.length() > 0) { 
				if (!curUid.equalsIgnoreCase(loadedUid)) { BuyListFragment.reloadNeeded = true; }
			}
		}
		
		// 구매목록을 다시 읽어야 할 경우 다시 읽는다.
		if (BuyListFragment.reloadNeeded) {
            // Cleared before loading, so the next onResume does not reload again unless reload()
            // is called or the user changes.
            BuyListFragment.reloadNeeded = false;
        	
        	searchActive = false; // 검색기능을 비활성화 한다.
        	if (filteredBooks != null) { filteredBooks.clear(); } // 검색기능을 위한 내부 데이터를 초기화한다.
        	if (listener != null) { listener.onReload2(sortMode); } // 재로딩 리스너 호출
        	// The expire-date mode loads for the secondBooks display, and every other mode loads
        	// for the books display.
        	loadBooks((sortMode == BuyListFragment.SORT_MODE_EXPIRE_DATE ? true : false));
        }
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
    public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
		
        try {
			listener = (BookListener) activity;
		} catch (ClassCastException e) {
            // The cast failure is rethrown with the host's description, so attaching to an
            // activity without BookListener fails at once.
            throw new ClassCastException(activity.toString() + " must implement onDetailBook() and onReload()");
		}    	
	}    

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

    	// Uses the activity stored by onAttach, so onAttach must have run first; the dialog cannot
    	// be cancelled by the user.
    	progressDialog = new ProgressDialog(activity);
    	progressDialog.setMessage("구매목록을 가져옵니다...");
    	progressDialog.setIndeterminate(true);
    	progressDialog.setCancelable(false);

    	// Starts empty so that filterBooks and FilteredBookAdapter always have a list to work on.
    	filteredBooks = new ArrayList<BookEntry>();
    }
	
    @Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	inflater.inflate(R.menu.menu_buy_list, menu);
    	super.onCreateOptionsMenu(menu, inflater);
	}
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true); // 앱 옵션 대상으로 정의
		
		// 액션바 설정
    	if (activity != null) {
            ActionBar actionBar = activity.getActionBar();
            if (actionBar != null) {
                actionBar.setTitle("구매목록");
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
    	}
		return super.onCreateView(inflater, container, savedInstanceState);
	}
     
    @Override
	public void onDestroy() {
    	// Dismissed here so that the dialog does not outlive the fragment.
    	if (progressDialog != null) { progressDialog.dismiss(); }
    	super.onDestroy();
	}
    
    // 정렬 정의
    private void applySort(int sortMode, boolean forceSort) {    	    	
    	// 정렬조건이 기존조건과 같을 경우에는 정렬순서만 변경한다.
    	if (BuyListFragment.sortMode == sortMode && !forceSort) {	    		    		
    		// The same mode without force toggles the direction; a different mode, or a forced
    		// sort, resets it to false.
    		sortAscending = !sortAscending;
    	} else { // 아닐 경우에는 기본 정렬순서로 설정한다.
    		sortAscending = false;
    	}
    	
    	BuyListFragment.sortMode = sortMode;    	
    	// Runs on the shared pool rather than the default serial executor.
    	new LoadBooksTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
    
    
    // 검색관련
    void setSearchActive(boolean searchActive) { 
    	BuyListFragment.searchActive = searchActive; 

    	// Turning search on calls filterBooks with an empty word, which shows every book from both
    	// lists ordered by date; turning it off binds the current mode's list.
    	if (BuyListFragment.searchActive) { filterBooks(""); }
    	else { setListAdapter(((sortMode == BuyListFragment.SORT_MODE_EXPIRE_DATE) ? new BookAdapter(activity, secondBooks) : new BookAdapter(activity, books) )); }
    }    
}
