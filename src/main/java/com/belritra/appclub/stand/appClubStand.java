/*
 * Hosts the user's book stand: one container swaps a bookshelf fragment and a purchase list
 * fragment under two tabs, and a side drawer lists the books of one series. The currentTab field
 * decides whether the shared sort buttons write standCategory, which is saved to preferences, or
 * buyListCategory, which is only kept in memory. Fragment callbacks fill the drawer through
 * seriesItems and its adapter. They also open books, report download progress and start purchases.
 * Results from the activities started here come back through onActivityResult by request code, and
 * some of them finish the activity. onCreate must bind the views and categoryPrefs before
 * updateSortButtons runs, and onResume must look up the drawer before any drawer check.
 */
package com.belritra.appclub.stand;

import android.app.ActionBar;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;

import app.model.Progress;
import app.store.AppRestarter;
import app.store.AppUtils;
import app.store.BookFileCache;
import app.store.BookRecord;
import app.store.BookstandManager;

import com.bms.romanceg.R;
import com.belritra.appclub.ApplicationClass;
import com.belritra.appclub.appClubSerialDetail;
import com.belritra.appclub.appclubMore;
import com.belritra.appclub.store.BuyBookActivity;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class appClubStand extends androidx.fragment.app.FragmentActivity implements BookShelfFragment.ShelfCallback, BuyListFragment.BookListener {
   // Higher volume first; equal volumes by title, descending
   private static final Comparator<Progress> VOLUME_DESC = new Comparator<Progress>() {
      @Override
      public int compare(Progress first, Progress second) {
         BookRecord secondBook = second.source;
         BookRecord firstBook = first.source;
         int diff = secondBook.volume - firstBook.volume;
         if (diff != 0) {
            return diff;
         }
         // Ties compare second against first, ignoring case, so "Beta" sorts before "alpha".
         return secondBook.title.compareToIgnoreCase(firstBook.title);
      }

      @Override
      protected void finalize() throws Throwable {
         super.finalize();
      }
   };
   // Lower volume first; equal volumes by title, descending
   private static final Comparator<Progress> VOLUME_ASC = new Comparator<Progress>() {
      @Override
      public int compare(Progress first, Progress second) {
         BookRecord firstBook = first.source;
         BookRecord secondBook = second.source;
         // Worked example: with volumes 3 and 5, first minus second gives 3 - 5 = -2, so volume 3
         // sorts first.
         int diff = firstBook.volume - secondBook.volume;
         if (diff != 0) {
            return diff;
         }
         // The arguments are swapped here too, so equal volumes order their titles the same way as
         // in VOLUME_DESC.
         return secondBook.title.compareToIgnoreCase(firstBook.title);
      }

      @Override
      protected void finalize() throws Throwable {
         super.finalize();
      }
   };
   Button standButton;
   Button buyListButton;
   private TextView searchText;
   private LinearLayout searchLayout;
   private EditText searchEdit;
   private ImageButton sortOrderButton;
   /**
    * Stand sort category. Values 1, 2 and 3 select the new, title and author buttons in
    * updateSortButtons. The serial button sets 0, which no case there matches. onCreate loads the
    * value with a default of 1, and updateSortButtons saves it only while the stand tab is
    * showing.
    */
   int standCategory;
   /**
    * Holds the "lastbook" number, which the read-last menu and request code 106 use to find a book
    * on the shelf.
    */
   SharedPreferences bookPrefs;
   private ApplicationClass application;
   Button editButton;
   TextView editLabel;
   LinearLayout topMenu;
   Button sortNewButton;
   Button sortTitleButton;
   Button sortAuthorButton;
   Button sortSerialButton;
   /**
    * Preference file whose only key is "lastcategory". It is read in onCreate and written in
    * updateSortButtons.
    */
   SharedPreferences categoryPrefs;
   /**
    * Shelf delete-selection mode. The edit button toggles it, and back, or a switch to the
    * purchase tab, clears it.
    */
   boolean deleteMode = false;
   /**
    * Gates loadShelfFragment so it replaces the container only once per true value. onStart sets
    * it back to true.
    */
   boolean needShelfLoad = true;
   /**
    * While true, the stand tab's edit and sort buttons only show a toast and change nothing.
    */
   boolean downloading = false;
   private DrawerLayout drawerLayout = null;
   private View drawerView = null;
   // 2100: stand tab, 2101: purchase list tab
   private int currentTab = 2100;
   /**
    * Purchase list sort mode. Values 1 to 4 match the new, title, author and serial buttons.
    * onCreate sets 1 and onReload2 overwrites it.
    */
   private int buyListCategory = 0;
   /**
    * Created on first use in showBuyListFragment and then reused, so its state lasts across tab
    * switches.
    */
   BuyListFragment buyListFragment = null;
   /**
    * Created in loadShelfFragment and reused. Many paths null-check it before they forward calls.
    */
   BookShelfFragment shelfFragment = null;
   /**
    * Picks VOLUME_DESC when true and VOLUME_ASC when false for the drawer list. It is persisted
    * through AppUtils.
    */
   private boolean sortDown = true;
   private ImageButton settingButton = null;
   /**
    * Blocks a second book open while one is in flight. onResume, request code 106 and the
    * early-exit paths of the read-last menu clear it.
    */
   private boolean openingBook = false;
   /**
    * Refilters the purchase list after every text change with the whole field contents. Because
    * setText("") also fires this, clearing the field refilters with an empty query.
    */
   TextWatcher searchWatcher = new TextWatcher() {
      @Override
      public void afterTextChanged(Editable editable) {
         if (buyListFragment != null) {
            buyListFragment.filterBooks(searchEdit.getText().toString());
         }
      }

      @Override
      public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence sequence, int start, int before, int count) {
      }
   };
   /**
    * Returns false even for Enter, so the key event still reaches the EditText after the keyboard
    * is hidden.
    */
   View.OnKeyListener searchKeyListener = new View.OnKeyListener() {
      @Override
      public boolean onKey(View view, int keyCode, KeyEvent event) {
         // Enter key pressed: hide the keyboard
         if (event.getAction() == 0 && keyCode == 66) {
            InputMethodManager imm = (InputMethodManager) getSystemService("input_method");
            if (imm != null) {
               imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
            }
         }
         return false;
      }
   };
   /**
    * A single listener shared by the bottom menu, the tabs, the sort buttons, the search controls
    * and the series order toggle, dispatched by view id.
    */
   View.OnClickListener clickListener = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
         InputMethodManager imm = (InputMethodManager) getSystemService("input_method");
         switch (view.getId()) {
            case R.id.btn_buylist:
               // A repeated tap returns here. Without it a second replace and back stack entry
               // would be pushed.
               if (currentTab == 2101) {
                  return;
               }
               currentTab = 2101;
               // Runs after currentTab changes, so the buttons reflect buyListCategory rather than
               // standCategory.
               updateSortButtons();
               // Visibility 0 shows and 8 hides. On this tab the edit button stays but its label
               // goes, and the search entry text appears in its place.
               editButton.setVisibility(0);
               editLabel.setVisibility(8);
               searchText.setVisibility(0);
               searchLayout.setVisibility(8);
               // The serial sort button appears only outside debug mode and when
               // AppUtils.isNotFlagged returns true.
               if (BookstandManager.isDebugMode() || !AppUtils.isNotFlagged()) {
                  sortSerialButton.setVisibility(8);
               } else {
                  sortSerialButton.setVisibility(0);
               }
               if (buyListFragment != null) {
                  buyListFragment.setSearchActive(false);
               }
               if (imm != null) {
                  imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
               }
               // Leaves series edit mode with applyToItems false, so only the icon is reset and
               // the items' finished flags stay as they are.
               if (seriesEditMode) {
                  seriesEditMode = false;
                  updateEditMode(false, false);
               }
               if (deleteMode) {
                  deleteMode = false;
                  editLabel.setText(getResources().getString(R.string.edit));
               }
               standButton.setSelected(false);
               standButton.setTextSize(17.0F);
               buyListButton.setSelected(true);
               buyListButton.setTextSize(18.0F);
               topMenu.setVisibility(0);
               // The buy list goes on the back stack, which the stand tab later pops to bring the
               // shelf back.
               showBuyListFragment();
               break;
            case R.id.btn_cancel_search:
               if (topMenu != null) {
                  topMenu.setVisibility(0);
                  searchLayout.setVisibility(0);
               }
               if (searchLayout != null) {
                  searchLayout.setVisibility(8);
               }
               if (searchEdit != null) {
                  // Clearing the text fires searchWatcher before search is turned off on the
                  // fragment.
                  searchEdit.setText("");
               }
               if (buyListFragment != null) {
                  buyListFragment.setSearchActive(false);
               }
               if (imm != null && searchEdit != null) {
                  imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
               }
               break;
            case R.id.menu_setting: {
               Intent intent = new Intent(appClubStand.this, appclubMore.class);
               intent.addFlags(65536);
               // Request code 105 has no branch of its own in onActivityResult, so only the shared
               // store and serial handling at its end applies.
               startActivityForResult(intent, 105);
               break;
            }
            case R.id.menu_store:
               // Hands a null result to the store flow, then closes this screen.
               BookstandManager.setStoreResult(appClubStand.this, null);
               finish();
               break;
            case R.id.series_updown:
               setSeriesSortDown(!sortDown);
               break;
            case R.id.txt_search:
               showSearch();
               break;
            case R.id.btn_stand:
               if (currentTab == 2100) {
                  return;
               }
               currentTab = 2100;
               updateSortButtons();
               editButton.setVisibility(0);
               editLabel.setVisibility(0);
               searchText.setVisibility(8);
               searchLayout.setVisibility(8);
               sortSerialButton.setVisibility(8);
               if (buyListFragment != null) {
                  buyListFragment.setSearchActive(false);
               }
               if (imm != null) {
                  imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
               }
               standButton.setSelected(true);
               standButton.setTextSize(18.0F);
               buyListButton.setSelected(false);
               buyListButton.setTextSize(17.0F);
               topMenu.setVisibility(0);
               // Pops the entry added in showBuyListFragment, which reverses its replace and
               // restores the shelf fragment.
               getSupportFragmentManager().popBackStack();
               break;
            case R.id.btn_stand_edit:
               // On the purchase tab the edit label is hidden and this button opens search
               // instead.
               if (currentTab == 2101) {
                  showSearch();
                  return;
               }
               if (downloading) {
                  Toast.makeText(appClubStand.this, getResources().getString(R.string.stand_not_support_when_download), 0).show();
                  break;
               }
               if (shelfFragment == null) {
                  return;
               }
               // XOR with true flips the flag. The label then reads delete while selection is on
               // and edit while it is off.
               deleteMode ^= true;
               shelfFragment.setSelectionMode(deleteMode, false);
               editLabel.setText(getResources().getString(deleteMode ? R.string.delete : R.string.edit));
               break;
            // On the purchase tab the sort always applies. On the stand tab it is blocked while
            // downloading. For example, title on the stand tab sets standCategory to 2, and
            // updateSortButtons then selects the title button and saves 2.
            case R.id.btn_stand_sort_new:
               if (currentTab == 2101) {
                  buyListCategory = 1;
                  applyBuyListSort();
               } else if (downloading) {
                  Toast.makeText(appClubStand.this, getResources().getString(R.string.stand_not_support_when_download), 0).show();
               } else {
                  standCategory = 1;
                  showStandList();
               }
               break;
            case R.id.btn_stand_sort_title:
               if (currentTab == 2101) {
                  buyListCategory = 2;
                  applyBuyListSort();
               } else if (downloading) {
                  Toast.makeText(appClubStand.this, getResources().getString(R.string.stand_not_support_when_download), 0).show();
               } else {
                  standCategory = 2;
                  showStandList();
               }
               break;
            case R.id.btn_stand_sort_author:
               if (currentTab == 2101) {
                  buyListCategory = 3;
                  applyBuyListSort();
               } else if (downloading) {
                  Toast.makeText(appClubStand.this, getResources().getString(R.string.stand_not_support_when_download), 0).show();
               } else {
                  standCategory = 3;
                  showStandList();
               }
               break;
            case R.id.btn_stand_sort_serial:
               // On the stand tab this sets category 0. updateSortButtons has no case for 0, so
               // the button selection flags stay as they were, and the shelf receives 0 through
               // setCategory.
               if (currentTab == 2100) {
                  standCategory = 0;
                  showStandList();
               } else if (currentTab == 2101) {
                  buyListCategory = 4;
                  applyBuyListSort();
               } else {
                  standCategory = 4;
                  applyBuyListSort();
               }
               break;
            case R.id.menu_myseries:
               BookstandManager.startSerial(appClubStand.this, null, false);
               break;
            case R.id.menu_read: {
               // Three sources are tried in order: the last-viewed option when visible, then when
               // enabled, then the locally stored "lastbook" on the shelf.
               BookstandManager.Option lastRead = AppUtils.getLastViewed(appClubStand.this);
               if (lastRead.visible) {
                  Intent intent = application.getHelper().buildNumIntent(appClubStand.this, lastRead.label);
                  if (intent != null) {
                     startActivityForResult(intent, 123);
                  }
                  return;
               }
               if (lastRead.enabled) {
                  Intent intent = application.getHelper().buildProductIntent(appClubStand.this, lastRead.label, lastRead.level);
                  if (intent != null) {
                     startActivityForResult(intent, 123);
                  }
                  return;
               }
               // The default is an empty string, so when nothing was saved the length check below
               // skips opening.
               String lastBook = bookPrefs.getString("lastbook", "");
               if (shelfFragment == null) {
                  return;
               }
               BookRecord shelfBook = shelfFragment.findBookByNumber(lastBook);
               if (shelfBook != null && shelfBook.downloading) {
                  Toast.makeText(appClubStand.this, "다운로드 중입니다.", 0).show();
                  break;
               }
               if (lastBook != null && lastBook.length() > 0) {
                  // A second tap while an open is in flight is ignored.
                  if (openingBook) {
                     return;
                  }
                  openingBook = true;
                  setNetworkBusy(true);
                  BookRecord lastRecord = application.getHelper().getBook(lastBook);
                  // The guard and the overlay are reset before the toast. Otherwise later opens
                  // would stay blocked until onResume.
                  if (BookFileCache.getBookPath(lastBook) == null) {
                     openingBook = false;
                     setNetworkBusy(false);
                     Toast.makeText(appClubStand.this, "마지막으로 읽은 책이 보관함에 존재하지 않습니다.", 0).show();
                     break;
                  }
                  try {
                     // Expired books show a confirmation instead of opening
                     DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.KOREA);
                     long currentTimeMillis = System.currentTimeMillis();
                     // Uses the same minute-precision comparison as openReader. A parse failure
                     // falls into the empty catch and the book opens.
                     if (format.parse(format.format(new Date(currentTimeMillis))).after(format.parse(lastRecord.expiryDate))) {
                        openingBook = false;
                        setNetworkBusy(false);
                        AppUtils.showConfirmDialog(appClubStand.this, appClubStand.this, lastRecord);
                        return;
                     }
                  } catch (Exception ignored) {
                  }
                  // openingBook stays true after this call until onResume or request code 106
                  // clears it.
                  BookstandManager.openBook(appClubStand.this, lastRecord, false);
               }
               break;
            }
            default:
               break;
         }
      }
   };
   /**
    * The drawer's list view. It is bound in showEditionChooser and showChapterList, and
    * selectSeriesById scrolls it.
    */
   private ListView seriesList = null;
   private StandCellAdapter seriesAdapter = null;
   /**
    * The drawer contents in display order. The adapter, getItemAt and the item click handler all
    * index this same list.
    */
   private ArrayList<Progress> seriesItems = null;
   /**
    * Series edit mode in the drawer. onClickEdit toggles it, and opening the drawer, switching
    * tabs or pressing back clears it.
    */
   private boolean seriesEditMode = false;
   /**
    * Set through setBusy and reported by isBusy. It is also cleared when a result arrives with
    * code 99999.
    */
   private boolean busy = false;
   /**
    * The position indexes seriesItems directly. That works because the adapter was built on that
    * same list.
    */
   private AdapterView.OnItemClickListener seriesItemClickListener = new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
         Progress item = seriesItems.get(position);
         if (shelfFragment != null) {
            if (item.source.downloading) {
               Toast.makeText(appClubStand.this, "다운로드 중입니다.", 0).show();
               return;
            }
            // In edit mode a tap flips the item's finished flag and redraws, instead of opening
            // the book.
            if (seriesEditMode) {
               item.finished ^= true;
               seriesAdapter.notifyDataSetChanged();
               return;
            }
            shelfFragment.onListItemClick(seriesList, view, position, id);
         } else {
            // Without a shelf fragment there is nothing to forward the tap to. The app shows a
            // toast and restarts to this activity.
            Toast.makeText(appClubStand.this,
                  String.format("%s 진행하는 중 예외가 발생하여, 앱을 다시 로드 합니다. (%s)", "셀 터치를", "100"), 1).show();
            AppRestarter.restartApp(appClubStand.this, appClubStand.class);
         }
      }
   };

   /**
    * Debug mode uses white text and swaps the background by selected state. Otherwise only the
    * text color changes, white when selected and grey when not. OR-ing 0x20
    * (Paint.FAKE_BOLD_TEXT_FLAG) keeps the other paint flags and can be repeated safely.
    */
   private void styleSortButton(Button button) {
      if (BookstandManager.isDebugMode()) {
         button.setTextColor(Color.parseColor("#FFFFFF"));
         button.setPaintFlags(button.getPaintFlags() | 0x20);
         button.setBackgroundResource(button.isSelected() ? R.drawable.btn_bg1_touch : R.drawable.btn_bg1);
         return;
      }
      button.setTextColor(button.isSelected() ? Color.parseColor("#FFFFFF") : Color.parseColor("#8A8989"));
      button.setPaintFlags(button.getPaintFlags() | 0x20);
   }

   /**
    * Saves the order even before the drawer has items. The list is re-sorted only once seriesItems
    * exists.
    */
   private void setSeriesSortDown(boolean down) {
      sortDown = down;
      AppUtils.setSerialSortDown(this, down);
      updateSortIcon(down);
      if (seriesItems == null) {
         return;
      }
      Collections.sort(seriesItems, sortDown ? VOLUME_DESC : VOLUME_ASC);
      seriesAdapter.notifyDataSetChanged();
   }

   /**
    * The selected state drives the button's drawable, and selected means descending.
    */
   private void updateSortIcon(boolean down) {
      sortOrderButton.setSelected(down);
   }

   /**
    * Hides the top menu and shows the search bar. It then clears the field, which refilters
    * through searchWatcher, and focuses the field to raise the keyboard.
    */
   private void showSearch() {
      if (topMenu != null) {
         topMenu.setVisibility(8);
         searchLayout.setVisibility(8);
      }
      if (searchLayout != null) {
         searchLayout.setVisibility(0);
      }
      searchEdit = (EditText) findViewById(R.id.editText_Search);
      if (searchEdit != null) {
         searchEdit.setText("");
         searchEdit.setFocusable(true);
         searchEdit.requestFocus();
         InputMethodManager imm = (InputMethodManager) getSystemService("input_method");
         if (imm != null) {
            imm.showSoftInput(searchEdit, 1);
         }
      }
      if (buyListFragment != null) {
         buyListFragment.setSearchActive(true);
      }
   }

   /**
    * The icon always follows seriesEditMode, not the parameter. Only when applyToItems is true
    * does every non-null item's finished flag become selected and the adapter's mode change. For
    * example, back calls this with (false, true) to unmark all items.
    */
   private void updateEditMode(boolean selected, boolean applyToItems) {
      if (seriesAdapter != null && seriesItems != null) {
         ((ImageButton) drawerView.findViewById(R.id.series_edit)).setSelected(seriesEditMode);
         if (applyToItems) {
            for (Progress item : seriesItems) {
               if (item == null) {
                  continue;
               }
               item.finished = selected;
            }
            seriesAdapter.setEditMode(selected);
            seriesAdapter.notifyDataSetChanged();
         }
      }
   }

   @Override
   public void showEditionChooser(ArrayList<BookRecord> books, BookRecord current) {
      if (books != null && books.size() >= 1) {
         // openSeriesDrawer also looks up drawerLayout and drawerView by id. The drawerView
         // lookups below depend on that when the fields are still null.
         if (drawerLayout == null || !drawerLayout.isDrawerOpen(drawerView)) {
            openSeriesDrawer();
         }
         seriesList = (ListView) drawerView.findViewById(R.id.series_list);
         // An existing list is cleared and refilled in place, but a new adapter is still created
         // below.
         if (seriesItems == null) {
            seriesItems = new ArrayList<>();
         } else {
            seriesItems.clear();
         }
         for (BookRecord book : books) {
            if (book == null) {
               return;
            }
            seriesItems.add(new Progress(book));
         }
         ((TextView) drawerView.findViewById(R.id.series_header)).setText(current.seriesName);
         // Sorting comes before selectSeriesById, so the selected index refers to the order on
         // screen.
         Collections.sort(seriesItems, sortDown ? VOLUME_DESC : VOLUME_ASC);
         seriesAdapter = new StandCellAdapter(this, seriesItems);
         seriesList.setAdapter(seriesAdapter);
         seriesList.setOnItemClickListener(seriesItemClickListener);
         selectSeriesById(current.volume);
      }
   }

   /**
    * Always replaces the container and adds a back stack entry. reload is called right after
    * commit(), which only schedules the transaction.
    */
   public void showBuyListFragment() {
      if (buyListFragment == null) {
         buyListFragment = new BuyListFragment();
         Bundle bundle = new Bundle();
         buyListFragment.setArguments(bundle);
      }
      FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
      transaction.replace(R.id.fragment_container, buyListFragment, "first");
      transaction.addToBackStack(null);
      transaction.commit();
      buyListFragment.reload();
   }

   /**
    * Refreshes the buttons and saves standCategory, then gives the category to the shelf and
    * scrolls it to the top.
    */
   public void showStandList() {
      updateSortButtons();
      if (shelfFragment != null) {
         // The category must be set before setSelection(0) is called.
         shelfFragment.setCategory(standCategory);
         shelfFragment.setSelection(0);
      }
   }

   @Override
   public void showChapterList(ArrayList<Progress> items, BookRecord current) {
      if (items == null) {
         return;
      }
      if (drawerLayout == null || !drawerLayout.isDrawerOpen(drawerView)) {
         openSeriesDrawer();
      }
      seriesList = (ListView) drawerView.findViewById(R.id.series_list);
      seriesItems = new ArrayList<>(items);
      ((TextView) drawerView.findViewById(R.id.series_header)).setText(items.get(0).source.seriesName);
      Collections.sort(seriesItems, sortDown ? VOLUME_DESC : VOLUME_ASC);
      seriesAdapter = new StandCellAdapter(this, seriesItems);
      seriesList.setAdapter(seriesAdapter);
      seriesList.setOnItemClickListener(seriesItemClickListener);
      selectSeriesById(current.volume);
   }

   @Override
   public void setBusy(boolean busy) {
      this.busy = busy;
   }

   /**
    * Casts whichever fragment currently fills the container to the purchase list before setting
    * the sort mode and scrolling to the top.
    */
   public void applyBuyListSort() {
      updateSortButtons();
      BuyListFragment fragment = (BuyListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
      if (fragment != null) {
         fragment.setSortMode(buyListCategory);
         fragment.setSelection(0);
      }
   }

   /**
    * Clears loaded on every item and sets it on items whose volume matches. With duplicate volumes
    * the last match is the one scrolled to. Example: sorted volumes [5, 4, 3] with volume 4 select
    * index 1. With no match the flags are still cleared but the list does not scroll.
    */
   public void selectSeriesById(int volume) {
      if (volume < 0) {
         return;
      }
      if (seriesItems == null) {
         return;
      }
      if (seriesItems.size() < 1) {
         return;
      }
      int selected = -1;
      for (int index = 0; index < seriesItems.size(); index++) {
         Progress item = seriesItems.get(index);
         if (item != null) {
            item.loaded = false;
            BookRecord book = item.source;
            if (book != null && book.volume == volume) {
               item.loaded = true;
               selected = index;
            }
         }
      }
      if (selected != -1) {
         seriesList.setSelection(selected);
      }
   }

   @Override
   public void openBookDirect(BookRecord book) {
      // Passes false as fromDownload to openReader.
      openReader(book, false);
   }

   @Override
   public ListView getBookListView() {
      return seriesList;
   }

   @Override
   public void closeSeriesDrawer() {
      if (drawerLayout != null) {
         if (drawerView != null) {
            drawerLayout.closeDrawer(drawerView);
         }
      }
   }

   @Override
   public void openSeriesDrawer() {
      drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
      drawerView = findViewById(R.id.drawer);
      drawerLayout.openDrawer(drawerView);
      drawerLayout.setDrawerLockMode(0);
      seriesEditMode = false;
      updateEditMode(false, false);
   }

   @Override
   public void onDetailBook2(String productId, boolean openDetail, boolean needsAdultCert) {
      if (productId != null && productId.length() >= 1) {
         boolean certified = BookstandManager.isAdultCertified(this);
         if (needsAdultCert && !certified) {
            BookstandManager.startAdultCertification(this, productId, openDetail);
            return;
         }
         if (openDetail) {
            Intent intent = new Intent(this, appClubSerialDetail.class);
            intent.addFlags(65536);
            intent.putExtra("product_id", productId);
            intent.putExtra("auto_open", false);
            // Request code 121 has no branch of its own in onActivityResult, so only the shared
            // handling at its end applies.
            startActivityForResult(intent, 121);
         } else {
            BookstandManager.openStoreDetail(this, productId);
         }
      }
   }

   @Override
   public boolean isSlideMenuOpen() {
      return drawerLayout.isDrawerOpen(drawerView);
   }

   @Override
   public void onBooksChanged(ArrayList<BookRecord> books) {
      if (books != null && books.size() >= 1) {
         if (seriesItems == null) {
            return;
         }
         for (BookRecord book : books) {
            if (book == null) {
               continue;
            }
            String bookNum = book.bookGuid;
            if (bookNum != null && bookNum.length() >= 1) {
               for (Progress item : seriesItems) {
                  if (item == null) {
                     continue;
                  }
                  BookRecord source = item.source;
                  if (source == null) {
                     continue;
                  }
                  String sourceNum = source.bookGuid;
                  if (sourceNum != null && sourceNum.length() >= 1 && item.source.bookGuid.equalsIgnoreCase(book.bookGuid)) {
                     seriesItems.remove(item);
                     break;
                  }
               }
            }
         }
         if (seriesAdapter != null) {
            seriesAdapter.notifyDataSetChanged();
         }
         // This also runs when every item was removed. It runs with one item left too, so a list
         // that shrinks to 0 or 1 entries triggers closeSeriesDrawer.
         if (seriesItems.size() <= 1) {
            closeSeriesDrawer();
         }
      }
   }

   /**
    * Only categories 1 to 4 on the purchase tab and 1 to 3 on the stand tab change the selection.
    * Any other value keeps the previous flags, and the styling then follows whatever is selected.
    */
   public void updateSortButtons() {
      if (currentTab == 2101) {
         switch (buyListCategory) {
            case 1:
               sortNewButton.setSelected(true);
               sortTitleButton.setSelected(false);
               sortAuthorButton.setSelected(false);
               sortSerialButton.setSelected(false);
               break;
            case 2:
               sortNewButton.setSelected(false);
               sortTitleButton.setSelected(true);
               sortAuthorButton.setSelected(false);
               sortSerialButton.setSelected(false);
               break;
            case 3:
               sortNewButton.setSelected(false);
               sortTitleButton.setSelected(false);
               sortAuthorButton.setSelected(true);
               sortSerialButton.setSelected(false);
               break;
            case 4:
               sortNewButton.setSelected(false);
               sortTitleButton.setSelected(false);
               sortAuthorButton.setSelected(false);
               sortSerialButton.setSelected(true);
               break;
            default:
               break;
         }
      } else {
         switch (standCategory) {
            case 1:
               sortNewButton.setSelected(true);
               sortTitleButton.setSelected(false);
               sortAuthorButton.setSelected(false);
               sortSerialButton.setSelected(false);
               break;
            case 2:
               sortNewButton.setSelected(false);
               sortTitleButton.setSelected(true);
               sortAuthorButton.setSelected(false);
               sortSerialButton.setSelected(false);
               break;
            case 3:
               sortNewButton.setSelected(false);
               sortTitleButton.setSelected(false);
               sortAuthorButton.setSelected(true);
               sortSerialButton.setSelected(false);
               break;
            default:
               break;
         }
      }
      styleSortButton(sortNewButton);
      styleSortButton(sortTitleButton);
      styleSortButton(sortAuthorButton);
      styleSortButton(sortSerialButton);
      // Only the stand category is persisted. apply() writes in the background, and on the
      // purchase tab the edit has nothing in it.
      SharedPreferences.Editor editor = categoryPrefs.edit();
      if (currentTab == 2100) {
         editor.putInt("lastcategory", standCategory);
      }
      editor.apply();
   }

   @Override
   public Progress getItemAt(int position) {
      if (position < 0) {
         return null;
      }
      if (seriesItems == null) {
         return null;
      }
      if (seriesItems.size() <= position) {
         return null;
      }
      return seriesItems.get(position);
   }

   @Override
   public void requestLogin(boolean adult) {
      // Passes the code 822 for adult content and 821 otherwise, with the flag set to true.
      BookstandManager.startFillCoin(this, adult ? 822 : 821, true);
   }

   @Override
   public void onBookReady(BookRecord book) {
      if (isTopActivity()) {
         openBookDirect(book);
      } else {
         Toast.makeText(getApplicationContext(), "다운로드가 완료되었습니다.", 0).show();
      }
   }

   @Override
   public void updateProgress(String bookNum, int percent) {
      if (bookNum != null && bookNum.length() >= 1) {
         if (seriesItems == null) {
            return;
         }
         for (Progress item : seriesItems) {
            if (item == null) {
               continue;
            }
            BookRecord source = item.source;
            if (source == null) {
               continue;
            }
            String sourceNum = source.bookGuid;
            if (sourceNum != null && sourceNum.length() >= 1 && item.source.bookGuid.equalsIgnoreCase(bookNum)) {
               if (percent < 100) {
                  item.setRange(3, percent);
                  continue;
               }
               item.setRange(1001, 100);
            }
         }
         if (seriesAdapter != null) {
            seriesAdapter.notifyDataSetChanged();
         }
      }
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      // The overlay is hidden for every result, before any request code is checked.
      setNetworkBusy(false);
      if (requestCode == 102) {
         // A back stack count of 0 means the shelf fragment is in the container, since only the
         // purchase list is pushed onto the stack.
         if (data != null && getSupportFragmentManager().getBackStackEntryCount() == 0) {
            if (shelfFragment != null) {
               shelfFragment.onActivityResult(requestCode, resultCode, data);
            }
         }
      } else if (requestCode == 106) {
         // Clears the open guard that openReader and the read-last menu set, then reselects the
         // last book in the drawer.
         openingBook = false;
         setNetworkBusy(false);
         if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            if (shelfFragment != null) {
               shelfFragment.onActivityResult(requestCode, resultCode, data);
               String lastBook = bookPrefs.getString("lastbook", "");
               BookRecord book = shelfFragment.findBookByNumber(lastBook);
               if (book != null) {
                  selectSeriesById(book.volume);
               }
            }
         }
      } else if (requestCode == 108) {
         BookstandManager.handleAdultCertResult(resultCode, data, this);
      } else if (requestCode == 123) {
         BookstandManager.handleWebReaderDownload(this, data);
      } else if (requestCode == 130 && resultCode != 200) {
         if (data == null) {
            Toast.makeText(this, "일부 데이터가 유실되었습니다.(1)", 0).show();
         } else {
            String bookNum = data.getStringExtra("book_num");
            String productId = data.getStringExtra("product_id");
            boolean useGift = data.getBooleanExtra("use gift", false);
            int resultType = data.getIntExtra("result_type", 10);
            if (resultType == 100) {
               shelfFragment.buyBook(productId, useGift, false);
            } else if (resultType == 101) {
               shelfFragment.purchaseBook(bookNum, false);
            }
         }
      }
      // If the store result is handled, the code logs and then reaches finish(). If the serial
      // result is handled, it also finishes. If neither is handled, it returns without finishing,
      // and code 99999 also clears busy first.
      if (BookstandManager.handleStoreResult(resultCode, data, this)) {
         AppUtils.logDebug("Test", "Move Stand");
      } else if (!BookstandManager.handleSerialResult(resultCode, data, this)) {
         if (resultCode == 99999) {
            setBusy(false);
         }
         return;
      }
      finish();
   }

   @Override
   public void onBackPressed() {
      if (searchLayout != null && searchLayout.getVisibility() == 0) {
         if (topMenu != null) {
            topMenu.setVisibility(0);
            searchLayout.setVisibility(0);
         }
         if (searchLayout != null) {
            searchLayout.setVisibility(8);
         }
         if (searchEdit != null) {
            searchEdit.setText("");
         }
         if (buyListFragment != null) {
            buyListFragment.setSearchActive(false);
         }
         InputMethodManager imm = (InputMethodManager) getSystemService("input_method");
         if (imm != null) {
            imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
         }
         return;
      }
      if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
         if (seriesEditMode) {
            seriesEditMode = false;
            // Leaving series edit mode does not return, so the same press goes on to the delete
            // mode and drawer checks.
            updateEditMode(false, true);
         }
         if (deleteMode) {
            deleteMode = false;
            if (shelfFragment != null) {
               shelfFragment.setSelectionMode(false, true);
            }
            // deleteMode was just cleared, so the label always goes back to edit here.
            editLabel.setText(getResources().getString(deleteMode ? R.string.delete : R.string.edit));
            return;
         }
         if (isSlideMenuOpen()) {
            closeSeriesDrawer();
            return;
         }
      }
      finish();
   }

   public void onClickEdit(View view) {
      // Entering edit mode turns on the adapter's edit mode. Leaving it passes the whole drawer
      // list to deleteSelected on the shelf, then turns the mode off.
      seriesEditMode ^= true;
      view.setSelected(seriesEditMode);
      if (seriesEditMode) {
         seriesAdapter.setEditMode(true);
         seriesAdapter.notifyDataSetChanged();
      } else {
         if (shelfFragment != null) {
            shelfFragment.deleteSelected(seriesItems);
         } else {
            Toast.makeText(this,
                  String.format("%s 진행하는 중 예외가 발생하여, 앱을 다시 로드 합니다. (%s)", "선택항목 삭제를", "101"), 1).show();
            AppRestarter.restartApp(this, appClubStand.class);
         }
         seriesAdapter.setEditMode(false);
      }
   }

   @Override
   public void onCreate(Bundle bundle) {
      super.onCreate(bundle);
      setContentView(R.layout.appclubstand);
      findViewById(R.id.menu_mylibrary).setSelected(true);
      findViewById(R.id.menu_store).setOnClickListener(clickListener);
      findViewById(R.id.menu_read).setOnClickListener(clickListener);
      findViewById(R.id.menu_setting).setOnClickListener(clickListener);
      findViewById(R.id.menu_myseries).setOnClickListener(clickListener);
      standButton = (Button) findViewById(R.id.btn_stand);
      standButton.setSelected(true);
      standButton.setOnClickListener(clickListener);
      buyListButton = (Button) findViewById(R.id.btn_buylist);
      buyListButton.setOnClickListener(clickListener);
      topMenu = (LinearLayout) findViewById(R.id.menu_top);
      categoryPrefs = getSharedPreferences("lastcategory", 0);
      // Restores the stand sort. A fresh install starts on category 1.
      standCategory = categoryPrefs.getInt("lastcategory", 1);
      sortNewButton = (Button) findViewById(R.id.btn_stand_sort_new);
      sortNewButton.setOnClickListener(clickListener);
      sortTitleButton = (Button) findViewById(R.id.btn_stand_sort_title);
      sortTitleButton.setOnClickListener(clickListener);
      sortAuthorButton = (Button) findViewById(R.id.btn_stand_sort_author);
      sortAuthorButton.setOnClickListener(clickListener);
      sortSerialButton = (Button) findViewById(R.id.btn_stand_sort_serial);
      sortSerialButton.setOnClickListener(clickListener);
      sortSerialButton.setText("연재/만화");
      // The purchase sort is not restored and always starts at 1.
      buyListCategory = 1;
      searchText = (TextView) findViewById(R.id.txt_search);
      searchText.setOnClickListener(clickListener);
      if (BookstandManager.isDebugMode()) {
         searchText.setTextColor(getResources().getColor(R.color.white));
      }
      searchLayout = (LinearLayout) findViewById(R.id.menu_search);
      searchLayout.setVisibility(8);
      searchEdit = (EditText) findViewById(R.id.editText_Search);
      searchEdit.addTextChangedListener(searchWatcher);
      searchEdit.setOnKeyListener(searchKeyListener);
      ((Button) findViewById(R.id.btn_cancel_search)).setOnClickListener(clickListener);
      sortOrderButton = (ImageButton) findViewById(R.id.series_updown);
      sortOrderButton.setOnClickListener(clickListener);
      updateSortButtons();
      editButton = (Button) findViewById(R.id.btn_stand_edit);
      editButton.setOnClickListener(clickListener);
      editLabel = (TextView) findViewById(R.id.txt_edit);
      ActionBar actionBar = getActionBar();
      if (actionBar != null) {
         actionBar.hide();
      }
      application = (ApplicationClass) getApplicationContext();
      bookPrefs = getSharedPreferences("romancebookdata", 0);
      getSharedPreferences("login", 0);
      sortSerialButton.setVisibility(8);
      // The shelf is committed without a back stack entry, which is what the back stack checks
      // elsewhere rely on.
      loadShelfFragment();
      ((LinearLayout) findViewById(R.id.lay_serial)).setVisibility(AppUtils.isNotFlagged() ? 0 : 8);
      sortDown = AppUtils.isSerialSortDown(this);
      updateSortIcon(sortDown);
      settingButton = (ImageButton) findViewById(R.id.menu_setting);
   }

   @Override
   public void onResume() {
      super.onResume();
      openingBook = false;
      drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
      drawerView = findViewById(R.id.drawer);
      // 1 is DrawerLayout.LOCK_MODE_LOCKED_CLOSED. The drawer stays locked shut until
      // openSeriesDrawer unlocks it with 0 (LOCK_MODE_UNLOCKED).
      drawerLayout.setDrawerLockMode(1);
      Intent intent = getIntent();
      if (intent != null) {
         if (intent.getBooleanExtra("gotostandbuylist", false)) {
            clickListener.onClick(findViewById(R.id.btn_buylist));
         }
         String productId = intent.getStringExtra("try_buybook_productid");
         String guid = intent.getStringExtra("try_buybook_guid");
         boolean setDownload = intent.getBooleanExtra("url_scheme_set_download", false);
         boolean newProduct = intent.getBooleanExtra("new_product_id", false);
         intent.removeExtra("try_buybook_productid");
         intent.removeExtra("try_buybook_guid");
         intent.removeExtra("new_product_id");
         // Without "new_product_id" the guid goes to loadProductDetail even when it is null. The
         // product id and guid checks below apply only to new products.
         if (!newProduct) {
            if (shelfFragment != null) {
               shelfFragment.loadProductDetail(guid, true);
            }
         } else if (productId != null && !productId.isEmpty()) {
            if (guid != null && !guid.isEmpty()) {
               if (setDownload) {
                  if (shelfFragment != null) {
                     shelfFragment.buyBook(productId, false, true);
                  }
               } else if (shelfFragment != null) {
                  shelfFragment.fetchBookDetail(productId, guid);
               }
            } else {
               Toast.makeText(this, "주요 데이터 누락(2)", 0).show();
            }
         } else {
            Toast.makeText(this, "주요 데이터 누락(1)", 0).show();
         }
      }
      BookstandManager.updateMoreTabIcon(this, settingButton);
      BookstandManager.refreshBookstand(this, settingButton);
   }

   @Override
   public void onStart() {
      super.onStart();
      needShelfLoad = true;
      setNetworkBusy(false);
   }

   @Override
   public void onReload2(int category) {
      buyListCategory = category;
      updateSortButtons();
   }

   @Override
   public boolean isBusy() {
      return busy;
   }

   @Override
   public void refreshList() {
      Intent intent = getIntent();
      if (intent == null) {
         return;
      }
      handleNewSeriesDownload(intent);
      String productId = intent.getStringExtra("willDownloadBookFromWebReader_productId");
      String bookNum = intent.getStringExtra("willDownloadBookFromWebReader_bookNum");
      int classify = intent.getIntExtra("willDownloadBookFromWebReader_classify", -1);
      if (productId != null && productId.length() >= 1 && bookNum != null && bookNum.length() >= 1) {
         intent.removeExtra("willDownloadBookFromWebReader_productId");
         intent.removeExtra("willDownloadBookFromWebReader_bookNum");
         intent.removeExtra("willDownloadBookFromWebReader_classify");
         if (shelfFragment != null) {
            shelfFragment.openOrDownload(productId, bookNum, classify);
         }
      }
   }

   @Override
   public void openReader(BookRecord book, boolean fromDownload) {
      if (BookFileCache.getBookPath(book.bookGuid) == null) {
         return;
      }
      try {
         // Expired books are renewed or confirmed instead of opened
         DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.KOREA);
         long currentTimeMillis = System.currentTimeMillis();
         // The current time is formatted and parsed again so that both sides carry minute
         // precision. A book expiring at "2024-01-01 10:00" still opens at 10:00:59. A null or
         // malformed expiryDate throws, the catch swallows it, and the book opens as if not
         // expired.
         if (format.parse(format.format(new Date(currentTimeMillis))).after(format.parse(book.expiryDate))) {
            if (book.rental) {
               AppUtils.showConfirmDialog(this, this, book);
            } else {
               shelfFragment.queryProductInfo(book.bookGuid, false, true);
            }
            return;
         }
      } catch (Exception ignored) {
      }
      // openingBook blocks a second open until onResume or request code 106 clears it.
      // closeSeriesDrawer below still runs when the open is skipped.
      if (!openingBook) {
         openingBook = true;
         setNetworkBusy(true);
         BookstandManager.openBook(this, book, fromDownload);
      }
      closeSeriesDrawer();
   }

   @Override
   public void setProgressVisible(boolean visible) {
      RelativeLayout downloadLayout = (RelativeLayout) findViewById(R.id.layDownload);
      RelativeLayout seriesDownloadLayout = (RelativeLayout) findViewById(R.id.layDownloadSeries);
      if (downloadLayout != null) {
         downloadLayout.setVisibility(visible ? 0 : 8);
      }
      if (seriesDownloadLayout != null) {
         seriesDownloadLayout.setVisibility(visible ? 0 : 8);
      }
   }

   @Override
   public void setNetworkBusy(boolean busy) {
      RelativeLayout waitView = (RelativeLayout) findViewById(R.id.waitview);
      if (waitView != null) {
         waitView.setVisibility(busy ? 0 : 8);
      }
   }

   /**
    * The extra is removed before the size check, so an empty list is also used up and not handled
    * again.
    */
   public void handleNewSeriesDownload(Intent intent) {
      if (intent == null) {
         return;
      }
      Serializable extra = intent.getSerializableExtra("new_series_download_list");
      if (extra == null) {
         return;
      }
      ArrayList list = (ArrayList) extra;
      intent.removeExtra("new_series_download_list");
      if (list.size() < 1) {
         return;
      }
      if (shelfFragment != null) {
         shelfFragment.addNewSeriesDownloads(list);
      }
   }

   @Override
   public boolean requestPurchaseToken(String seriesTitle, String bookTitle, String productId, String bookNum, int priceSet, int priceOne, int bookVol, int totalCount) {
      // The static flag is shared with BuyBookActivity and refuses a second purchase while one is
      // marked in progress. It is set once the arguments pass the checks. A started purchase returns
      // through onActivityResult with request code 130.
      if (BuyBookActivity.purchaseInProgress) {
         return false;
      }
      // Example: a valid title and number with priceOne -1 return false before the overlay or the
      // flag is set.
      if (bookTitle != null && !bookTitle.isEmpty() && bookNum != null && !bookNum.isEmpty()) {
         if (priceOne < 0) {
            return false;
         }
         if (totalCount < 0) {
            return false;
         }
         // onActivityResult hides this overlay when the purchase screen returns.
         setNetworkBusy(true);
         Intent intent = new Intent(this, BuyBookActivity.class);
         intent.addFlags(65536);
         intent.putExtra("series_title", seriesTitle);
         intent.putExtra("book_title", bookTitle);
         intent.putExtra("product_id", productId);
         intent.putExtra("book_num", bookNum);
         intent.putExtra("price_set", priceSet);
         intent.putExtra("price_one", priceOne);
         intent.putExtra("book_vol", bookVol);
         intent.putExtra("total_count", totalCount);
         BuyBookActivity.purchaseInProgress = true;
         startActivityForResult(intent, 130);
         return true;
      }
      return false;
   }

   public void loadShelfFragment() {
      // After onStart re-arms the flag, the existing fragment instance is reused rather than
      // recreated.
      if (needShelfLoad) {
         needShelfLoad = false;
         if (shelfFragment == null) {
            shelfFragment = new BookShelfFragment();
         }
         FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
         transaction.replace(R.id.fragment_container, shelfFragment, "first");
         transaction.commit();
      }
   }

   /**
    * Compares the class name of the top activity in the first running task to this class's full
    * name, ignoring case. A missing service or an empty task list gives false.
    */
   boolean isTopActivity() {
      ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService("activity");
      if (activityManager != null) {
         List<ActivityManager.RunningTaskInfo> runningTasks = activityManager.getRunningTasks(1);
         if (runningTasks != null && runningTasks.size() > 0) {
            return runningTasks.get(0).topActivity.getClassName()
                  .equalsIgnoreCase("com.belritra.appclub.stand.appClubStand");
         }
      }
      return false;
   }

   /**
    * Nothing happens when the shelf fragment is not yet created.
    */
   public void openBookByGuid(String guid) {
      if (shelfFragment != null) {
         shelfFragment.openBookByGuid(guid);
      }
   }
}
