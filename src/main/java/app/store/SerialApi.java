/*
 * Talks to the store server for serial and comic listings, episodes, the user's own list and
 * episode purchases, and downloads files over plain HTTP. Each server call builds a query string,
 * posts it through HttpPoster.sendEncrypted, decodes the reply bytes as EUC-KR and hands the text
 * to a matching private parser. Replies are either the bare word OFFLINE or ERROR, or records
 * split on "@@>" whose "@@"-separated key=value fields are matched against key patterns. Parsers
 * fill Episode, Author or StoreConfig objects, or an ApiResult. parseMyList also stores the
 * balance and a default-tab flag as side effects.
 */
package app.store;

import android.content.Context;
import android.util.Log;

import com.bms.romanceg.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class SerialApi 
{
	/**
	 * Outcome of a write-style call; code starts at -1 and is replaced by one of the RESULT_*
	 * constants or, after a successful purchase, the balance.
	 */
	public static class ApiResult
	{
		public int code = -1;
		public String message = null;
	}

	
	/**
	 * One episode row built by parseEpisodes; fields keep these defaults when the reply lacks the
	 * matching key.
	 */
	public static class Episode
	{
		public String title = "";
		public int volume = 0;
		public String regDate = "";
		public int price = 0;
		public boolean free = false;
		public boolean purchased = false;
		public int index = 0;
		public String bookNum = "";
	}
	
	/**
	 * Holder for one page of episodes; unlike the other parsers, parseEpisodes returns it even
	 * when the list is empty.
	 */
	public static class EpisodeList
	{
		public ArrayList<Episode> episodes = new ArrayList<Episode>();

		EpisodeList() {}
	}

	public static class Author
	{
		public String authorId = "";
		public String authorName = "";

		Author() {}
	}
	
	/**
	 * These codes are negative, below -1, so they never clash with a balance of zero or more that
	 * parseBuyResult puts in ApiResult.code.
	 */
	public static int RESULT_OK = -400;
	public static int RESULT_OFFLINE = -401;
	public static int RESULT_ERROR = -402;
	
	/**
	 * Replaces only these five entities; others such as &lt; stay as written, and &amp; is decoded
	 * last of the first four, so "&amp;#39;" becomes "&#39;" and not an apostrophe.
	 */
	private String unescapeHtml(String noisyHtml)
	{
		noisyHtml = noisyHtml.replace("&#39;", "'");
		noisyHtml = noisyHtml.replace("&#40;", "(");
		noisyHtml = noisyHtml.replace("&#41;", ")");
		noisyHtml = noisyHtml.replace("&amp;", "&");
		noisyHtml = noisyHtml.replace("&nbsp;", " ");
		return noisyHtml;
 	}

	// Responses are records separated by "@@>", each made of "@@"-separated key=value fields.
	private ArrayList<Author> parseAuthors(String data)
	{
		// null, empty, OFFLINE and ERROR replies all give null, so callers cannot tell them apart.
		if (data == null)
			return null;
		if (data.length() < 1)
			return null;
		if (data.compareToIgnoreCase("OFFLINE") == 0)
			return null;
		if (data.compareToIgnoreCase("ERROR") == 0)
			return null;

		ArrayList<Author> authors = new ArrayList<Author>();
		String[] authorItems = data.split("@@>");
		for (String authorItem : authorItems)
		{
			Author author = new Author();
			authorItem = authorItem.replace("&#39;", "'");
			authorItem = authorItem.replace("&#40;", "(");
			authorItem = authorItem.replace("&#41;", ")");
			authorItem = authorItem.replace("&amp;", "&");
			authorItem = authorItem.replace("&nbsp;", " ");
			String[] items = authorItem.split("@@");

			for (String item : items)
			{
				// A value that contains "=" splits into more than two parts and is skipped, and so
				// is "key=" with an empty value, because split drops trailing empty strings.
				String[] pair = item.split("=");
				if (pair.length != 2)
					continue;
				String key = pair[0];
				// matches needs the whole key to fit the pattern, so ".*author_id.*" accepts any
				// key that contains author_id.
				if (key.matches(".*author_id.*"))
				{
					author.authorId = pair[1];
				}
				else if (key.matches(".*author_name.*"))
				{
					author.authorName = pair[1];
				}
			}		
			

			// Records without an author id, such as a trailing empty record, are dropped, and a
			// reply with none gives null rather than an empty list.
			if (author.authorId.length() > 0)
				authors.add(author);
		}
		
		if (authors.size() == 0)
			return null;
		return authors;
	}
	
	private EpisodeList parseEpisodes(String data)
	{
		if (data == null)
			return null;
		if (data.length() < 1)
			return null;
		if (data.compareToIgnoreCase("OFFLINE") == 0)
			return null;
		if (data.compareToIgnoreCase("ERROR") == 0)
			return null;

		EpisodeList episodeList = new EpisodeList();
		String[] episodeItems = data.split("@@>");
		for (String episodeItem : episodeItems)
		{
			Episode episode = new Episode();
			episodeItem = episodeItem.replace("&#39;", "'");
			episodeItem = episodeItem.replace("&#40;", "(");
			episodeItem = episodeItem.replace("&#41;", ")");
			episodeItem = episodeItem.replace("&amp;", "&");
			episodeItem = episodeItem.replace("&nbsp;", " ");
			// Any "<" left after splitting on "@@>" is removed from the record before its fields
			// are read.
			episodeItem = episodeItem.replace("<", "");
			String[] items = episodeItem.split("@@");

			for (String item : items)
			{
				String[] pair = item.split("=");
				if (pair.length != 2)
					continue;
				String key = pair[0];
				// Branch order matters: a key is tested against each pattern in turn and only the
				// first match is used, so "episode_title" is taken as the title before ".*vol.*"
				// is tried.
				if (key.matches("episode_title.*"))
				{
					episode.title = pair[1];
				}
				else if (key.matches(".*vol.*"))
				{
					// A value that is not a number throws NumberFormatException here; the public
					// caller catches it and returns null for the whole page.
					episode.volume = Integer.parseInt(pair[1]); 
				}
				else if (key.matches(".*reg_date"))
				{
					episode.regDate = pair[1];
				}
				else if (key.matches("price.*"))
				{
					episode.price = AppUtils.parseCount(pair[1]);
				}
				else if (key.matches("free.*"))
				{
					episode.free = pair[1].equalsIgnoreCase("Y");
				}
				else if (key.matches("purchased.*"))
				{
					episode.purchased = pair[1].equalsIgnoreCase("Y");
				}
				else if (key.matches(".*activated.*"))
				{
					boolean activated = pair[1].equalsIgnoreCase("Y");
				}
				else if (key.equalsIgnoreCase("book_num"))
				{
					episode.bookNum = pair[1];
				}
			}		
			

			// Episodes without a title are skipped, but the list itself is returned even if it
			// ends up empty.
			if (episode.title.length() > 0)
				episodeList.episodes.add(episode);
		}
		
		return episodeList;
	}

	private ArrayList<StoreConfig> parseBookList(String data)
	{
		if (data == null)
			return null;
		if (data.length() < 1)
			return null;
		if (data.compareToIgnoreCase("OFFLINE") == 0)
			return null;
		if (data.compareToIgnoreCase("ERROR") == 0)
			return null;

		ArrayList<StoreConfig> books = new ArrayList<StoreConfig>();
		String[] bookItems = data.split("@@>");
		// sequence and priority are declared outside the loop, so the last up_days and new_days
		// seen so far carry over to every later book kept.
		int sequence = 0;
		int priority = 0;
		for (String bookItem : bookItems)
		{
			StoreConfig book = new StoreConfig();
			bookItem = bookItem.replace("&#39;", "'");
			bookItem = bookItem.replace("&#40;", "(");
			bookItem = bookItem.replace("&#41;", ")");
			bookItem = bookItem.replace("&amp;", "&");
			bookItem = bookItem.replace("&nbsp;", " ");
			String[] items = bookItem.split("@@");
			for (String item : items)
			{
				String[] pair = item.split("=");
				if (pair.length != 2)
					continue;
				String key = pair[0];
				// list_count, price and free are parsed but not stored; a value that is not a
				// number still throws and makes the caller return null.
				if (key.matches(".*list_count.*"))
				{
					int listCount = Integer.parseInt(pair[1]);
				}
				else if (key.matches(".*up_days.*"))
				{
					sequence = Integer.parseInt(pair[1]);
				}
				else if (key.matches(".*new_days.*"))
				{
					priority = Integer.parseInt(pair[1]);
				}
				else if (key.matches(".*product_id.*"))
				{
					book.signature = pair[1];
				}
				else if (key.matches(".*cover_url.*"))
				{
					book.developerPayload = pair[1];
				}
				else if (key.matches(".*title.*"))
				{
					book.name = pair[1];
				}
				else if (key.matches(".*author.*"))
				{
					book.productCode = pair[1];
				}
				else if (key.matches(".*publisher.*"))
				{
					book.token = pair[1];
				}
				else if (key.matches(".*reg_date"))
				{
					book.orderId = pair[1];
				}
				else if (key.matches(".*reg_date_episode.*"))
				{
					book.packageName = pair[1];
				}
				else if (key.matches(".*price.*"))
				{
					AppUtils.parseCount(pair[1]);
				}
				else if (key.matches(".*adult.*"))
				{
					book.isSubscription = pair[1].equalsIgnoreCase("Y") ? true : false;
				}
				else if (key.matches(".*free.*"))
				{
					Integer.parseInt(pair[1]);
				}
				else if (key.matches(".*concluded.*"))
				{
					book.isAcknowledged = pair[1].equalsIgnoreCase("Y") ? true : false;
				}
				else if (key.matches(".*volumes.*"))
				{
					book.retryCount = Integer.parseInt(pair[1]);
				}
				else if (key.matches(".*category.*"))
				{
					book.receiptKey = pair[1];
				}
				else if (key.equalsIgnoreCase("kind"))
				{
					// 503 for comics, 502 (serial) for everything else
					String kind = pair[1];
					if (kind != null && kind.length() >= 1 && !kind.equalsIgnoreCase("SERIAL") && kind.equalsIgnoreCase("COMIC"))
					{
						book.state = 503;
					}
					else
					{
						book.state = 502;
					}
				}
			}

			// A book counts only if it has a product_id; it is then given the up_days and new_days
			// values read up to and including this record.
			if (book.signature.length() > 0)
			{
				book.sequence = sequence;
				book.priority = priority;

				books.add(book);
			}
		}
		
		if (books.size() == 0)
			return null;
		return books;
	}

	private ArrayList<StoreConfig> parseMyList(Context context, String data)
	{
		if (data == null)
			return null;
		if (data.length() < 1)
			return null;
		if (data.compareToIgnoreCase("OFFLINE") == 0)
			return null;
		if (data.compareToIgnoreCase("ERROR") == 0)
			return null;

		ArrayList<StoreConfig> books = new ArrayList<StoreConfig>();
		String[] bookItems = data.split("@@>");
		// Stays -1 unless an m_money field appears; the last one read wins.
		int emoney = -1;
		for (String bookItem : bookItems)
		{
			StoreConfig book = new StoreConfig();
			// -1 means no last_episode field was present; when one is present its number replaces
			// it.
			book.lastError = -1;
			bookItem = bookItem.replace("&#39;", "'");
			bookItem = bookItem.replace("&#40;", "(");
			bookItem = bookItem.replace("&#41;", ")");
			bookItem = bookItem.replace("&amp;", "&");
			bookItem = bookItem.replace("&nbsp;", " ");
			String[] items = bookItem.split("@@");
			for (String item : items)
			{
				String[] pair = item.split("=");
				if (pair.length != 2)
					continue;
				String key = pair[0];
				if (key.matches(".*list_count.*"))
				{
					// ignored
				}
				else if (key.matches(".*product_id.*"))
				{
					book.signature = pair[1];
				}
				else if (key.matches(".*cover_url.*"))
				{
					book.developerPayload = pair[1];
				}
				else if (key.matches(".*title.*"))
				{
					book.name = pair[1];
				}
				else if (key.matches(".*author.*"))
				{
					book.productCode = pair[1];
				}
				else if (key.matches(".*publisher.*"))
				{
					book.token = pair[1];
				}
				else if (key.matches(".*reg_date"))
				{
					book.orderId = pair[1];
				}
				else if (key.matches(".*reg_date_episode.*"))
				{
					book.packageName = pair[1];
				}
				else if (key.matches(".*up_days.*"))
				{
					book.sequence = Integer.parseInt(pair[1]);
				}
				else if (key.matches(".*new_days.*"))
				{
					book.priority = Integer.parseInt(pair[1]);
				}
				else if (key.matches(".*adult.*"))
				{
					book.isSubscription = pair[1].equalsIgnoreCase("Y") ? true : false;
				}
				else if (key.matches(".*concluded.*"))
				{
					book.isAcknowledged = pair[1].equalsIgnoreCase("Y") ? true : false;
				}
				else if (key.matches(".*volumes.*"))
				{
					book.retryCount = Integer.parseInt(pair[1]);
				}
				else if (key.matches(".*omitted.*"))
				{
					// omitted is kept in isPending and last_episode in lastError;
					// last_c_episode_booknum, matched exactly below, goes to extra.
					book.isPending = pair[1].equalsIgnoreCase("Y") ? true : false;
				}
				else if (key.matches(".*last_episode.*"))
				{
					book.lastError = Integer.parseInt(pair[1]);
				}
				else if (key.matches(".*m_money.*"))
				{
					emoney = Integer.parseInt(pair[1]);
				}
				else if (key.matches(".*category.*"))
				{
					book.receiptKey = pair[1];
				}
				else if (key.equalsIgnoreCase("kind"))
				{
					// 503 for comics, 502 (serial) for everything else
					String kind = pair[1];
					if (kind != null && kind.length() >= 1 && !kind.equalsIgnoreCase("SERIAL") && kind.equalsIgnoreCase("COMIC"))
					{
						book.state = 503;
					}
					else
					{
						book.state = 502;
					}
				}
				else if (key.equalsIgnoreCase("last_c_episode_booknum"))
				{
					book.extra = pair[1];
				}
			}

			if (book.signature.length() > 0)
			{
				books.add(book);
			}
		}
		
		// The balance is saved only when the reply carried a non-negative m_money.
		if (emoney >= 0)
		{
			BookstandManager.setEmoney(context, emoney);
		}
		
		// Runs before the empty check, so a reply with no books sets the flag to false and the
		// method then returns null.
		AppUtils.setSerialDefaultTabMy(context, (books.size() > 0) ? true : false);
		
		if (books.size() == 0)
			return null;
		return books;
	}
	
	/**
	 * Turns a plain reply into an ApiResult: null or empty sets RESULT_ERROR with a fixed
	 * user-facing message, OFFLINE sets RESULT_OFFLINE, and ERROR sets RESULT_ERROR with no
	 * message.
	 */
	private ApiResult parseResult(String data)
	{
		ApiResult result = new ApiResult();
		if (data == null)
		{
			result.code = RESULT_ERROR;
			result.message = "네트워크 불안정으로 서버 회신을 받지 못했습니다.\n잠시 후 다시 시도해 주세요.";
			return result;
		}
		
		if (data.length() < 1)
		{
			result.code = RESULT_ERROR;
			result.message = "네트워크 불안정으로 서버 회신을 받지 못했습니다.\n잠시 후 다시 시도해 주세요.";
			return result;
		}
		
		if (data.compareToIgnoreCase("OFFLINE") == 0)
		{
			result.code = RESULT_OFFLINE;
			return result;
		}
		
		if (data.compareToIgnoreCase("ERROR") == 0)
		{
			result.code = RESULT_ERROR;
			return result;
		}


		String[] items = data.split("@@>");
		boolean ok = false;
		String message = null;
		for (String item : items)
		{
			String line = unescapeHtml(item);
			String[] parts = line.split("@@");
			for (String part : parts)
			{
				String[] pair = part.split("=");
				if (pair.length != 2)
					continue;
				
				String key = pair[0];
				String value = pair[1];
				// Later result fields overwrite earlier ones, so the last result key across all
				// records decides success.
				if (key.matches(".*result.*"))
				{
					ok = value.equalsIgnoreCase("OK") ? true : false;
				}
				else if (key.matches(".*msg.*"))
				{
					message = value;
				}
			}
		}

		// A reply with no result key stays not OK and returns RESULT_ERROR with the last msg,
		// which may be null.
		if (ok == true)
		{
			result.code = RESULT_OK;
		}
		else
		{
			result.code = RESULT_ERROR;
			result.message = message;
		}

		return result;
	}
	

	/**
	 * Returns null for success and otherwise an error text; the numbers in brackets tell which
	 * path failed, such as (04) for an OFFLINE reply and (06) when no record settled the outcome.
	 */
	private String parseSelfPaymentMessage(String data)
	{
		if (data == null)
			return "self payment error! (03)";
		if (data.length() < 1)
			return "self payment error! (03)";
		if (data.compareToIgnoreCase("OFFLINE") == 0)
			return "self payment network error! (04)";
		if (data.compareToIgnoreCase("ERROR") == 0)
			return "self payment error! (05)";

		String[] items = data.split("@@>");
		String message = null;
		String result = null;
		for (String item : items)
		{
			item = item.replace("&#39;", "'");
			item = item.replace("&#40;", "(");
			item = item.replace("&#41;", ")");
			item = item.replace("&amp;", "&");
			item = item.replace("&nbsp;", " ");
			String[] pairs = item.split("@@");
			for (String pair : pairs)
			{
				String[] values = pair.split("=");
				if (values.length != 2)
					continue;
				String key = values[0];
				if (key.matches(".*result.*"))
				{
					// result keeps its value across records, so a later record without a result
					// key is judged by the earlier one.
					result = values[1];
				}
				else if (key.matches(".*msg.*"))
				{
					message = values[1];
				}
			}
			
			// The first record that has OK as its result, or else a message, ends the scan.
			if (result.equalsIgnoreCase("OK"))
				return null;
			
			if (message != null)
				return message;
		}
		
		return "self payment error! (06)";
	}
	
	private ApiResult parseBuyResult(String data)
	{
		ApiResult result = new ApiResult();
		if (data == null)
		{
			result.code = RESULT_ERROR;
			return result;
		}
		
		if (data.length() < 1)
		{
			result.code = RESULT_ERROR;
			return result;
		}
		
		if (data.compareToIgnoreCase("OFFLINE") == 0)
		{
			result.code = RESULT_OFFLINE;
			return result;
		}
		
		if (data.compareToIgnoreCase("ERROR") == 0)
		{
			result.code = RESULT_ERROR;
			return result;
		}


		String[] items = data.split("@@>");
		boolean ok = false;
		String message = null;
		int emoney = -1;
		for (String item : items)
		{
			String line = unescapeHtml(item);
			String[] parts = line.split("@@");
			for (String part : parts)
			{
				String[] pair = part.split("=");
				if (pair.length != 2)
					continue;
				
				String key = pair[0];
				String value = pair[1];
				if (key.matches(".*result.*"))
				{
					ok = value.equalsIgnoreCase("OK") ? true : false;
				}
				else if (key.matches(".*m_money.*"))
				{
					emoney = Integer.parseInt(value);
				}
				else if (key.matches(".*msg.*"))
				{
					message = value;
				}
			}
		}

		// on success the code carries the remaining balance
		if (ok == true)
		{
			result.code = emoney;
		}
		else
		{
			result.code = RESULT_ERROR;
			result.message = message;
		}

		return result;
	}
	
	public ArrayList<Author> getAuthorList(Context context)
	{
		try
		{
			// Version comes from the app's resources; getMyList and buyEpisode take it as a
			// parameter instead.
			String query = "app=romanceg&model=android&ver=" + context.getResources().getString(R.string.Version);
			query += "&comic=Y";
			String url = "http://rental.bookstore.example/appcoin_v2/serial_authorlist.asp";
			byte[] responses = HttpPoster.sendEncrypted(url, query.getBytes(), null);
			// An empty response body falls through to the final return null, the same as an
			// exception.
			if (responses.length > 0)
			{
				String service_query = new String(responses, "euc-kr");
				// An OFFLINE reply gives null here before any parsing.
				if (service_query.compareToIgnoreCase("OFFLINE") == 0)
					return null;
				
				return parseAuthors(service_query);
			}
		}
		catch (Exception e)
		{
			Log.e("com.storeapp", "getSerialList exception message=" + e.getLocalizedMessage());
			e.printStackTrace();
		}
		return null;
	}


	/**
	 * Streams the response body into localPath in 8 KB chunks until read returns -1 at end of
	 * stream; returns true on success.
	 */
	public boolean downloadFile(String localPath, String url) {

		File file = new File(localPath);
		HttpURLConnection conn = null;
		InputStream is = null;
		FileOutputStream fos = null;
		try {

			URL imageUrl = new URL(url);

			conn = (HttpURLConnection) imageUrl.openConnection();
			byte[] buf = new byte[8192];
			is = conn.getInputStream();
			fos = new FileOutputStream(file);
			while (true) {
				int readCount = is.read(buf);
				if (readCount <= 0) {
					break;
				}
				fos.write(buf, 0, readCount);
			}
			is.close();
			fos.close();
			conn.disconnect();

			return true;
		} catch (Exception e) {
			if (is != null) try { is.close(); } catch (Exception ignored) {}
			if (fos != null) try { fos.close(); } catch (Exception ignored) {}
			if (conn != null) conn.disconnect();
			if (fos != null) file.delete();
			return false;
		}
	}

	/**
	 * Page 1 with up to 1000 rows. Because parseMyList returns null for an empty list, a user with
	 * no serials gets -1, the same as a failure or a missing user id.
	 */
	int getSerialCount(Context context, String userId, String version)
	{
		if (userId == null)
			return -1;
		if (userId.length() < 1)
			return -1;
		
		ArrayList<StoreConfig> serials = getMyList(context, userId, 0, 1000, 1, version);
		if (serials == null)
			return -1;
		return serials.size();
	}
	
	public EpisodeList getEpisodeList(Context context, String book_id, String user_id, int sort, int countPerPage, int page)
	{
		try
		{
			String query = "app=romanceg&model=android&ver=" + context.getResources().getString(R.string.Version);
			// Values are joined into the query as they are, with no escaping.
			query += "&product_id=" + book_id + "&user_id=" + user_id + "&sort=" + sort + "&count_per_page=" + countPerPage + "&page=" + page;
			String url = "http://rental.bookstore.example/appcoin_v2/serial_detail_list.asp";
			byte[] responses = HttpPoster.sendEncrypted(url, query.getBytes(), null);
			if (responses.length > 0)
			{
				String service_query = new String(responses, "euc-kr");
				if (service_query.compareToIgnoreCase("OFFLINE") == 0)
					return null;
				
				return parseEpisodes(service_query);
			}
		}
		catch (Exception e)
		{
			Log.e("com.storeapp", "getSerialList exception message=" + e.getLocalizedMessage());
			e.printStackTrace();
		}
		return null;
	}
	
	public ArrayList<StoreConfig> getBookList(Context context, String category_id, String author_id, String listType, int sort, int countPerPage, int page, boolean isAdult, int state)
	{
		try
		{
			String adult_yn = isAdult ? "Y" : "N";
			String query = "app=romanceg&model=android&ver=" + context.getResources().getString(R.string.Version);
			query += "&category_id=" + category_id + "&author_id=" + author_id + "&listtype=" + listType + "&adult=" + adult_yn + "&sort=" + sort + "&count_per_page=" + countPerPage + "&page=" + page;

			// state 502 asks for serials, 503 for comics, and any other value for All, matching
			// the codes parseBookList writes into StoreConfig.state.
			String m_kind = "All";
			if (state == 502)
				m_kind = "serial";
			else if (state == 503)
				m_kind = "comic";
			query += "&kind=" + m_kind;
			query += "&comic=Y";
			String url = "http://rental.bookstore.example/appcoin_v2/serial_list.asp";
			byte[] responses = HttpPoster.sendEncrypted(url, query.getBytes(), null);
			if (responses.length > 0)
			{
				String service_query = new String(responses, "euc-kr");
				if (service_query.compareToIgnoreCase("OFFLINE") == 0)
					return null;
				
				return parseBookList(service_query);
			}
		}
		catch (Exception e)
		{
			Log.e("com.storeapp", "getSerialList exception message=" + e.getLocalizedMessage());
			e.printStackTrace();
		}
		return null;
	}

	public ArrayList<StoreConfig> getMyList(Context context, String userId, int sort, int countPerPage, int page, String version)
	{
		try
		{
			String query = "app=romanceg&model=android&ver=" + version;
			query += "&user_id=" + userId + "&sort=" + sort + "&count_per_page=" + countPerPage + "&page=" + page;
			query += "&comic=Y";
			String url = "http://rental.bookstore.example/appcoin_v2/serial_mylist.asp";
			byte[] responses = HttpPoster.sendEncrypted(url, query.getBytes(), null);
			if (responses.length > 0)
			{
				String service_query = new String(responses, "euc-kr");
				if (service_query.compareToIgnoreCase("OFFLINE") == 0)
					return null;
				
				// The context is passed down so parseMyList can store the balance and the
				// default-tab flag.
				return parseMyList(context, service_query);
			}
		}
		catch (Exception e)
		{
			Log.e("com.storeapp", "getSerialList exception message=" + e.getLocalizedMessage());
			e.printStackTrace();
		}
		return null;
	}
	
	public ApiResult deleteMyList(String userId, String version, ArrayList<String> serials)
	{
		try
		{
			// Joins the ids with commas and no trailing comma, so ["a","b"] gives "a,b"; an empty
			// list sends an empty plist.
			StringBuilder builder = new StringBuilder();
			for (int i = 0; i < serials.size(); i++)
			{
				builder.append(serials.get(i));
				if (i + 1 < serials.size())
					builder.append(",");
			}
			
			String query = "app=romanceg&model=android&ver=" + version + "&user_id=" + userId;
			query += "&plist=" + builder.toString();
			String url = "http://rental.bookstore.example/appcoin_v2/serial_mylist_delete.asp";
			byte[] responses = HttpPoster.sendEncrypted(url, query.getBytes(), null);
			if (responses.length > 0)
			{
				String service_query = new String(responses, "euc-kr");
				// Unlike buyEpisode, an OFFLINE reply here gives null and not a RESULT_OFFLINE
				// result.
				if (service_query.compareToIgnoreCase("OFFLINE") == 0)
					return null;
				
				return parseResult(service_query);
			}
		}
		catch (Exception e)
		{
			AppUtils.logDebug("com.storeapp", "getSerialList exception message=" + e.getLocalizedMessage());
			e.printStackTrace();
		}
		return null;
	}

	
	/**
	 * null means success or an OFFLINE reply; any other value is an error text to show.
	 */
	public String selfPayment(Context context, String user_id, String bookId, boolean selfPayment)
	{
		try
		{
			String query = "app=romanceg&model=android&ver=" + context.getResources().getString(R.string.Version);
			query += "&user_id=" + user_id + "&product_id=" + bookId + "&self_payment=" + (selfPayment ? "Y" : "N");
			String url = "http://rental.bookstore.example/appcoin_v2/serial_selfpayment.asp";
			byte[] responses = HttpPoster.sendEncrypted(url, query.getBytes(), null);
			if (responses.length > 0)
			{
				String service_query = new String(responses, "euc-kr");
				if (service_query.compareToIgnoreCase("OFFLINE") == 0)
					return null;
				
				return parseSelfPaymentMessage(service_query);
			}

			// Reached only when the server sent an empty body.
			return "self payment error (02)";
		}
		catch (Exception e)
		{
			Log.e("com.storeapp", "getSerialList exception message=" + e.getLocalizedMessage());
			e.printStackTrace();
			return "self payment error (01)";
		}
	}
	
	/**
	 * Always returns an ApiResult: the balance on success, RESULT_OFFLINE for an OFFLINE reply, or
	 * RESULT_ERROR for an empty body, an exception or a failed result.
	 */
	public ApiResult buyEpisode(String user_id, String bookId, int volume, int price, boolean selfPayment, String version)
	{
		try
		{
			String query = "app=romanceg&model=android&ver=" + version;
			// The selfPayment flag is sent as buy=Y or buy=N.
			query += "&user_id=" + user_id + "&product_id=" + bookId + "&vol=" + volume + "&price=" + price + "&buy=" + (selfPayment ? "Y" : "N");
			String url = "http://rental.bookstore.example/appcoin_v2/serial_buyepisode.asp";
			byte[] responses = HttpPoster.sendEncrypted(url, query.getBytes(), null);
			if (responses.length > 0)
			{
				String service_query = new String(responses, "euc-kr");
				if (service_query.compareToIgnoreCase("OFFLINE") == 0)
				{
					ApiResult apiResult = new ApiResult();
					apiResult.code = RESULT_OFFLINE;
					return apiResult;
				}
				
				return parseBuyResult(service_query);
			}
		}
		catch (Exception e)
		{
			Log.e("com.storeapp", "getSerialList exception message=" + e.getLocalizedMessage());
			e.printStackTrace();
		}

		ApiResult apiResult = new ApiResult();
		apiResult.code = RESULT_ERROR;
		return apiResult;
	}
}
