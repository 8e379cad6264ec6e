/*
 * Keeps the reader's downloaded and purchased books in a flat list, shows them as one row per
 * group of the same book, and runs the open, download, purchase and delete flows for those rows.
 * Work is handed to StandTasks with listener objects, and the listeners update books, rebuild
 * displayItems and notify the adapter and the host activity. Calls must come in order: onAttach
 * sets activity and host, onCreate creates the stores and lists and registers the StandTasks
 * listeners, onCreateView builds the adapter over displayItems, and onResume starts the shelf
 * load. The openSlideMenu, selectionMode, pendingGuid and lowBalance flags carry state from one
 * callback to a later one.
 */
package com.belritra.appclub.stand;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import app.model.BookDownInfo;
import app.model.BookInfo;
import app.model.BookInfo2;
import app.model.BookItem;
import app.model.DownloadItem;
import app.model.Item;
import app.model.Limits;
import app.model.NextBookInfo;
import app.model.Progress;
import app.model.StoreDetailHeader;

import app.store.AppUtils;
import app.store.BookFileCache;
import app.store.BookRecord;
import app.store.BookstandManager;
import app.store.CoverManager;
import app.store.LastReadDb;
import app.store.SerialApi;

import com.bms.romanceg.R;
import com.belritra.appclub.AppConfig;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * 서재 책 목록 Fragment
 */
public class BookShelfFragment extends ListFragment {
    /**
     * Set in onAttach and used as the Context for every Toast, dialog, system service lookup and
     * StandTasks call, so none of these may run before attachment.
     */
    private Activity activity;
    /**
     * Never null once attached. onAttach either assigns it or throws, so the null checks on host always
     * pass.
     */
    private ShelfCallback host;

    /**
     * Created in onCreate. Several callbacks also create it lazily if it is null. Used to read
     * single records by guid and to write download dates, product ids and read rates.
     */
    private AppConfig bookRepository;
    /**
     * Created by initRepositories and reloaded on every resume that reloads the list. findSameBook
     * reads a series' last-read volume from it.
     */
    private LastReadDb indexStore = null;

    /**
     * Passed to the shelf load. onCreateView fills it from preferences and setCategory overwrites
     * it.
     */
    private int category;
    /**
     * The rows on screen, one Progress per group. The adapter holds this same instance, so it is
     * only cleared and refilled and never reassigned.
     */
    private ArrayList<Progress> displayItems;
    /**
     * Every loaded record, flat, so several volumes or editions of one book can sit side by side.
     * shelfListener resets it on each load, and the purchase, download and delete callbacks add or
     * remove single records.
     */
    private ArrayList<BookRecord> books;
    /**
     * Created in onCreateView. rebuildItems, setSelectionMode and queryProductInfo call it without
     * a null check.
     */
    private StandCellAdapter bookAdapter;
    /**
     * True when the last open came from the host's own list view or when the reader asked for it.
     * openBook passes it to the host, and shelfListener.onLoaded uses it to reopen the chapter
     * drawer after a reload.
     */
    private boolean openSlideMenu = false;
    /**
     * While true, list taps only toggle a row's finished mark instead of opening anything.
     */
    private boolean selectionMode = false;
    /**
     * Guid of the book last closed in the reader. onResume passes it to the shelf load so that row
     * is scrolled to, and loadBookList clears it after the request is queued so it is used only
     * once.
     */
    private String pendingGuid = null;


    /**
     * Keeps the activity for later use and requires it to implement ShelfCallback.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;

        try {
            // A failed cast is rethrown with a message naming the activity, so attachment fails at
            // once instead of on the first host call.
            this.host = (ShelfCallback) activity;
        } catch (ClassCastException cce) {
            throw new ClassCastException(activity.toString() + " must implement onReadBook(), onGoBuyList(), and so on.");
        }
    }

    /**
     * Opens a record through the host only when its text file is cached and has a download date.
     * Otherwise nothing happens and nothing is downloaded. openBookByGuid is the caller, and the
     * current openSlideMenu value is forwarded.
     */
    private void openBook(BookRecord book) {
        if (book == null) {
            return;
        }

        // downloading is set by downloadListener.onProgress and cleared in onFile, so a book stays
        // blocked here while a transfer is running.
        if (book.downloading) {
            Toast.makeText(activity, "다운로드 중입니다.", Toast.LENGTH_SHORT).show();
            return;
        }

        String path = BookFileCache.getBookPath(book.bookGuid);
        // A cached file whose record has an empty downDate counts as an unfinished download.
        // The file is deleted and the book is not opened. downDate must be non-null here, or
        // equalsIgnoreCase throws.
        if (path != null && book.downDate.equalsIgnoreCase("")) {
            BookFileCache.deleteBook(book.bookGuid);
            path = null;
        }

        // With path null, either because the file was never cached or because it was just deleted
        // above, the method returns without a message.
        if (path != null) {
            host.openReader(book, openSlideMenu);
        }
    }

    /**
     * Used by the list click and openOrDownload. Unlike openBook it does no file or download-state
     * checks, so callers make those first.
     */
    private void openViewer(BookRecord book, boolean slide) {
        if (host != null) {
            host.openReader(book, slide);
        }
    }

    /**
     * Rejects a missing product id with a toast. Otherwise it asks StandTasks for the next book's
     * metadata, and the answer arrives in purchaseListener.onMeta.
     */
    private void downloadBookByNumber(String bookNum, String productId) {
        if (productId == null || productId.isEmpty()) {
            Toast.makeText(activity, "데이터 누락(23)", Toast.LENGTH_SHORT).show();
            return;
        }

        StandTasks.loadBookMeta(activity, bookNum, productId, purchaseListener);
    }

    /**
     * Matches a row when any edition in its group has the guid, case-insensitively, not just the
     * row's own source. With select, the row index is passed to setSelection.
     */
    private Progress findBookItem(String guid, boolean select) {
        // Returns null when there are no rows or the guid is empty, so callers can pass an
        // unchecked guid.
        if (displayItems == null) {
            return null;
        }

        if (guid == null || guid.length() < 1) {
            return null;
        }

        for (int i = 0; i < displayItems.size(); i++) {
            Progress item = displayItems.get(i);
            if (item == null || item.source == null || item.source.bookGuid == null || item.source.bookGuid.isEmpty()) {
                continue;
            }

            // findEditions scans all of books with BookGrouper.isSameBook, so the guid of a volume
            // hidden behind a grouped row still finds that row.
            ArrayList<BookRecord> looser = findEditions(item.source);
            for (BookRecord book : looser) {
                if (book != null && book.bookGuid.equalsIgnoreCase(guid)) {
                    if (select) {
                        setSelection(i);
                    }
                    return item;
                }
            }
        }

        return null;
    }

    /**
     * Forwards the busy state to the host's network indicator. Every StandTasks listener calls
     * this with true in onStart and false in its result method.
     */
    private void setLoading(boolean busy) {
        if (host != null) {
            host.setNetworkBusy(busy);
        }
    }

    /**
     * Entered only when the metadata has no store header. A missing book number returns silently,
     * and a price of zero or less shows an error toast instead of a dialog.
     */
    private void showBuyDialog(String guid, String bookNum, int price, int discount, String title) {
        if (bookNum == null || bookNum.isEmpty()) {
            return;
        }

        if (price <= 0) {
            Toast.makeText(activity, "도서 정보 오류(가격)", Toast.LENGTH_SHORT).show();
            return;
        }

        // Compares with the balance kept by BookstandManager. Example: price 300 with a stored
        // balance of 250 gives false, and the host detail screen opens instead of the dialog.
        boolean enough = price <= BookstandManager.getEmoney(activity);

        LayoutInflater inflater = activity.getLayoutInflater();
        // The dialog_custom_title2 layout is the dialog's title. userID_textView shows the price
        // with thousands separators, and bookname_textView shows the title.
        View view = inflater.inflate(R.layout.dialog_custom_title2, null);

        TextView balanceText = view.findViewById(R.id.userID_textView);
        if (!enough) {
            host.onDetailBook2(guid, false, false);
            return;
        }
        balanceText.setText(AppUtils.formatThousands(price));

        TextView titleText = view.findViewById(R.id.bookname_textView);
        titleText.setText(title);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCustomTitle(view);
        // The positive slot carries the 취소 label and does nothing, while the 확인 label sits on the
        // negative slot, so button roles and labels must be kept together if either is changed.
        builder.setPositiveButton("취소", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 아무것도 하지 않음.
            }
        });

        builder.setNegativeButton("확인", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Confirming starts the purchase check without force. Its outcome reaches the
                // BookCheckListener built inside purchaseBook.
                purchaseBook(bookNum, false);
            }
        });

        builder.show();
    }

    /**
     * Built from statusListener.onResult when the status item is not marked checked. With enough
     * balance the dialog shows the point cost and, on confirm, posts through
     * StandTasks.postReview, whose answer reaches serverListener.onPosted.
     */
    private void showPurchaseDialog(String guid, String bookNum, int type, int point, String image) {
        // Kept in a field so the confirm listener, which runs later, can read the same decision.
        lowBalance = BookstandManager.getEmoney(activity) < point;

        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_custom_title2, null);

        TextView balanceText = view.findViewById(R.id.userID_textView);
        // Low balance sends the user to the host detail screen for the guid and shows no dialog.
        if (lowBalance) {
            if (host != null) {
                host.onDetailBook2(guid, false, false);
            }
            return;
        } else {
            balanceText.setText(AppUtils.formatThousands(point));
        }

        TextView imageText = view.findViewById(R.id.bookname_textView);
        imageText.setText(image);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCustomTitle(view);
        builder.setPositiveButton("취소", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 아무것도 하지 않음.
            }
        });

        builder.setNegativeButton("확인", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (lowBalance) {
                    if (host != null) {
                        host.requestLogin(true);
                    }
                } else {
                    // type and point are forwarded unchanged to the server call along with the
                    // guid and book number.
                    StandTasks.postReview(activity, guid, bookNum, type, point);
                }
            }
        });

        builder.show();
    }

    /**
     * 리스트와 어댑터 보이는 항목 재작성(책 비교-도서구분/파일 권수 비교)
     *
     * */
    private void rebuildItems() {
        // Builds one row for each group of records that BookGrouper treats as the same book.
        // Groups are taken in the order of their first member in books. Example: records A1, A2,
        // B1, where A1 and A2 are the same book, give two rows. The A row has position 1000 and
        // sameCount 2; the B row has position 0.
        if (displayItems == null) {
            displayItems = new ArrayList<>();
        } else {
            displayItems.clear();
        }

        if (books != null) {
            for (BookRecord book : books) {
                if (book == null || book.bookGuid == null || book.bookGuid.length() < 1) {
                    continue;
                }

                // A record whose group already has a row is skipped. It is checked against the
                // source of every row built so far, so the first member in books decides where the
                // group's row appears.
                boolean same = false;
                for (Progress item : displayItems) {
                    if (item == null || item.source == null) {
                        continue;
                    }

                    if (BookGrouper.isSameBook(item.source, book)) {
                        same = true;
                        break;
                    }
                }
                if (same) {
                    continue;
                }

                // sameCount is written on the first member even when another member ends up as the
                // row's source.
                ArrayList<BookRecord> candidates = BookGrouper.findSameBooks(book, books);
                book.sameCount = candidates.size();

                // An empty group produces no row for this record.
                if (candidates.size() < 1) {
                    continue;
                } else if (candidates.size() < 2) {
                    // A group of one becomes a plain row: position 0 and selectedIndex set to its
                    // volume.
                    Progress item = new Progress(book);
                    item.selectedIndex = book.volume;
                    item.position = 0;
                    displayItems.add(item);
                } else {
                    // For a group, pickBestEdition picks the representative volume by last read
                    // volume, then reading progress, then lowest volume. If it finds nothing, the
                    // record that opened the group is used.
                    BookRecord best = pickBestEdition(book);
                    if (best == null) {
                        best = book;
                    }
                    // The group size is copied onto the chosen record as well, because
                    // replaceItems and downloadListener.onFile read sameCount from a row's source.
                    best.sameCount = candidates.size();
                    Progress item = new Progress(best);
                    item.selectedIndex = best.volume;

                    // In this branch the group has at least two members, so position is always
                    // 1000 here.
                    item.position = best.sameCount > 1 ? 1000 : 0;

                    displayItems.add(item);
                }
            }
        }

        // rebuildItems has no null check on bookAdapter, so it needs onCreateView to have run
        // first.
        bookAdapter.notifyDataSetChanged();
        notifyHostItemsChanged();
    }

    /**
     * Main 리스트 새로 고침
     * */
    private void notifyHostItemsChanged() {
        // The host keeps its own list built from the same records, so every rebuild is reported to
        // it.
        if (host != null) {
            host.refreshList();
        }
    }

    /**
     * 묶음 목록으로 보이는 항목 교체
     * */
    private void replaceItems(ArrayList<BookRecord> list) {
        // Takes the list as given, one row per record, with no grouping. The 1000 position comes from
        // sameCount values already on the records.
        if (displayItems == null) {
            displayItems = new ArrayList<>();
        } else {
            displayItems.clear();
        }

        if (list != null) {
            for (BookRecord book : list) {
                if (book == null) {
                    continue;
                }

                Progress item = new Progress(book);
                item.selectedIndex = book.volume;
                item.position = book.sameCount > 1 ? 1000 : 0;

                displayItems.add(item);
            }
        }

        // Unlike rebuildItems, this tolerates a missing adapter, because shelf loads can finish
        // before or after the view exists.
        if (bookAdapter != null) {
            bookAdapter.notifyDataSetChanged();
        }

        notifyHostItemsChanged();
    }

    /**
     * Non-cancelable dialog: the buy button asks the host to log in or top up with the given force
     * flag, and cancel does nothing. buyBook is the caller, with force true.
     */
    private void showInsufficientDialog(String msg, final boolean force) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // do nothing
                    }
                })
                .setNegativeButton(getString(R.string.btn_buy), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (host != null) {
                            host.requestLogin(force);
                        }
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Starts downloads for the given items in StandTasks. Progress and completion come back
     * through downloadListener.
     */
    private void reportBooks(ArrayList<BookItem> items) {
        StandTasks.downloadBooks(items);
    }

    /**
     * Null or empty input returns before any task starts, so no loading indicator is shown for it.
     */
    private void deleteBooks(ArrayList<BookRecord> books) {
        if (books == null) {
            return;
        }

        if (books.size() < 1) {
            return;
        }

        // The task reports the records it actually deleted in onFinished. That list, not the one
        // passed in, decides what leaves the shelf.
        StandTasks.DeleteListener listener = new StandTasks.DeleteListener() {
            @Override
            public void onStart() {
                setLoading(true);
            }

            @Override
            public void onFinished(ArrayList<BookRecord> books) {
                setLoading(false);
                // A null result only clears the loading state and leaves books and the rows
                // unchanged.
                if (books == null) {
                    return;
                }

                // The parameter shadows the field, so the shelf list is reached through
                // BookShelfFragment.this. At most one shelf record is removed for each deleted
                // guid, matched case-insensitively.
                if (BookShelfFragment.this.books != null) {
                    for (BookRecord _book : books) {
                        if (_book.bookGuid == null || _book.bookGuid.isEmpty()) {
                            continue;
                        }

                        for (BookRecord book : BookShelfFragment.this.books) {
                            if (book == null || book.bookGuid == null || book.bookGuid.isEmpty()) {
                                continue;
                            }

                            if (_book.bookGuid.equalsIgnoreCase(book.bookGuid)) {
                                BookShelfFragment.this.books.remove(book);
                                // Leaving the inner for-each right after remove keeps it from
                                // throwing ConcurrentModificationException.
                                break;
                            }
                        }
                    }
                }

                // The host gets the deleted records so it can update its own state before the rows
                // are rebuilt.
                if (host != null) {
                    host.onBooksChanged(books);
                }


                rebuildItems();
            }
        };

        StandTasks.deleteBooks(activity, books, listener);
    }

    /**
     * Null or empty input starts no cover download.
     */
    private void updateCovers(ArrayList<BookRecord> books) {
        if (books == null) {
            return;
        }

        if (books.size() < 1) {
            return;
        }

        // CoverManager.listener is a static field, so each call replaces the previous listener.
        // Every cover that becomes ready redraws the whole list, whichever guid it belongs to.
        CoverManager.listener = new CoverManager.CoverListener() {
            @Override
            public void onCoverReady(String guid) {
                if (bookAdapter != null) {
                    bookAdapter.notifyDataSetChanged();
                }
            }
        };

        CoverManager.downloadCovers(activity, books);
    }

    /**
     * Returns the record in books for a series' last-read volume. Example: the index stores volume
     * 3 for the record's seriesId, and the first record in books with that seriesId and volume 3
     * is returned. A negative stored volume means nothing is stored, and the result is null.
     */
    private BookRecord findSameBook(BookRecord o) {
        if (indexStore == null || o == null || o.seriesId == null) {
            return null;
        }

        int volume = indexStore.getVolume(o.seriesId);
        if (volume < 0) {
            return null;
        }

        // books must be non-null here. pickBestEdition calls this only after the record has a
        // non-empty seriesId.
        for (BookRecord book : books) {
            // Records without a seriesId never match.
            if (o.seriesId.equalsIgnoreCase(book.seriesId)) {
                if (volume == book.volume) {
                    return book;
                }
            }
        }

        return null;
    }

    /**
     * Picks which volume of a series represents the group. A last-read volume stored in indexStore
     * comes first. Next is the volume after the highest finished one (readRate over 99), or
     * that finished volume itself. Otherwise the lowest volume is used. Example: volumes 1 and 2
     * at 100, 3 at 40, and 5 give volume 3; with volume 3 absent, volume 2 is picked.
     */
    private BookRecord pickBestEdition(BookRecord o) {
        if (o == null) {
            return null;
        }

        // A record without a seriesId stands for itself.
        if (o.seriesId == null || o.seriesId.length() < 1) {
            return o;
        }

        BookRecord sameBook = findSameBook(o);
        if (sameBook != null) {
            return sameBook;
        }

        // Collects every record of the series from books, compared case-insensitively, including
        // the record passed in if it is in books.
        ArrayList<BookRecord> looser = new ArrayList<>();

        for (BookRecord book : books) {
            if (book != null && o.seriesId.equalsIgnoreCase(book.seriesId)) {
                looser.add(book);
            }
        }

        BookRecord preferredBook = null;
        // 1. top rate front book
        for (BookRecord book : looser) {
            // readRate above 99 counts as finished. Among finished volumes the highest volume
            // number wins.
            if (book != null && book.readRate > 99) {
                if (preferredBook == null) {
                    preferredBook = book;
                } else {
                    if (preferredBook.volume < book.volume) {
                        preferredBook = book;
                    }
                }
            }
        }

        BookRecord next = null;
        if (preferredBook != null) {
            // 2.1 include next
            for (BookRecord book : looser) {
                // Only the exact next number counts. With finished volume 2 and volumes 4 and 5
                // present, no next is found and volume 2 is returned.
                if (book != null && book.volume == preferredBook.volume + 1) {
                    next = book;
                    break;
                }
            }

            // Only the local collection is cleared. books itself is untouched.
            looser.clear();
            return (next != null) ? next : preferredBook;
        }

        // 2.2 first book
        for (BookRecord book : looser) {
            // With nothing finished, the lowest volume number wins. On equal volumes the earlier
            // record in books is kept.
            if (preferredBook == null) {
                preferredBook = book;
            } else {
                if (preferredBook.volume > book.volume) {
                    preferredBook = book;
                }
            }
        }

        // This is null only when no record in books shares the seriesId; rebuildItems then falls
        // back to the book itself.
        return preferredBook;
    }


    /**
     * Both values must be non-empty, and each gap shows its own numbered toast. The request goes
     * through StandTasks.sendStatus, and its result arrives in statusListener.onResult.
     */
    private void showLicenseMissing(String bookNumber, String productCode) {
        if (bookNumber == null || bookNumber.length() < 1) {
            Toast.makeText(activity, "다음권 정보가 없습니다.(1)", Toast.LENGTH_SHORT).show();
            return;
        }

        if (productCode == null || productCode.length() < 1) {
            Toast.makeText(activity, "다음권 정보가 없습니다.(2)", Toast.LENGTH_SHORT).show();
            return;
        }

        StandTasks.sendStatus(activity, bookNumber, productCode);
    }

    /**
     * Builds the chapter drawer entries for a book: one Progress per edition in books. The result
     * is never null, so callers only test its size, and they show the drawer only when it holds
     * more than one entry.
     */
    private ArrayList<Progress> buildChapterItems(BookRecord book) {
        ArrayList<Progress> items = new ArrayList<>();

        ArrayList<BookRecord> editions = findEditions(book);
        if (editions == null) {
            return items;
        }

        for (BookRecord e : editions) {
            if (e == null) {
                continue;
            }

            Progress chapter = new Progress(e);
            // Every chapter entry gets the same setRange(1001, 100) values, whatever its download
            // or reading state.
            chapter.setRange(1001, 100);
            items.add(chapter);
        }

        return items;
    }


    /**
     * Returns null when the book or the shelf list is null. Otherwise it returns a new, possibly
     * empty, list of every record BookGrouper.isSameBook pairs with the book, in books order.
     */
    private ArrayList<BookRecord> findEditions(BookRecord book) {
        if (book == null) {
            return null;
        }

        if (books == null) {
            return null;
        }

        ArrayList<BookRecord> items = new ArrayList<>();
        for (BookRecord b : books) {
            if (b == null || !BookGrouper.isSameBook(book, b)) {
                continue;
            }

            items.add(b);
        }

        return items;
    }

    /**
     * Creates the last-read index only once. Both onCreate and onResume call it, so onResume can
     * call reload on it without a null check.
     */
    private void initRepositories() {
        if (indexStore == null) {
            indexStore = new LastReadDb(activity);
        }
    }

    /**
     * Fills static listener fields on StandTasks, so results of the shared task runner go to
     * whichever fragment called this last. onCreate calls it once, before any task is started from
     * this fragment.
     */
    private void setupCallbacks() {
        // Receives the list requested by openOrDownload. Missing info, missing items and an empty
        // item list each stop with their own numbered toast before anything is saved.
        StandTasks.bookListListener = new StandTasks.BookListListener() {

            @Override
            public void onStart() {
                setLoading(true);
                host.setProgressVisible(true);
            }

            @Override
            public void onLoaded(BookInfo2 info, ArrayList<BookItem> bookItems, int category) {
                setLoading(false);
                host.setProgressVisible(false);
                if (info == null) {
                    String msg = "알려지지 않은 오류가 확인되었습니다.(5002)";
                    Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                    return;
                } else if (bookItems == null) {
                    String msg = "알려지지 않은 오류가 확인되었습니다.(5003)";
                    Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                    return;
                } else if (bookItems.size() < 1) {
                    String msg = "알려지지 않은 오류가 확인되었습니다.(5004)";
                    Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                    return;
                }

                // BookstandManager stores the list and returns the records it created. A null
                // return, or a shelf list that does not exist yet, stops the flow after saving.
                ArrayList<BookRecord> added = BookstandManager.saveBookList(activity, info, bookItems, category);
                if (added == null || books == null) {
                    String msg = "알려지지 않은 오류가 확인되었습니다.(5005)";
                    Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                    return;
                }

                // Each added record is inserted at index 0, so the batch ends up reversed at the
                // front: added A then B gives books starting B, A.
                for (BookRecord book : added) {
                    books.add(0, book);
                }

                rebuildItems();
                updateCovers(books);

                // Only the first added record is checked for siblings. If its group has more than
                // one edition, the host shows the chapter list and opens the drawer.
                BookRecord newBook = null;
                if (added.size() > 0) {
                    newBook = added.get(0);
                }

                if (newBook != null) {
                    ArrayList<Progress> chapters = buildChapterItems(newBook);
                    if (chapters.size() > 1) {
                        host.showChapterList(chapters, newBook);
                        host.openSeriesDrawer();
                    }
                }

                // Downloads are requested only after rows, covers and the drawer are updated, so
                // progress callbacks find the new rows.
                reportBooks(bookItems);
            }
        };

        // Receives events for downloads started by reportBooks. onFinished does nothing; per-book
        // state changes happen in onProgress and onFile.
        StandTasks.downloadListener = new StandTasks.DownloadListener() {
            @Override
            public void onFinished(ArrayList<BookItem> items) {
                // Do nothing
            }

            @Override
            public void onStart(String guid) {
                host.setProgressVisible(true);
                if (bookRepository == null) {
                    bookRepository = new AppConfig(activity);
                }
                // Looks the book up in the repository, not in books. An unknown guid only leaves
                // the progress indicator showing.
                BookRecord sameBook = bookRepository.getBook(guid);
                if (sameBook == null) {
                    return;
                }

                // If the downloaded book already belongs to a group of several records on the
                // shelf, the host edition chooser opens with that group.
                ArrayList<BookRecord> candidates = BookGrouper.findSameBooks(sameBook, books);
                if (candidates.size() > 1) {
                    if (host != null) {
                        host.showEditionChooser(candidates, sameBook);
                    }
                }
            }

            @Override
            public void onProgress(String guid, int percent) {
                host.setProgressVisible(true);

                // Only the first record with a matching guid, compared case-insensitively, is
                // marked downloading. That flag is what openBook and the list click check before
                // opening.
                BookRecord book = null;
                for (BookRecord x : books) {
                    if (x == null) {
                        continue;
                    }
                    if (x.bookGuid != null && x.bookGuid.length() >= 1 && x.bookGuid.equalsIgnoreCase(guid)) {
                        book = x;
                        x.downloading = true;
                        break;
                    }
                }
                // A guid that is not on the shelf gets no host progress update and no row change.
                if (book == null) {
                    return;
                }

                if (host != null) {
                    host.updateProgress(guid, percent);
                }

                // Only a row whose own source has the guid is updated. A volume hidden behind
                // another group member's row shows no progress on the shelf.
                if (displayItems != null) {
                    Progress item = null;
                    for (Progress progress : displayItems) {
                        if (progress == null) {
                            continue;
                        }
                        if (progress.source == null) {
                            continue;
                        }
                        if (guid.compareToIgnoreCase(progress.source.bookGuid) != 0) {
                            continue;
                        }
                        item = progress;
                        break;
                    }

                    if (item == null) {
                        return;
                    }

                    // The row gets setRange(3, percent), with percent taken as reported, before
                    // the list is redrawn.
                    item.setRange(3, percent);

                    if (bookAdapter != null) {
                        bookAdapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void onMessage(String msg) {
                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFile(boolean success, boolean open, String guid) {
                host.setProgressVisible(false);
                if (guid == null || guid.length() < 1) {
                    return;
                }

                // The timestamp uses the pattern yyyy-MM-dd HH:mm:ss with Locale.KOREA. On success
                // the same string goes to the repository and to the in-memory records, so both
                // stay equal.
                Date now = new Date();
                SimpleDateFormat dateStyle = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREA);
                String formatted = dateStyle.format(now);

                // downDate becomes non-empty only on success. After a failed download, any
                // file left behind is deleted by the empty-date check the next time the book is
                // opened.
                if (success) {
                    bookRepository.updateDownDate(guid, formatted);
                }

                // Update list
                if (books != null) {
                    // downloading is cleared on the first matching record whether or not the
                    // download succeeded, so a failed book can be tapped again.
                    for (BookRecord book : books) {
                        if (book.bookGuid != null && book.bookGuid.equalsIgnoreCase(guid)) {
                            if (success) {
                                book.downDate = formatted;
                            }
                            book.downloading = false;
                            break;
                        }
                    }
                }

                // The host always gets 100 at the end, even after a failed download.
                if (host != null) {
                    host.updateProgress(guid, 100);
                }

                if (displayItems != null) {
                    Progress item = null;
                    for (Progress progress : displayItems) {
                        if (progress == null) {
                            continue;
                        }
                        if (progress.source == null) {
                            continue;
                        }
                        if (progress.source.bookGuid == null || progress.source.bookGuid.length() < 1) {
                            continue;
                        }
                        if (progress.source.bookGuid.equalsIgnoreCase(guid)) {
                            item = progress;
                            break;
                        }
                    }

                    if (item != null) {
                        // Only rows that stand for a single record are reset to position 0 and
                        // updated. A grouped row keeps its position 1000 and its source is left as
                        // it is.
                        if (item.source.sameCount <= 1) {
                            item.setPosition(0);
                            item.source.downloading = false;
                            if (success) {
                                item.source.downDate = formatted;
                            }
                        }
                    }

                    if (bookAdapter != null) {
                        bookAdapter.notifyDataSetChanged();
                    }
                }

                // The automatic open checks that the file exists at the internal book path, not
                // the success flag. It hands the host the repository's record rather than the
                // shelf instance.
                if (open) {
                    BookRecord book = bookRepository.getBook(guid);
                    if (book == null) {
                        return;
                    }

                    String path = BookFileCache.getInternalBookPath(guid);
                    boolean exists = AppUtils.fileExists(path);
                    if (!exists) {
                        Toast.makeText(activity, "자동 책열기 실패(파일 오류)", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if (host != null) {
                        host.onBookReady(book);
                    }
                }
            }
        };

        // Receives the answer to postReview from showPurchaseDialog. A null result and the offline
        // and error codes each show a message. Any other code continues to openOrDownload with
        // type 1.
        StandTasks.serverListener = new StandTasks.ReviewListener() {
            @Override
            public void onStart() {
                setLoading(true);
            }

            @Override
            public void onPosted(SerialApi.ApiResult result, String bookNumber, String guid) {
                setLoading(false);

                if (result == null) {
                    Toast.makeText(activity, "알려지지 않은 오류가 확인되었습니다.(5001)", Toast.LENGTH_SHORT).show();
                } else {
                    if (result.code == SerialApi.RESULT_OFFLINE) {
                        Toast.makeText(activity, "인터넷 연결에 문제가 발생했습니다.\n인터넷 연결을 확인해 주세요.", Toast.LENGTH_SHORT).show();
                    } else if (result.code == SerialApi.RESULT_ERROR) {
                        Toast.makeText(activity, result.message, Toast.LENGTH_SHORT).show();
                    } else {
                        openOrDownload(bookNumber, guid, 1);
                    }
                }
            }
        };

        // Receives the answer to sendStatus from showLicenseMissing. The item's score is saved as
        // the stored balance before either branch runs.
        StandTasks.statusListener = new StandTasks.StatusListener() {
            @Override
            public void onStart() {
                setLoading(true);
            }

            @Override
            public void onResult(Item item) {
                setLoading(false);
                if (item == null) {
                    return;
                }

                BookstandManager.setEmoney(activity, item.score);

                // A checked item opens or fetches the book at once. Otherwise the purchase dialog
                // gets guid from title, book number from subtitle, type from position, point cost
                // from quantity, and text from imageUrl.
                if (item.checked) {
                    openOrDownload(item.title, item.subtitle, 1);
                } else {
                    showPurchaseDialog(item.title, item.subtitle, item.position, item.quantity, item.imageUrl);
                }
            }
        };
    }

    /**
     * Loads the shelf for a category. Results reach shelfListener, and lastProductCode is the guid
     * to scroll to after loading.
     */
    private void loadBookList(int category, String lastProductCode) {
        StandTasks.loadBooks(activity, category, shelfListener, lastProductCode);
        // Cleared after the request is queued, so a later onResume does not scroll to the same
        // book again.
        pendingGuid = null;
    }

    /**
     * Matches only each row's own source guid, unlike findBookItem, which also checks the hidden
     * editions of a group. The match is then replaced by the group's preferred volume before
     * opening.
     */
    void openBookByGuid(String guid) {
        if (guid == null) {
            return;
        }

        if (displayItems == null) {
            return;
        }

        // The loop does not stop at the first match. Rows must have a non-null source guid
        // whenever source is set.
        for (Progress item : displayItems) {
            if (item.source == null) {
                continue;
            }

            if (item.source.bookGuid.equalsIgnoreCase(guid)) {
                BookRecord pickedBook = pickBestEdition(item.source);
                if (pickedBook != null) {
                    openBook(pickedBook);
                }
            }
        }
    }
    /**
     * Same as queryProductInfo with viewer false, so without purchase nothing opens after the
     * product id is stored.
     */
    void loadProductDetail(String number, boolean provideBuy) {
        queryProductInfo(number, provideBuy, false);
    }

    /**
     * Resolves a book number to a product id and guid through StandTasks.fetchText. An empty
     * number starts no request.
     */
    void queryProductInfo(String number, boolean purchase, final boolean viewer) {
        if (number == null || number.isEmpty()) {
            return;
        }

        StandTasks.TextListener listener = new StandTasks.TextListener() {
            @Override
            public void onStart() {
                if (host != null) {
                    host.setNetworkBusy(true);
                }
            }

            @Override
            public void onText(String productId, String guid) {
                if (host != null) {
                    host.setNetworkBusy(false);
                }

                if (productId == null || productId.isEmpty()) {
                    String msg = "상품 정보 조회 실패(1)";
                    Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                    return;
                }

                if (guid == null || guid.isEmpty()) {
                    String msg = "도서 정보 조회 실패(2)";
                    Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                    return;
                }

                // update local repository
                if (bookRepository == null) {
                    bookRepository = new AppConfig(activity);
                }
                // The product id is written to the repository before the in-memory record. If no
                // record in books matches, only the repository changes.
                bookRepository.updateProductId(productId, guid);

                // update local books list
                if (books != null) {
                    for (BookRecord book : books) {
                        if (book == null) {
                            continue;
                        }

                        String _guid = book.bookGuid;
                        if (_guid == null || _guid.length() < 1) {
                            continue;
                        }

                        // The matching record gets the product id and newStoreDetail set to true,
                        // and the list is redrawn so the row can show the change.
                        if (book.bookGuid.equalsIgnoreCase(guid)) {
                            book.productId = productId;
                            book.newStoreDetail = true;
                            break;
                        }
                    }

                    bookAdapter.notifyDataSetChanged();
                }

                // purchase continues to fetchBookDetail with the resolved ids. Without purchase,
                // viewer opens the store detail screen, and with neither the flow ends after the
                // update.
                if (purchase) {
                    fetchBookDetail(productId, guid);
                } else {
                    if (viewer) {
                        BookstandManager.openStoreDetail(activity, productId);
                    }
                }
            }
        };

        StandTasks.fetchText(activity, number, listener);
    }


    /**
     * Changing the category always reloads from the start with no guid to scroll to.
     */
    public void setCategory(int category) {
        this.category = category;
        loadBookList(category, null);
    }

    /**
     * Clicks arrive from two lists: the host's own list view, read through host.getItemAt, and
     * this fragment's list, read from displayItems by position. Both lead to the same
     * open-or-download logic below.
     */
    @Override
    public void onListItemClick(ListView listView, View v, int position, long id) {
        Progress item = null;

        // fromMenu records that the tap came from the host's list. It is used to skip the edition
        // chooser and is saved as openSlideMenu.
        boolean fromMenu = false;
        if (listView == host.getBookListView()) {
            fromMenu = true;
            if (host != null) {
                item = host.getItemAt(position);
            }
        } else {
            // An out-of-range position leaves item null, and the click is ignored.
            if (position >= 0 && displayItems.size() > position) {
                item = displayItems.get(position);
            }
        }

        if (item == null) {
            return;
        }

        if (item.source == null) {
            return;
        }

        // The group lookup decides both the download guard just below and whether the edition
        // chooser is shown.
        ArrayList<BookRecord> lookup = BookGrouper.findSameBooks(item.source, books);
        // The downloading guard covers only single-record groups. Groups go to the chooser, where
        // each edition is handled separately.
        if (lookup.size() <= 1) {
            if (item.source.downloading) {
                Toast.makeText(activity, "다운로드 중입니다.", Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // In selection mode a tap only toggles item.finished, which serves as the selection mark
        // for setSelectionMode and deleteSelected.
        if (selectionMode) {
            item.finished = !item.finished;
            bookAdapter.notifyDataSetChanged();
            return;
        }

        // Only taps in this fragment's list open the chooser for groups. A tap from the host list
        // opens the row's own record directly.
        if (!fromMenu) {
            if (lookup.size() > 1) {
                host.showEditionChooser(lookup, item.source);
                return;
            }
        }

        // Remembered so the shelf reload after the reader closes can reopen the chapter drawer.
        this.openSlideMenu = fromMenu;

        // Same rule as openBook: a cached file with an empty downDate is deleted and handled as
        // not downloaded. downDate must be non-null for any record with a cached file.
        String path = BookFileCache.getBookPath(item.source.bookGuid);

        if (path != null && item.source.downDate.equalsIgnoreCase("")) {
            BookFileCache.deleteBook(item.source.bookGuid);
            path = null;
        }

        if (path != null) {
            if (item.source.downloading) {
                Toast.makeText(activity, "다운로드 중입니다.", Toast.LENGTH_SHORT).show();
            } else {
                openViewer(item.source, fromMenu);
            }
        }
        else {


            String msg = "책이 다운로드 된 후,열립니다.";
            // network means a mobile data connection. Any exception while checking leaves it
            // false, which only drops the data-charge sentence from the message.
            boolean network = false;
            try {
                ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                network = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnected();
            } catch (Exception e) {
            }
            if (network) {
                msg = "책이 다운로드 된 후,열립니다." + "\n";
                msg += "데이터 통신 연결을 사용하시면 데이터 요금이 발생할 수 있습니다.";
            }

            AlertDialog.Builder dlg = new AlertDialog.Builder(activity);
            dlg.setTitle(item.source.title);

            // Read once into finals because the dialog listener runs later, after the row may have
            // been rebuilt.
            final boolean active = item.source.rental;
            final boolean owned = AppUtils.isYes(item.source.purchased);
            final String number = item.source.bookGuid;

            dlg.setMessage(msg)
                    .setNegativeButton("확인", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Rented or purchased books load details with type 2 for a rental and
                            // 3 otherwise; a book that is both uses 2. Results go to
                            // viewerListener. Any other book goes through purchaseBook with force
                            // true.
                            if (active || owned) {
                                StandTasks.loadBookDetail(activity, number, active ? 2 : 3, viewerListener);
                            } else {
                                purchaseBook(number, true);
                            }
                        }
                    }).setPositiveButton("취소", null).show();
        }
    }

    /**
     * Receives the shelf load started by loadBookList. onStart empties both lists before any data
     * arrives, so the screen is blank while loading. displayItems must exist, which onCreate
     * ensures.
     */
    private final StandTasks.LocalBooksListener shelfListener = new StandTasks.LocalBooksListener() {
        @Override
        public void onStart() {
            setLoading(true);
            if (books == null) {
                books = new ArrayList<>();
            } else {
                books.clear();
            }
            displayItems.clear();
            if (bookAdapter != null) {
                bookAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onLoaded(ArrayList<BookRecord> loaded, String lastGuid, ArrayList<BookRecord> grouped) {
            setLoading(false);
            // A null loaded list leaves books empty while the grouped rows below can still be
            // shown.
            if (loaded != null) {
                books.addAll(loaded);
            }

            // Rows come from the task's already grouped list through replaceItems, not from
            // rebuildItems, so grouping here is whatever the loader produced.
            replaceItems(grouped);

            // Scrolls to the row holding the last read guid, matching any edition in its group.
            if (lastGuid != null && !lastGuid.isEmpty()) {
                findBookItem(lastGuid, true);
            }

            updateCovers(books);

            // 슬라이드 메뉴로 돌아온 경우 권 목록을 다시 보여 줌
            if (openSlideMenu) {
                // With openSlideMenu set, the chapter list for the last read book is shown again.
                // The drawer opens only when that book has more than one edition.
                if (bookRepository == null) {
                    bookRepository = new AppConfig(activity);
                }
                BookRecord book = bookRepository.getBook(lastGuid);
                if (book != null) {
                    ArrayList<Progress> chapters = buildChapterItems(book);
                    if (chapters.size() > 1) {
                        // An already open drawer is closed first, so the new chapter list is shown
                        // in a freshly opened drawer.
                        if (host.isSlideMenuOpen()) {
                            host.closeSeriesDrawer();
                        }
                        host.showChapterList(chapters, book);
                        host.openSeriesDrawer();
                    }
                }
            }
        }
    };

    /**
     * Written only by showPurchaseDialog and read by its confirm button listener.
     */
    private boolean lowBalance = false;
    /**
     * Receives the next-book metadata requested by downloadBookByNumber. A null result and a
     * missing next book number each stop with a toast before any stored value changes.
     */
    private final StandTasks.BookMetaListener purchaseListener = new StandTasks.BookMetaListener() {
        @Override
        public void onStart() {
            setLoading(true);
        }

        // Decision order: purchased goes to purchaseBook. free loads details with type 2.
        // A book not on sale stops. A positive price above the balance opens the host detail
        // screen. A header requests a purchase token. Otherwise the buy dialog is shown.
        @Override
        public void onMeta(NextBookInfo info, StoreDetailHeader header) {
            setLoading(false);

            if (info == null) {
                String msg = "네트워크 오류!\n(다음권 정보 호출 실패)";
                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                return;
            }

            if (AppUtils.isNullOrEmpty(info.nextBookNum)) {
                String msg = activity.getString(R.string.invalid_book);
                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                return;
            }

            // A negative mMoney or mSword from the server leaves the stored local value
            // unchanged.
            if (info.mMoney >= 0) {
                BookstandManager.setEmoney(activity, info.mMoney);
            }

            if (info.mSword >= 0) {
                BookstandManager.setDevicePref(activity, BookstandManager.getUserId(activity), info.mSword);
            }

            // A purchased book goes to purchaseBook with force true, and a free one loads details
            // with type 2 into viewerListener. Both skip the price checks below.
            if (info.purchased) {
                purchaseBook(info.nextBookNum, true);
            } else {
                if (info.free) {
                    StandTasks.loadBookDetail(activity, info.nextBookNum, 2, viewerListener);
                } else {
                    if (!info.activated) {
                        String msg = "판매 중지된 책입니다.";
                        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // The check uses the balance in the response, not the stored one. Example:
                    // price 500 with mMoney 300 opens the host detail screen. The third argument
                    // is the header's adult flag, or false without a header.
                    if (info.price > 0 && info.mMoney < info.price) {
                        host.onDetailBook2(info.productId, false, header != null && header.adult);
                        return;
                    }

                    if (header != null) {
                        if (host != null) {
                            // The header is changed in place; an sPrice of -1 is passed when
                            // sActivated is false.
                            if (!header.sActivated) {
                                header.sPrice = -1;
                            }

                            // The positional arguments land in requestPurchaseToken's parameters
                            // userId, name, token, guid, balance, price, type and quantity, in
                            // that order. A false return shows a retry toast.
                            boolean success = host.requestPurchaseToken(header.title, info.title,
                                    header.productId,
                                    info.nextBookNum,
                                    header.sPrice,
                                    info.price,
                                    info.vol,
                                    header.volumes);

                            if (!success) {
                                String msg = "네트워크 통신이 불안정 합니다.\n잠시 후 다시 시도해 주세요.(2015)";
                                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else {
                        // Without a header the plain buy dialog is used, with swordNeed passed in
                        // the discount position.
                        showBuyDialog(info.productId, info.nextBookNum, info.price, info.swordNeed, info.title);
                    }
                }
            }
        }
    };

    /**
     * Receives book detail loads. Type 2 comes from free books and rentals, and type 3 from
     * purchased books tapped on the list. Null info shows a retry toast.
     */
    private final StandTasks.BookDetailListener viewerListener = new StandTasks.BookDetailListener() {
        @Override
        public void onStart() {
            setLoading(true);
        }

        @Override
        public void onResult(BookDownInfo info, StoreDetailHeader header) {
            setLoading(false);

            if (info == null) {
                String msg = "네트워크 통신이 불안정 합니다.\n잠시 후 다시 시도해 주세요.(3017)";
                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                return;
            }

            // Only result 101 continues. Any other value shows the server message, or a numbered
            // fallback when the message is empty.
            if (info.result != 101) {
                String msg;
                if (info.message == null || info.message.length() <= 0) {
                    msg = "정보수신에 실패하였습니다.(2)";
                } else {
                    msg = info.message;
                }

                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                return;
            }

            if (bookRepository == null) {
                bookRepository = new AppConfig(activity);
            }


            // A record not yet in the repository is saved with the header and then read back. A
            // failed read-back stops with an error toast before the shelf list changes.
            if (bookRepository.getBook(info.bookNum) == null) {
                // This local list shadows the field, so the shelf list is reached through
                // BookShelfFragment.this.
                ArrayList<BookDownInfo> books = new ArrayList<>();
                books.add(info);

                BookstandManager.saveDownloadedBooks(activity, books, header);

                BookRecord book = bookRepository.getBook(info.bookNum);
                if (book == null) {
                    Toast.makeText(activity, "Error(5015)", Toast.LENGTH_SHORT).show();
                    return;
                }

                // The new record is appended and the rows are fully regrouped, so it may join an
                // existing group's row.
                BookShelfFragment.this.books.add(book);
                rebuildItems();
            }

            // The download is requested even when the record was already stored, so a known book
            // is fetched again.
            ArrayList<BookItem> items = new ArrayList<>();
            items.add(new BookItem(info.bookNum, info.productId, info.bookUrl));

            // Outside the if block, books again means the fragment's shelf list.
            updateCovers(books);
            reportPurchases(items);
        }
    };

    /**
     * Reloads the shelf on every resume unless the host reports itself busy.
     */
    @Override
    public void onResume() {
        super.onResume();

        // The busy flag causes exactly one skipped reload: it is cleared here, so the next resume
        // loads again.
        if (!host.isBusy()) {
            initRepositories();
            indexStore.reload();
            loadBookList(category, pendingGuid);
        } else {
            host.setBusy(false);
        }
    }



    /**
     * Collects the rows whose finished mark is set and deletes only each row's own source record,
     * unlike setSelectionMode, which deletes every edition in the group.
     */
    void deleteSelected(ArrayList<Progress> items) {
        ArrayList<BookRecord> books = new ArrayList<>();

        for (Progress item : items) {
            if (item == null) {
                continue;
            }

            if (!item.finished) {
                continue;
            }

            books.add(item.source);
        }

        deleteBooks(books);
    }

    /**
     * cancel clears every mark without deleting. Leaving selection mode without cancel deletes all
     * editions of each marked row. Turning selection on only switches the adapter's edit mode.
     */
    void setSelectionMode(boolean enabled, boolean cancel) {
        this.selectionMode = enabled;
        // displayItems must be non-null on the cancel path, which onCreate ensures.
        if (cancel) {
            for (Progress item : displayItems) {
                if (item == null) {
                    continue;
                }
                item.finished = false;
            }
        } else if (!enabled) {
            // The marks disappear when the delete callback runs rebuildItems, because rebuilding
            // creates new Progress objects.
            ArrayList<BookRecord> target = new ArrayList<>();

            if (displayItems != null) {
                for (Progress item : displayItems) {
                    if (item == null) {
                        continue;
                    }
                    if (item.finished) {
                        ArrayList<BookRecord> sameList = findEditions(item.source);
                        if (sameList != null) {
                            target.addAll(sameList);
                        }
                    }
                }
            }

            deleteBooks(target);
        }

        // The adapter switches its edit presentation and redraws in every case, including after a
        // cancel.
        bookAdapter.setEditMode(enabled);
        bookAdapter.notifyDataSetChanged();
    }

    /**
     * Checks the book with the server through StandTasks.checkBook, always with read false and
     * with the caller's force flag. The listener then stores the book, updates the shelf and
     * starts its download.
     */
    void purchaseBook(String bookNum, boolean force) {
        StandTasks.BookCheckListener listener = new StandTasks.BookCheckListener() {
            @Override
            public void onStart() {
                setLoading(true);
            }

            @Override
            public void onChecked(BookDownInfo o, StoreDetailHeader header, boolean read) {
                setLoading(false);

                if (o == null) {
                    String msg = "네트워크 오류!\n(구매 실패)";
                    Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                    return;
                }

                // Result 102 stops with the server message only when read is set, and 103 opens
                // the balance dialog only when read is clear.
                if (o.result == 102 && read) {
                    Toast.makeText(activity, o.message, Toast.LENGTH_SHORT).show();
                    return;
                }

                if (o.result == 103 && !read) {
                    AlertDialog.Builder dlg = new AlertDialog.Builder(activity);
                    dlg.setTitle("보유 앱머니가 부족합니다.");
                    dlg.setPositiveButton("취소", null);
                    dlg.setNegativeButton("확인", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (host != null) {
                                host.requestLogin(false);
                            }
                        }
                    });
                    dlg.show();

                    return;
                }

                if (o.result != 101) {
                    String msg = o.message;
                    if (msg == null || msg.isEmpty()) {
                        // Example: result 105 with an empty message shows 확인되지 않은 오류(105).
                        msg = "확인되지 않은 오류(" + o.result + ")";
                    }
                    Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                    return;
                }

                // Success without a header cannot be stored, so it stops with a toast before
                // anything is saved.
                if (header == null) {
                    String msg = "네트워크 오류!\n(헤더 데이터 오류)";
                    Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                    return;
                }

                ArrayList<BookDownInfo> books = new ArrayList<>();
                books.add(o);

                BookstandManager.saveDownloadedBooks(activity, books, header);

                if (bookRepository == null) {
                    bookRepository = new AppConfig(activity);
                }

                // The record is read back from the repository after saving. If it is missing, the
                // shelf list is left unchanged.
                BookRecord book = bookRepository.getBook(o.bookNum);
                if (book == null) {
                    Toast.makeText(activity, "Error(5014)", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Any record with the same guid is replaced, so books never holds two copies.
                // Breaking right after remove keeps the for-each from throwing
                // ConcurrentModificationException. Each x.bookGuid must be non-null.
                for (BookRecord x : BookShelfFragment.this.books) {
                    if (x == null || x.bookGuid.isEmpty()) {
                        continue;
                    }
                    if (x.bookGuid.equalsIgnoreCase(book.bookGuid)) {
                        BookShelfFragment.this.books.remove(x);
                        break;
                    }
                }
                BookShelfFragment.this.books.add(book);

                // 1. 책을 구입했을 때 이미 여러 권을 가지고 있는 경우에 여러 권 보기 창을 띄우게.
                ArrayList<BookRecord> lookup = BookGrouper.findSameBooks(book, BookShelfFragment.this.books);
                // If the book now forms a group, the host chooser opens and the rows are not
                // rebuilt here.
                if (lookup.size() > 1) {
                    host.showEditionChooser(lookup, book);
                } else {
                    // Adapter Update
                    if (displayItems != null && displayItems.size() > 0) {
                        for (Progress _old : displayItems) {
                            if (_old == null) {
                                continue;
                            }
                            if (_old.source == null) {
                                continue;
                            }
                            if (_old.source.bookGuid == null || _old.source.bookGuid.length() < 1) {
                                continue;
                            }
                            if (_old.source.bookGuid.equalsIgnoreCase(book.bookGuid)) {
                                displayItems.remove(_old);
                                break;
                            }
                        }
                        // The new Progress keeps its default position and selectedIndex, unlike
                        // rows built by rebuildItems.
                        displayItems.add(new Progress(book));
                        bookAdapter.notifyDataSetChanged();
                        setSelection(displayItems.size() - 1);
                    }
                }

                // This loop reads the local one-element list, so exactly one download item results
                // when the book number is set.
                ArrayList<BookItem> list = new ArrayList<>();
                for (BookDownInfo item : books) {
                    if (item == null) {
                        continue;
                    }

                    if (item.bookNum == null || item.bookNum.length() < 1) {
                        continue;
                    }

                    list.add(new BookItem(item.bookNum, item.productId, item.bookUrl));
                }

                // Covers are refreshed for the whole shelf, and then the download of the stored
                // book is requested.
                updateCovers(BookShelfFragment.this.books);
                reportPurchases(list);
            }
        };

        StandTasks.checkBook(activity, bookNum, false, force, listener);
    }

    /**
     * Handles two request codes. 130 comes back from the purchase flow and 106 from the reader.
     * Any other code only reaches the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 130) {
            // Result code 200 ends handling with no flag update and no message.
            if (resultCode == 200) {
                return;
            }

            Toast toast = null;

            if (data != null) {
                String bookno = data.getStringExtra("book_num");
                String productCode = data.getStringExtra("product_id");
                boolean using = data.getBooleanExtra("use gift", false);

                // The product's flag is set to 104 for the current user before either branch.
                // Result codes other than 100 and 101 only do this update.
                BookstandManager.updateBookFlag(activity, BookstandManager.getUserId(activity), productCode, 104);

                // 100 continues with buyBook, passing the extra named use gift as its viewer
                // argument. 101 re-runs the purchase check for the book number.
                if (resultCode == 100) {
                    buyBook(productCode, using, false);
                } else if (resultCode == 101) {
                    purchaseBook(bookno, false);
                }
            } else {
                String msg = "일부 데이터가 유실되었습니다.(1)";
                toast = Toast.makeText(activity, msg, Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.show();
            }

            return;

        } else if (requestCode == 106) {
            // Stays empty unless a branch sets a message. The check at the end shows a toast only
            // for a non-empty value.
            String msg = "";

            // Any result other than RESULT_OK shows the memory error message.
            if (resultCode != Activity.RESULT_OK) {
                msg = "메모리 오류 발생\n앱 종료후 다시 실행하세요";

            } else {
                if (data == null) {
                    return;
                }
                String product_id = data.getStringExtra("read_book_product_id");
                String book_no = data.getStringExtra("read_book_guid");
                boolean isFinishEbook = data.getBooleanExtra("read_book_conclude", false);
                // -1 when the extra is missing, which skips the read-rate update below.
                int readPer = data.getIntExtra("read_book_read_per", -1);
                int purchaseKind = data.getIntExtra("read_book_kind", -1);
                // A missing event type defaults to 801, which ends handling after the progress
                // update.
                int nextEventType = data.getIntExtra("next_event_type", 801);
                String nextBookNo = null;

                // 803 and 804 read the book to open next from will_open_book_num. 802 reuses the
                // book just read.
                if (nextEventType == 803) {
                    nextBookNo = data.getStringExtra("will_open_book_num");
                } else if (nextEventType == 804) {
                    nextBookNo = data.getStringExtra("will_open_book_num");
                } else if (nextEventType == 802) {
                    nextBookNo = book_no;
                }

                // When set, the next book starts at its first page: its last page is saved as 0
                // for 804, and its read rate is reset before opening.
                boolean openFirst = data.getBooleanExtra("will_open_book_first_page", false);
                // Overwritten from the reader on every result. The reload on the next resume uses
                // it to reopen the chapter drawer.
                openSlideMenu = data.getBooleanExtra("will_open_slidemenu", false);
                // Chooses fetchBookDetail over loadProductDetail in the 802 branch.
                boolean evalUseNewViewer = data.getBooleanExtra("support_new_detail", false);

                // 독서 프로그래스 갱신
                if (book_no != null && !book_no.isEmpty()) {
                    // pendingGuid is passed to the next loadBookList call from onResume.
                    pendingGuid = book_no;
                    if (readPer >= 0) {
                        // bookRepository is created in onCreate and is not rechecked here.
                        bookRepository.setReadRate(readPer, book_no);
                    }
                }

                // 803 without a next book number ends handling silently.
                if (nextEventType == 803) {
                    if (nextBookNo == null || nextBookNo.isEmpty()) {
                        return;
                    }
                } else if (nextEventType == 804) {
                    if (nextBookNo == null || nextBookNo.isEmpty()) {
                        if (isFinishEbook) {
                            msg = "마지막 책입니다.";
                            Toast toast = Toast.makeText(activity, msg, Toast.LENGTH_SHORT);
                            toast.show();
                            return;
                        }
                    }

                    // Saved before the lookup below, so it is kept even when the book still has to
                    // be downloaded.
                    if (openFirst) {
                        bookRepository.saveLastPage(this.activity, nextBookNo, 0);
                    }
                } else if (nextEventType == 802) {

                    // Any exception while checking connectivity, including one from a missing
                    // network info object, ends in the connection toast.
                    try {
                        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                        boolean wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
                        boolean network = wifi || manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnected();

                        // Offline is not reported; the result is dropped silently.
                        if (!network) {
                            return;
                        }

                        // Purchase kinds 502 and 503 go through the status request. Other kinds
                        // load details by product id and book number, or look up the product info
                        // with purchase set.
                        if (purchaseKind == 502 || purchaseKind == 503) {
                            showLicenseMissing(product_id, book_no);
                        } else {
                            if (evalUseNewViewer) {
                                fetchBookDetail(product_id, book_no);
                            } else {
                                loadProductDetail(book_no, true);
                            }
                        }
                    } catch (Exception e) {
                        msg = "인터넷 연결에 문제가 발생했습니다.\n인터넷 연결을 확인해 주세요.";
                        Toast toast = Toast.makeText(activity, msg, Toast.LENGTH_SHORT);
                        toast.show();
                        return;
                    }

                    // 802 always ends here, whether or not a request was started.
                    return;

                } else if (nextEventType == 801) {
                    return;

                }

                // The repository is created in onCreate; this guard matches the other lazy
                // creations.
                if (bookRepository == null) {
                    bookRepository = new AppConfig(activity);
                }

                // Only 803 and 804 reach this lookup. For 804 the next book number may be empty.
                BookRecord book = bookRepository.getBook(nextBookNo);

                if (book != null) {
                    // A cached file with an empty downDate is deleted first, as in openBook, so a
                    // partial download leads to a fresh purchase check.
                    String path = BookFileCache.getBookPath(book.bookGuid);
                    if (path != null && book.downDate.equalsIgnoreCase("")) {
                        BookFileCache.deleteBook(book.bookGuid);
                        path = null;
                    }

                    if (path != null) {
                        // openFirst resets the read rate to 0 in the repository and on the record
                        // before the host opens it directly.
                        if (openFirst) {
                            bookRepository.setReadRate(0, book.bookGuid);
                            book.readRate = 0;
                        }
                        host.openBookDirect(book);
                    } else {
                        // A next book without a usable file goes through purchaseBook with force
                        // true, using its guid as the book number.
                        String productCode = book.bookGuid;
                        purchaseBook(productCode, true);
                        return;
                    }
                } else {
                    // A next book missing from the repository is requested only for 804 and only
                    // when online. For 803 the unsupported message is set and shown below.
                    if (nextEventType == 804) {
                        try {
                            ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                            boolean wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
                            boolean network = wifi || manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnected();

                            if (!network) {
                                return;
                            }

                            // Kinds 502 and 503 use the status request for the next book. Other
                            // kinds request the next book's metadata, and the answer reaches
                            // purchaseListener.
                            boolean spn = purchaseKind == 502 || purchaseKind == 503;
                            if (spn) {
                                showLicenseMissing(product_id, nextBookNo);
                                return;
                            } else {
                                downloadBookByNumber(product_id, book_no);
                            }
                        } catch (Exception ne) {
                            String message = "인터넷 연결에 문제가 발생했습니다.\n인터넷 연결을 확인해 주세요.";
                            Toast noNetwork = Toast.makeText(activity, message, Toast.LENGTH_SHORT);
                            noNetwork.show();
                            return;
                        }

                    } else {
                        msg = "지원하지 않는 기능입니다.(21)";
                    }
                }

            }

            // Reached after the 803 and 804 paths and after a non-OK result. Only a non-empty
            // message is shown.
            if (msg.isEmpty()) {
                return;
            }

            Toast toast = Toast.makeText(activity, msg, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * Searches the store for a product and stores whatever book list it returns on the shelf.
     * Search results and list results arrive through separate listener methods.
     */
    void buyBook(String productId, boolean viewer, boolean scroll) {
        StandTasks.SearchListener listener = new StandTasks.SearchListener() {
            @Override
            public void onSearchStart() {
                setLoading(true);
            }

            @Override
            public void onSearchEnd() {
                setLoading(true);
            }

            @Override
            public void onSearchResult(Limits o, boolean detail) {
                setLoading(false);

                if (o == null) {
                    String msg = "네트워크 통신이 불안정 합니다.\n잠시 후 다시 시도해 주세요.(3114)";
                    Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                    return;
                }

                // max 101 ends the search result quietly. 102 and any other value show a failure
                // toast with the server text appended.
                if (o.max == 101) {
                    return;
                }

                String msg;

                if (o.max == 102) {
                    msg = "구매 실패(20)\n";
                    Toast.makeText(activity, msg + o.text, Toast.LENGTH_SHORT).show();
                    return;

                } else if (o.max == 103) {
                    // 103 shows the toast and then the balance dialog with force true. The dialog
                    // uses the server text, or the msg_note_coin3 string when the text is empty.
                    msg = "구매 실패(21)\n";
                    Toast.makeText(activity, msg + o.text, Toast.LENGTH_SHORT).show();

                    if (o.text != null && o.text.length() > 0) {
                        msg = o.text;
                    } else {
                        msg = getString(R.string.msg_note_coin3);
                    }
                    showInsufficientDialog(msg, true);
                    return;
                }

                msg = "구매 실패(22)\n";
                Toast.makeText(activity, msg + o.text, Toast.LENGTH_SHORT).show();

            }

            // A missing header, a null list and an empty list each stop with their own numbered
            // toast before anything is saved.
            @Override
            public void onListLoaded(ArrayList<BookDownInfo> list, StoreDetailHeader header) {
                setLoading(false);

                if (header == null) {
                    String msg = "네트워크 통신이 불안정 합니다.\n잠시 후 다시 시도해 주세요.(3115)";
                    Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                    return;
                }

                if (list == null) {
                    String msg = "네트워크 통신이 불안정 합니다.\n잠시 후 다시 시도해 주세요.(3116)";
                    Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                    return;
                }

                if (list.size() < 1) {
                    String msg = "네트워크 통신이 불안정 합니다.\n잠시 후 다시 시도해 주세요.(3117)";
                    Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                    return;
                }

                // The whole list is saved first, and each item is then read back from the
                // repository by book number.
                BookstandManager.saveDownloadedBooks(activity, list, header);

                if (bookRepository == null) {
                    bookRepository = new AppConfig(activity);
                }

                for (BookDownInfo item : list) {
                    if (item == null) {
                        continue;
                    }

                    if (item.bookNum == null || item.bookNum.length() < 1) {
                        continue;
                    }

                    // For an item already on the shelf, a purchased record is removed so the
                    // freshly read one replaces it. A record not marked purchased is kept, and the
                    // item is skipped.
                    boolean alreadyListed = false;

                    for (BookRecord m : books) {
                        if (m == null) {
                            continue;
                        }

                        if (m.bookGuid == null || m.bookGuid.length() < 1) {
                            continue;
                        }

                        // Matching is case-insensitive on guid. The break right after remove keeps
                        // the for-each from throwing ConcurrentModificationException.
                        if (m.bookGuid.equalsIgnoreCase(item.bookNum)) {
                            if (AppUtils.isYes(m.purchased)) {
                                // 보유한 책은 새 정보로 교체
                                books.remove(m);
                            } else {
                                alreadyListed = true;
                            }

                            break;
                        }
                    }

                    if (alreadyListed) {
                        continue;
                    }

                    // Items the repository cannot return after saving are left off the shelf.
                    BookRecord book = bookRepository.getBook(item.bookNum);
                    if (book == null) {
                        continue;
                    }
                    books.add(book);
                }

                // Rows are regrouped once after all items are merged, not once per item.
                rebuildItems();

                // Downloads are requested for every item with a book number, including items
                // skipped above because they were already listed.
                ArrayList<BookItem> items = new ArrayList<>();
                for (BookDownInfo x : list) {
                    if (x == null) {
                        continue;
                    }

                    if (x.bookNum == null || x.bookNum.length() < 1) {
                        continue;
                    }

                    items.add(new BookItem(x.bookNum, x.productId, x.bookUrl));
                }

                reportPurchases(items);
            }
        };

        StandTasks.searchBooks(activity, productId, viewer, scroll, listener);
    }

    /**
     * Creates the repository, both lists and the last-read index before any view exists.
     * onCreateView needs displayItems for the adapter, and onResume needs the index.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        bookRepository = new AppConfig(activity);
        displayItems = new ArrayList<>();
        books = new ArrayList<>();

        initRepositories();

        // Listeners are registered here, before onResume starts the first shelf load, so the
        // load's results reach this fragment.
        setupCallbacks();
    }

    /**
     * A matching record opens in the viewer unless it has a cached file with an empty
     * downDate. In that case the file is deleted and the list request below runs.
     */
    void openOrDownload(String bookname, String productCode, int type) {

        // A missing product code returns without any request.
        if (productCode != null && productCode.length() >= 1) {
            if (books != null) {
                for (BookRecord book : books) {
                    if (book.bookGuid == null || !book.bookGuid.equalsIgnoreCase(productCode)) {
                        continue;
                    }

                    if (BookFileCache.getBookPath(book.bookGuid) != null && book.downDate.equalsIgnoreCase("")) {
                        // 본문파일 삭제
                        BookFileCache.deleteBook(book.bookGuid);
                        // After deleting the partial file the loop stops, and the list request
                        // below runs for the book.
                        break;
                    }

                    // The first record with the product code opens directly when it has no partial
                    // file. If the host were missing, the loop would go on to later records.
                    if (host != null) {
                        openViewer(book, false);
                        return;
                    }
                }
            }

            // Reached when no record matched or a partial file was removed. The fetched list
            // arrives in bookListListener.onLoaded, whose records are prepended to the shelf.
            StandTasks.loadBookList(activity, bookname, productCode, type);
        }
    }

    /**
     * Downloads handed over by the store detail; their rows are already stored.
     */
    void addNewSeriesDownloads(ArrayList<DownloadItem> list) {
        ArrayList<BookItem> items = new ArrayList<>();
        for (DownloadItem item : list) {
            // fileName fills the BookItem position that the other callers use for a product id.
            // Only downloads are started, and the shelf list is not changed.
            items.add(new BookItem(item.bookId, item.fileName, item.fileUrl));
        }
        reportPurchases(items);
    }

    /**
     * Ignores a null list; anything else, including an empty list, is passed to reportBooks.
     */
    void reportPurchases(ArrayList<BookItem> items) {
        if (items == null) {
            return;
        }
        reportBooks(items);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Reads the last category from the lastcategory preferences, 1 when unset, and stores 4 as
        // 3.
        category = activity.getSharedPreferences("lastcategory", Context.MODE_PRIVATE).getInt("lastcategory", 1);
        if (category == 4) {
            category = 3;
        }

        // displayItems must already exist (it is created in onCreate). Both rebuild methods clear and
        // refill this same list instead of assigning a new one.
        setListAdapter(bookAdapter = new StandCellAdapter(inflater.getContext(), displayItems));

        // The default ListFragment view is used. This method only adds the adapter and the
        // category.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        return view;
    }

    /**
     * Case-insensitive guid lookup over the shelf list. Empty input, a missing list or no match
     * gives null.
     */
    BookRecord findBookByNumber(String number) {
        if (AppUtils.isNullOrEmpty(number)) {
            return null;
        }

        if (books == null) {
            return null;
        }

        for (BookRecord book : books) {
            if (book == null) {
                continue;
            }

            if (AppUtils.isNullOrEmpty(book.bookGuid)) {
                continue;
            }

            if (!book.bookGuid.equalsIgnoreCase(number)) {
                continue;
            }

            return book;
        }

        return null;
    }

    /**
     * Loads book info by product code and book number. onInfo then follows the same order as
     * purchaseListener.onMeta: purchased, free, not on sale, balance, then header or plain dialog.
     */
    void fetchBookDetail(String code, String number) {
        StandTasks.BookInfoListener listener = new StandTasks.BookInfoListener() {
            @Override
            public void onStart() {
                if (host != null) {
                    host.setNetworkBusy(true);
                }
            }

            @Override
            public void onInfo(BookInfo data, StoreDetailHeader header) {
                if (host != null) {
                    host.setNetworkBusy(false);
                }

                if (data != null) {

                    // Purchased and free books skip the price checks and never reach the dialogs.
                    if (data.purchased) {
                        String productCode = data.bookNum;
                        purchaseBook(productCode, true);
                        return;
                    } else {
                        if (data.free) {
                            StandTasks.loadBookDetail(activity, data.bookNum, 2, viewerListener);
                            return;
                        } else {
                            if (!data.activated) {
                                String content = "판매 중지된 책입니다.";
                                Toast.makeText(activity, content, Toast.LENGTH_SHORT).show();
                                return;
                            }

                            // Compares price with the balance in the response. Example: price 500
                            // with mMoney 300 opens the host detail screen. A price of 0 skips the
                            // check.
                            if (data.price > 0) {
                                if (data.mMoney < data.price) {
                                    if (host != null) {
                                        host.onDetailBook2(data.productId, false, header != null && header.adult);
                                    }
                                    return;
                                }
                            }

                            // The header is changed in place before the host call, as in onMeta.
                            if (header != null) {
                                if (!header.sActivated) {
                                    header.sPrice = -1;
                                }

                                if (host != null) {
                                    boolean success = host.requestPurchaseToken(header.title, data.title,
                                            header.productId,
                                            data.bookNum,
                                            header.sPrice,
                                            data.price,
                                            data.vol,
                                            header.volumes);

                                    if (!success) {
                                        String msg = "네트워크 통신이 불안정 합니다.\n잠시 후 다시 시도해 주세요.(2016)";
                                        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            } else {
                                // Without a header the plain buy dialog is used, with swordNeed in
                                // the discount position.
                                showBuyDialog(data.productId, data.bookNum, data.price, data.swordNeed, data.title);
                            }
                        }
                    }
                } else {
                    // A null info result shows the connection message.
                    String msg = "인터넷 연결에 문제가 발생했습니다.\n인터넷 연결을 확인해 주세요.";
                    Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                }
            }
        };

        // The result arrives in the listener above.
        StandTasks.loadBookInfo(activity, code, number, listener);
    }

    /**
     * The activity the fragment is attached to must implement this.
     */
    public interface ShelfCallback {
        /**
         * Shown on load start and download progress, and hidden when a list load or a file
         * completes.
         */
        void setProgressVisible(boolean visible);

        /**
         * Receives, in order, the header title, the book title, the header product id, the book
         * number, the series price (or -1 when the series is inactive), the book price, the volume
         * and the volume count. A false return makes the caller show a retry toast.
         */
        boolean requestPurchaseToken(String userId, String name, String token, String guid, int balance, int price, int type, int quantity);

        /**
         * While true, onResume skips its reload and calls setBusy(false).
         */
        boolean isBusy();

        /**
         * Called by openBook and openViewer. The flag is the fragment's openSlideMenu or the
         * click's fromMenu value.
         */
        void openReader(BookRecord book, boolean showSlideMenu);

        /**
         * The force flag is true from the balance dialog in buyBook and false from purchaseBook's
         * balance dialog.
         */
        void requestLogin(boolean force);

        /**
         * Receives the records the delete task reports, before the fragment rebuilds its rows.
         */
        void onBooksChanged(ArrayList<BookRecord> books);

        /**
         * Receives a whole group plus the record that triggered it, from clicks, purchases and
         * download starts.
         */
        void showEditionChooser(ArrayList<BookRecord> books, BookRecord book);

        /**
         * Used by the reader result for the next book once its file is confirmed.
         */
        void openBookDirect(BookRecord book);

        void refreshList();

        /**
         * Receives each progress percent and a final 100 when a file completes.
         */
        void updateProgress(String guid, int percent);

        /**
         * Called after an automatic open when the downloaded file exists on internal storage.
         */
        void onBookReady(BookRecord book);

        void setBusy(boolean busy);

        /**
         * Every StandTasks listener toggles this around its request.
         */
        void setNetworkBusy(boolean busy);

        void showChapterList(ArrayList<Progress> list, BookRecord book);

        void openSeriesDrawer();

        /**
         * Compared with the clicked ListView to tell taps on the host's list from taps on this
         * fragment's list.
         */
        ListView getBookListView();

        /**
         * Gives the row for a position in the host's list, or null, which ignores the click.
         */
        Progress getItemAt(int index);

        boolean isSlideMenuOpen();

        void closeSeriesDrawer();

        /**
         * Used when the balance is too low. hasOkButton is always false, and the third argument is
         * false or the header's adult flag.
         */
        void onDetailBook2(String guid, boolean hasOkButton, boolean autoOpen);
    }
}
