package app.model;

import java.io.Serializable;

/**
 * A book to download, handed from the store detail to the bookshelf in an Intent.
 */
public class DownloadItem implements Serializable {
    public String bookId;
    public String fileName;
    public String fileUrl;

    public DownloadItem(String bookId, String fileName, String fileUrl) {
        this.bookId = bookId;
        this.fileName = fileName;
        this.fileUrl = fileUrl;
    }
}
