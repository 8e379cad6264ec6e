/*
 * Collapses a list of book records into one representative per group: two records belong together
 * when they share a non-empty group id or series id (both compared ignoring case) or an identical
 * non-empty series name. groupBooks walks the input and skips any record whose group already has a
 * representative. For a new group it gathers the members through findSameBooks and picks which
 * member stands for the group: first the one whose volume matches the last-read volume in
 * LastReadDb, otherwise the choice of pickRepresentative. The chosen record carries the group size
 * in sameCount.
 */
package com.belritra.appclub.stand;

import app.store.BookRecord;
import app.store.LastReadDb;

import java.util.ArrayList;

class BookGrouper {
     /**
      * Returns one record per group in order of first appearance, with sameCount set to the group
      * size. An empty or null input gives an empty list.
      */
     static ArrayList<BookRecord> groupBooks(ArrayList<BookRecord> books, LastReadDb lastReadDb) {
        ArrayList<BookRecord> grouped = new ArrayList<>();
        if (books == null || books.size() < 1) return grouped;

         for (BookRecord current : books) {
             if (current == null) continue;
             // Set when current matches a representative already in grouped, so each group is
             // emitted once, at the position of its first member.
             boolean rep_added = false;

             for (BookRecord rep : grouped) {
                 if (rep == null) continue;
                 if (isSameBook(current, rep)) {
                     rep_added = true;
                     break;
                 }
             }
             if (rep_added) continue;

             // The list includes current itself whenever it has any non-empty key. A record whose
             // group id, series id and series name are all null or empty matches nothing, not even
             // itself, so the check below drops it from the result.
             ArrayList<BookRecord> list = findSameBooks(current, books);
             if (list.size() < 1) continue;

             BookRecord selectedBook = null;
             BookRecord bookWithLastRead = null;
             if (list.size() > 1 && lastReadDb != null) {
                 // The last-read volume is looked up by the series id of the first member seen,
                 // and the first member with that volume wins. For example, with volumes 1, 2 and
                 // 3 and a last-read volume of 2, the volume 2 record is chosen.
                 int lastReadVolume = lastReadDb.getVolume(current.seriesId);
                 for (BookRecord book : list) {
                     if (book == null) continue;
                     if (book.volume == lastReadVolume) {
                         bookWithLastRead = book;
                         break;
                     }
                 }
             }
             if (bookWithLastRead == null && list.size() > 1) {
                 bookWithLastRead = pickRepresentative(list);
             }

             // A one-member group always uses its only element, and neither the last-read lookup
             // nor pickRepresentative runs for it.
             selectedBook = (list.size() > 1) ? bookWithLastRead : list.get(0);
             if (selectedBook != null) current = selectedBook;
             // sameCount is written onto the chosen record itself, which is also an element of
             // the input list.
             current.sameCount = list.size();
             grouped.add(current);
         }
        return grouped;
    }

    /**
     * Prefers the record one volume past the highest-volume record whose readRate exceeds 99. For
     * example, with volumes 1 to 5 and volumes 1 to 3 above 99, volume 3 is the candidate and
     * volume 4 is returned; with no volume 4, volume 3 itself is returned.
     */
    private static BookRecord pickRepresentative(ArrayList<BookRecord> books){
         if (books==null || books.size() < 1) return null;
        BookRecord candidate = null;

         for (BookRecord book : books){
             if (book==null) continue;
             if (book.readRate > 99 && (candidate==null || candidate.volume < book.volume)) candidate = book;
         }

         if (candidate!=null) {
             for (BookRecord book : books){
                 if (book!=null && book.volume == candidate.volume + 1) return book;
             }
             return candidate;
         }

         // Reached only when no record has a readRate above 99; the lowest volume is then
         // returned.
         for (BookRecord book  : books){
             if (candidate == null || candidate.volume > book.volume) candidate = book;
         }
        return candidate;
    }

    // 모음 도서 검색
    static ArrayList<BookRecord> findSameBooks(BookRecord book,ArrayList<BookRecord> list) {
        // Returns null, not an empty list, when the book or the list is missing or the list is empty.
        if (book == null || list == null) return null;
        ArrayList<BookRecord> f_list = null;

        if (list.size() < 1) return f_list;
        f_list = new ArrayList<>();
         for (BookRecord tmp : list) {
             if (tmp == null) continue;
             if (isSameBook(book, tmp)) f_list.add(tmp);
         }
         return f_list;
    }
    /**
     * The group id test requires only the first argument's id to be non-empty. Series names must
     * match exactly, case included.
     */
    static boolean isSameBook(BookRecord book, BookRecord other) {
         if (book.groupId != null && book.groupId.length() > 0 && book.groupId.equalsIgnoreCase(other.groupId)) return true;
         if (book.seriesId != null && book.seriesId.length() > 0 && other.seriesId != null && other.seriesId.length() > 0 && other.seriesId.equalsIgnoreCase(book.seriesId)) return true;
         return book.seriesName != null && book.seriesName.length() > 0 && other.seriesName != null && other.seriesName.length() > 0 && other.seriesName.contentEquals(book.seriesName);
    }
}
