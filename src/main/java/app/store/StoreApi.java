/*
 * Wraps the store's HTTP endpoints: each request method builds a form body, posts it with
 * HttpPoster.sendEncrypted, decodes the reply bytes as EUC-KR and passes the text to a matching
 * private parser that fills a model object. Most replies are flat records of key=value fields
 * joined by "@@", with a leading character and an "@@>" end marker; list replies repeat such
 * records. setInterest, fetchAuthorBooks and fetchStoreDetailList instead feed the raw bytes to
 * ResponseParser and walk a Grid of header/value cells. The literal replies OFFLINE and ERROR, and
 * SOCKETTIMEOUT in two places, become null or false. login calls checkAdult after a successful
 * login. StoreApi has no fields, so calls share no state.
 */
package app.store;

import android.os.Build;
import android.text.Html;

import app.model.AuthorBook;
import app.model.Account;
import app.model.BookInfo;
import app.model.BookDownInfo;
import app.model.BookEntry;
import app.model.BookInfo2;
import app.model.BookItem;
import app.model.Config;
import app.model.Flags;
import app.model.Grid;
import app.model.Item;
import app.model.Limits;
import app.model.NextBookInfo;
import app.model.StoreDetailHeader;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Mixes static request methods with instance ones (setInterest, fetchDown, fetchSetdown,
 * fetchAuthorBooks, fetchStoreDetailList and the parsers parseDown and parseSetDown). The instance
 * methods read no fields, so any instance behaves the same.
 */
public class StoreApi {
	
	/**
	 * Holder filled only by login. status stays 0 when the reply carries no result field or the
	 * body is empty. login returns null instead of a LoginResult when an exception is thrown.
	 */
	public static class LoginResult
	{
		public int	status = 0;											/* 상태	1=성공, 2=오프라인, 3=로그인 오류 */
		public String	userId = null;									/* 사용자 ID */
		public String	guid = null;									/* 사용자 고유번호 */
		public String	password = null;								/* 사용자 패스워드 */
		public int		money = 0;										/* 원 */
		public int		sword = 0;										/* 코인 */
		public int		eventGift = 0;									/* EVENT GIFT 조회 **/
		public boolean	adult = false;									/* 성인여부 */
	}
	

	/**
	 * Parses a download reply for fetchDown into one BookDownInfo. It first checks for the
	 * sentinel replies, then decodes entities, cuts the first character and splits into fields.
	 * Each field whose key matches exactly fills one property. vol goes through Integer.parseInt,
	 * so a non-numeric vol throws NumberFormatException. fetchDown catches it and returns null.
	 */
	private BookDownInfo parseDown(String response)
	{
		BookDownInfo o = null;
		
		// compareToIgnoreCase(...) == 0 means "offline" or "Error" in any casing count too. All
		// three checks run before an object exists, so these replies give null rather than an
		// empty BookDownInfo.
		if (response == null || response.length() < 1) return o;
		
		if (response.compareToIgnoreCase("OFFLINE") == 0) return o;
		
		if (response.compareToIgnoreCase("ERROR") == 0) return o;
		
	    // From here on a non-null object is returned, even when no key in the reply matches.
	    o = new BookDownInfo();
		
		// &#39; - '
		// &#40; - (
	    // &#41; - )
		// &amp; - &
	    // &nbsp; - (space)
		
		response = response.replace("&#39;", "'").replace("&#40;", "(").replace("&#41;", ")");
		// Decoding is a single pass in this order. Because &amp; is handled after &#39;, the text
		// "&amp;#39;" ends up as "&#39;" and is not decoded further.
		response = response.replace("&amp;", "&").replace("&nbsp;", " ");
		
		// 시작 구분자 제거
		response = (response.length() > 1) ? response.substring(1) : response;
		
		// Example: "<result=OK@@msg=done@@>" loses its first character above, then "@@>" is
		// removed and the rest is split into "result=OK" and "msg=done".
		String [] roots = response.replace("@@>", "").split("@@");
		
		for(String root : roots)
		{
			// Only pairs with exactly two parts are used. "msg=a=b" gives three parts. "msg="
			// gives one, because Java's split drops trailing empty strings. Both are skipped, and
			// the property keeps its default.
			String [] item = root.split("=");
			
			if (item.length != 2) continue;
			
			String key = item[0];
			
			// matches() with a plain name is a whole-string, case-sensitive comparison, so
			// "Result" does not hit. The value is read case-insensitively: OK gives 101, NOBUY
			// gives 102, NOMONEY gives 103, and any other value gives 105.
			if (key.matches("result"))
				o.result = (item[1].equalsIgnoreCase("OK")) ? 101 :
						   (item[1].equalsIgnoreCase("NOBUY")) ? 102 :
						   (item[1].equalsIgnoreCase("NOMONEY")) ? 103 : 105;
			else
			if (key.matches("msg"))
				o.message = item[1];
			else
			if (key.matches("product_id"))
				o.productId = item[1];
			else
			if (key.matches("book_num"))
				o.bookNum = item[1];
			else
			if (key.matches("next_book_num"))
				o.nextBookNum = item[1];
			else
			if (key.matches("book_url"))
				o.bookUrl = item[1];
			else
			if (key.matches("expire_date"))
				o.expireDate = item[1];
			else
			if (key.matches("cover_url"))
				o.coverUrl = item[1];
			else
			if (key.matches("title"))
				o.title = item[1];
			else
			if (key.matches("direction"))
				o.direction = item[1].equalsIgnoreCase("1");
			else
			if (key.matches("product_name"))
				o.productName = item[1];
			else
			if (key.matches("series_name"))
				o.seriesName = item[1];
			else
			if (key.matches("series_id"))
				o.seriesId = item[1];
			else
			if (key.matches("vol"))
				o.vol = Integer.parseInt(item[1]);
			else
			if (key.matches("m_money"))
				Integer.parseInt(item[1]);
			else
			if (key.matches("m_sword"))
				Integer.parseInt(item[1]);
		}
		
		return o;
	}
	
	/**
	 * Runs the same sentinel checks, decoding and field loop as parseDown, but fills a Limits for
	 * fetchSetdown. The result code goes into max, using the same 101/102/103/105 mapping, and msg
	 * goes into text. Empty, OFFLINE and ERROR replies give null.
	 */
	private Limits parseSetDown(String response)
	{
		if (response == null || response.length() < 1) return null;
		
		if (response.compareToIgnoreCase("OFFLINE") == 0) return null;
		
		if (response.compareToIgnoreCase("ERROR") == 0) return null;
		
		Limits o = new Limits();
		
		// &#39; - '
		// &#40; - (
	    // &#41; - )
		// &amp; - &
	    // &nbsp; - (space)
		
		response = response.replace("&#39;", "'").replace("&#40;", "(").replace("&#41;", ")");
		response = response.replace("&amp;", "&").replace("&nbsp;", " ");
		
		// 시작 구분자 제거
		response = (response.length() > 1) ? response.substring(1) : response;
		
		String [] roots = response.replace("@@>", "").split("@@");
		
		for(String root : roots)
		{
			String [] item = root.split("=");
			
			if (item.length != 2) continue;
			
			String key = item[0];
			
			// Example: a reply containing "result=NOBUY@@msg=..." yields max 102 and text set to
			// the message.
			if (key.matches("result"))
				o.max = (item[1].equalsIgnoreCase("OK")) ? 101 :
						(item[1].equalsIgnoreCase("NOBUY")) ? 102 :
						(item[1].equalsIgnoreCase("NOMONEY")) ? 103 : 105;
			else
			if (key.matches("msg"))
				o.text = item[1];
			else
			if (key.matches("poroduct_id"))
			{
				String productId = item[1];
			}
			else
			if (key.matches("m_money"))
				AppUtils.parseCount(item[1]);
			else
			if (key.matches("m_sword"))
				Integer.parseInt(item[1]);
		}
		
		return o;
	}

	/**
	 * Posts the credentials and reads status, guid and the balances from the reply. When the
	 * status is 1 it makes a second request through checkAdult to fill adult. Outcomes: an OFFLINE
	 * body gives status 2; result=ERROR gives status 3; a reply with no result field leaves status
	 * 0. Only an exception (network, charset or substring) makes the method return null.
	 */
	public static LoginResult login(String userId, String password, String device, String ver)
	{
        // STEP1. 보낼 메세지를 String 형태로 만든다.   
		String content = "user_id=" + RentalClient.encodeParam(userId) + "&login_pw=" + RentalClient.encodeParam(password) + "&app=romanceg&model=android" +
				         "&device_key=" + device + "&ver=" + ver;
		
		// The n_onestore flag follows BookstandManager.isOneStore(). Every login request then also
		// carries stamp=Y.
		if (BookstandManager.isOneStore())
			content += "&n_onestore=Y";
		else
			content += "&n_onestore=N";
		
		content += "&stamp=Y";
		
		// userId and password are copied into the result before the request, so callers get them
		// back even for status 2 or 3.
		LoginResult result = new LoginResult();
		result.userId = userId;
		result.password = password;
		
		try
		{
	        // STEP2. HttpPoster를 만들고 Response를 받는다.
	    	byte[] response = HttpPoster.sendEncrypted("http://rental.bookstore.example/appcoin_v2/login.asp", content.getBytes(), null);
	    	
	    	// An empty reply skips parsing entirely and falls through with status 0, so checkAdult
	    	// is not called.
	    	if (response.length > 0)
	    	{
	    		String str = new String(response, "euc-kr");
	    		
	    		if (str.compareToIgnoreCase("OFFLINE") == 0)
	    		{
	    			result.status = 2;
	    			return result;
	    		}
	    		
	    		// Drops the first and the last character, decodes four entities (not &nbsp;,
	    		// unlike the other parsers) and splits on "@@". Example: "<result=OK@@guid=7@@>"
	    		// (21 chars) becomes "result=OK@@guid=7@@", which splits into "result=OK" and
	    		// "guid=7".
	    		String [] items = str.substring(1).substring(0, str.length() - 2).replace("&#39;", "'").replace("&#40;", "(").replace("&#41;", ")").replace("&amp;", "&").split("@@");
	    		for(String item : items)
	    		{
	    			String [] pair = item.split("=");
	    			if (pair.length != 2) continue;
	    			
	    			String key = pair[0];
	    			
	    			// Keys match by containment (.*name.*) and are tested in this order. So any
	    			// key containing "result" is treated as the result, even if it also contains
	    			// another name. OK sets status 1 and keeps reading. ERROR returns at once:
	    			// fields read so far stay filled and later fields are ignored. Any other value
	    			// leaves status unchanged.
	    			if (key.matches(".*result.*"))
	    			{
	    				if (pair[1].equalsIgnoreCase("OK"))
	    					result.status = 1;
		    			else
	    				if (pair[1].equalsIgnoreCase("ERROR"))
	    				{
	    					result.status = 3;
	    					return result;
	    				}
	    			}
	    			else
	    			if (key.matches(".*m_money.*"))
	    				result.money =  AppUtils.parseCount(pair[1]);
	    			else
	    			if (key.matches(".*guid.*"))
	    				result.guid = pair[1];
	    			else
	    			if (key.matches(".*m_sword.*"))
	    				result.sword = AppUtils.parseCount(pair[1]);
	    			else
	    			if (key.matches(".*event_gift.*"))
	    				result.eventGift = AppUtils.parseCount(pair[1]);
	    		}
	    	}
		}
		catch (Exception e)
		{
			// Logging happens only when AppUtils.isDebuggable(null) is true; null is returned
			// either way.
			if (AppUtils.isDebuggable(null))
			{
				AppUtils.logError("BmsNet", "getBookInfo exception message=" + e.getLocalizedMessage());
				e.printStackTrace();
			}
			return null;
		}
		
		// Adult status is looked up only after a successful login. Because checkAdult turns its
		// own failures into false, a failed lookup shows up as adult = false.
		if (result.status == 1)
			result.adult = checkAdult(userId, ver);
		
		return result;
	}

	/**
	 * Asks the server to move the account from oldDevice to newDevice, also sending the SDK level
	 * and AppUtils.getDeviceName(). Returns true only when parseChangeDevice finds result=OK. An
	 * empty reply, OFFLINE, SOCKETTIMEOUT or any exception gives false.
	 */
	public static boolean changeDevice(String userId, String oldDevice, String newDevice, String ver)
	{
        // STEP1. 보낼 메세지를 String 형태로 만든다.   
		String content = "user_id=" + userId + "&app=romanceg&model=android&device_key=" + oldDevice +
		                 "&ver=" + ver + "&new_device_key=" + newDevice +
		                 "&osver=" + Build.VERSION.SDK_INT + "&device_name=" + AppUtils.getDeviceName();
		
        try
        {
            // STEP2. HttpPoster를 만들고 Response를 받는다.
        	byte[] Response = HttpPoster.sendEncrypted("http://rental.bookstore.example/appcoin_v2/change_device.asp", content.getBytes(), null);
     	
        	if (Response.length > 0)
        	{
        		String response = new String(Response, "euc-kr");
        		
        		if (response.compareToIgnoreCase("OFFLINE") == 0) return false;
        		
        		if (response.compareToIgnoreCase("SOCKETTIMEOUT") == 0) return false;
        		
        		return parseChangeDevice(response); 
        	   }
        }
        catch(Exception exception)
        {
			if (AppUtils.isDebuggable(null))
			{
				AppUtils.logError("BmsNet", "getStandDetail2Header exception message=" + exception.getLocalizedMessage());
				exception.printStackTrace();
			}
			return false;
        }
        
        return false;
	}

	/**
	 * Treats the whole reply body as the answer: true only when it equals "Y" in any case. "N",
	 * OFFLINE, an empty body and every exception all give false, so a caller cannot tell a failed
	 * check from a non-adult account.
	 */
	public static boolean checkAdult(String userId, String ver)
	{
        // STEP1. 보낼 메세지를 String 형태로 만든다.   
		String content = "app=romanceg&model=android&ver=" + ver + "&user_id=" + userId;
		
        try
        {
         	byte[] response = HttpPoster.sendEncrypted("http://rental.bookstore.example/appcoin_v2/adultcheck.asp",
         			content.getBytes(), null);
     	
        	if (response.length > 0)
        	{
        		String result = new String(response, "euc-kr");
        		
        		if (result.compareToIgnoreCase("OFFLINE") == 0) return false;
        		
        		if (result.compareToIgnoreCase("Y") == 0)
        			return true;
                
        		return false;
        	   }
        }
        catch(Exception exception)
        {
			return false;
        }
        
        return false;
	}

    /// @fn	private static Account parseValidate(String userId, String response)
    /// @brief	response를 파싱해서 Account를 만든다.
    /// @param	response	파싱될 Response
	private static Account parseValidate(String userId, String response)
	{
		// Builds an Account named after userId from one flat record using exact key names. result
		// sets loggedIn, which is true only for OK, and guid goes to token. Empty, OFFLINE and
		// ERROR replies give null.
		Account o = null;
		
		if (response == null || response.length() < 1) return o;
		
		if (response.compareToIgnoreCase("OFFLINE") == 0) return o;
		
		if (response.compareToIgnoreCase("ERROR") == 0) return o;
		
	    // The Account exists only after the three sentinel checks. Any other reply yields an
	    // Account even if no key matched, and loggedIn then keeps the constructor's value.
	    o = new Account(userId);
	    o.userName = userId;
		
		// &#39; - '
		// &#40; - (
	    // &#41; - )
		// &amp; - &
	    // &nbsp; - (space)
		
		response = response.replace("&#39;", "'").replace("&#40;", "(").replace("&#41;", ")");
		response = response.replace("&amp;", "&").replace("&nbsp;", " ");
		
		// 시작 구분자 제거
		response = (response.length() > 1) ? response.substring(1) : response;
		
		String [] roots = response.replace("@@>", "").split("@@");
		
		for(String root : roots)
		{
			String [] item = root.split("=");
			
			if (item.length != 2) continue;
			
			String key = item[0];
			
			if (key.matches("result"))
			{
				// If the reply holds more than one result field, the last one decides loggedIn.
				if (!item[1].isEmpty())
					o.loggedIn = item[1].equalsIgnoreCase("OK");
			}
			else
			if (key.matches("guid"))
				o.token = item[1];
			else
			if (key.matches("m_money"))
				o.userId = AppUtils.parseCount(item[1]);
			else
			if (key.matches("m_sword"))
				o.level  = AppUtils.parseCount(item[1]);
			else
			if (key.matches("err"))
				o.email = item[1];
			else
			if (key.matches("msg"))
				o.nickname = item[1];
		}
		
		return o;
	}
	
	/**
	 * Posts the book number with device, version and user, and returns whatever parseBookInfo
	 * builds. An empty body, OFFLINE, ERROR (handled inside the parser) and any exception all give
	 * null.
	 */
	public static BookInfo fetchBookInfo(String bookNum, String device, String ver, String userId)
	{
        // STEP1. 보낼 메세지를 String 형태로 만든다.   
		String content = "book_num=" + bookNum + "&device_key=" + device + "&app=romanceg&model=android&ver=" + ver +
				         "&user_id=" + userId;
		
        BookInfo bookInfo = null;
        
        try
        {
            // STEP2. HttpPoster를 만들고 Response를 받는다.
        	byte[] Response = HttpPoster.sendEncrypted("http://rental.bookstore.example/appcoin_v2/bookinfo.asp", content.getBytes(), null);
     	
        	if (Response.length > 0)
        	{
        		String response = new String(Response, "euc-kr");
        		
        		if (response.compareToIgnoreCase("OFFLINE") == 0) return bookInfo;
        		
        		bookInfo = parseBookInfo(response);
        	   }
        }
        catch(Exception exception)
        {
			if (AppUtils.isDebuggable(null))
			{
				AppUtils.logError("BmsNet", "getBookInfo exception message=" + exception.getLocalizedMessage());
				exception.printStackTrace();
			}
			return null;
        }
        
        return bookInfo;
	}

	/// @fn	private static BookInfo parseBookInfo(String response)
    /// @brief	response를 파싱해서 bookInfo를 만든다.
    /// @param	response	파싱될 response
	private static BookInfo parseBookInfo(String response)
	{
		// Fills a BookInfo from one flat record using exact, case-sensitive key names. The counts
		// vol, price, sword_need and m_money go through AppUtils.parseCount. free, purchased and
		// activated go through AppUtils.isYes. The decoding, first-character cut and "@@" split
		// are the same as in parseDown.
		BookInfo o = null;
		
		if (response == null || response.length() < 1) return o;
		
		if (response.compareToIgnoreCase("OFFLINE") == 0) return o;
		
		if (response.compareToIgnoreCase("ERROR") == 0) return o;
		
	    o = new BookInfo();
		
		// &#39; - '
		// &#40; - (
	    // &#41; - )
		// &amp; - &
	    // &nbsp; - (space)
		
		response = response.replace("&#39;", "'").replace("&#40;", "(").replace("&#41;", ")");
		response = response.replace("&amp;", "&").replace("&nbsp;", " ");
		
		// 시작 구분자 제거
		response = (response.length() > 1) ? response.substring(1) : response;
		
		String [] roots = response.replace("@@>", "").split("@@");
		
		for(String root : roots)
		{
			String [] item = root.split("=");
			
			if (item.length != 2) continue;
			
			String key = item[0];
			
			if (key.matches("product_id"))
				o.productId = item[1];
			else if (key.matches("book_num"))
				o.bookNum = item[1];
			else if (key.matches("title"))
				o.title = item[1];
			else if (key.matches("vol"))
				o.vol  = AppUtils.parseCount(item[1]);
			else if (key.matches("free"))
				o.free = AppUtils.isYes(item[1]);
			else if (key.matches("purchased"))
				o.purchased = AppUtils.isYes(item[1]);
			else if (key.matches("activated"))
				o.activated = AppUtils.isYes(item[1]);
			else if (key.matches("price"))
				o.price = AppUtils.parseCount(item[1]);
			else if (key.matches("sword_need"))
				o.swordNeed = AppUtils.parseCount(item[1]);
			else if (key.matches("m_money"))
				o.mMoney = AppUtils.parseCount(item[1]);
			else if (key.matches("m_sword"))
				AppUtils.parseCount(item[1]);
			else if (key.matches("s_price"))
				AppUtils.parseCount(item[1]);
			else if (key.matches("s_activated"))
				AppUtils.isYes(item[1]);
			else if (key.matches("s_discount"))
				AppUtils.parseCount(item[1]);
		}
		
		return o;
	}
	
	/**
	 * Fetches the user's purchased books and returns them with duplicate productIds removed.
	 * serial selects serial=Y or N; flag=0 and comic=Y are always sent. OFFLINE, ERROR and any
	 * exception give null, but an empty reply body gives an empty list, so callers must handle
	 * both.
	 */
	public static ArrayList<BookEntry> fetchBuyList(String userId, String deviceKey, String ver, boolean serial)
	{
        // STEP1. 보낼 메세지를 String 형태로 만든다.   
    	String content = "device_key=" + deviceKey + "&user_id=" + userId + 
 					     "&app=romanceg&model=android" + "&flag=0" +
 					     "&ver=" + ver;
    		
    	content += "&serial=" + ((serial) ? "Y" : "N");
    	content += "&comic=Y";

    	ArrayList<BookEntry> list = new ArrayList<BookEntry>();

        try
        {
            // step2. httpposter를 만들고 response를 받는다.
        	byte[] response = HttpPoster.sendEncrypted("http://rental.bookstore.example/appcoin_v2/buylist.asp", content.getBytes(), null);
     	
        	if (response.length > 0)
        	{
        		String result = new String(response, "euc-kr");
        		
        		if (result.compareToIgnoreCase("OFFLINE") == 0) return null;
        		
        		if (result.compareToIgnoreCase("ERROR") == 0) return null;

        		// Each "@@>" ends one record. Any text after the last marker becomes a record of
        		// its own, which is dropped below if it carries no productId.
        		String [] items = result.split("@@>");
        		for(String item : items)
        		{
        			// Every "<" in the record is removed, not only a leading one. Html.fromHtml
        			// then decodes entities, taking the place of the manual replace chain used by
        			// the other parsers.
        			item = item.replace("<", "");
        			CharSequence chars = Html.fromHtml(item);
        		
        			String [] fields = chars.toString().split("@@");
        			
        			BookEntry bookEntry = new BookEntry();
        			
        			for(String field : fields)
        			{
        				String [] pair = field.split("=");

        				if (pair.length != 2) continue;
            			
            			String key = pair[0];
            			
            			// Containment patterns are tried in this order, so the first that fits
            			// wins. Example: a key "series_title" fills title, and "reg_date" fills
            			// date.
            			if (key.matches(".*product_id.*"))
            				bookEntry.productId = pair[1];
		    			else
	    				if (key.matches(".*title.*"))
	    					bookEntry.title = pair[1];
	    				else
	    				if (key.matches(".*date.*"))
	    					bookEntry.date = pair[1];
	    				else
	    				if (key.matches(".*author.*"))
	    					bookEntry.author = pair[1];
	    				else
	    				if (key.matches(".*adult.*"))
	    					bookEntry.adult = AppUtils.isYes(pair[1]);
	    				else
	    				if (key.equalsIgnoreCase("kind"))
	    				{
	    					// An empty kind value, or any value other than SERIAL or COMIC, falls
	    					// back to 502.
	    					String k = pair[1];
	    					
	    					// 502 = 연재(SERIAL), 503 = 코믹(COMIC)
	    					if (k != null && k.length() >= 1)
	    					{
	    						if (k.equalsIgnoreCase("SERIAL"))
	    							bookEntry.kind = 502;
	    						else
	    						if (k.equalsIgnoreCase("COMIC"))
		    						bookEntry.kind = 503;
		    					else
		    						bookEntry.kind = 502;
	    					}
	    					else bookEntry.kind = 502;
	    				}
        			}

        			// A record whose kind field was parsed always ends with 502 or 503, so it is
        			// available. A record without a kind field depends on the kind that BookEntry
        			// starts with.
        			bookEntry.available = ((bookEntry.kind == 502 || bookEntry.kind == 503)) ? true : false;

        			// Records without a productId are dropped. Entries already in the list
        			// therefore always have a non-null productId, which the equalsIgnoreCase below
        			// relies on.
        			if (bookEntry.productId != null && bookEntry.productId.length() >= 1)
        			{
        				boolean pass = false;

    		    		// Linear scan with case-insensitive comparison: if "AB1" is already
    		    		// listed, a later "ab1" is discarded, and the first record keeps its
    		    		// place. The check costs one pass over the list per record.
    		    		for(BookEntry entry : list)
    		    			if (entry.productId.equalsIgnoreCase(bookEntry.productId))
    		    			{
    		    				pass = true;
    		    				break;
    		    			}
    		    		
    		    		if (pass == false) list.add(bookEntry);
        			}
        		}
        	   }
            	
        	// Also reached when the reply body was empty; the list is then returned with no
        	// entries.
        	return list;
        }
        catch(Exception exception)
        {
			return null;
        }
	}

    /// @fn	public static ArrayList<BookDownInfo> fetchSetdownList(String productId, String deviceKey, String ver, String userId, int page, int countPerPage)
	public static ArrayList<BookDownInfo> fetchSetdownList(String productId, String deviceKey, String ver, String userId, int page, int countPerPage)
	{
        // STEP1. 보낼 메세지를 String 형태로 만든다.   
    	String content = "product_id=" + productId + "&app=romanceg&device_key=" + deviceKey +
    					 "&model=android&ver=" + ver + "&user_id=" + userId;
    	// countPerPage and page are appended as plain decimal integers, without a range check.
    	content += "&count_per_page=" + countPerPage + "&page=" + page;

        // An empty body, OFFLINE and any exception give null. Otherwise parseSetdownList decides,
        // and it returns null for ERROR. A NumberFormatException from a bad vol is caught here
        // too, so the whole list becomes null.
        try
        {
         	byte[] response = HttpPoster.sendEncrypted("http://rental.bookstore.example/appcoin_v2/setdown_list.asp",
         			content.getBytes(), null);
     	
        	if (response.length > 0)
        	{
        		String result = new String(response, "euc-kr");
        		
        		if (result.compareToIgnoreCase("OFFLINE") == 0) return null;
        		
        		return parseSetdownList(result);
        	   }
        }
        catch(Exception exception)
        {
			if (AppUtils.isDebuggable(null))
			{
				AppUtils.logError("BmsNet", "getStandDetail2Header exception message=" + exception.getLocalizedMessage());
				exception.printStackTrace();
			}
			return null;
        }
        
        return null;
	}

    /// @fn	private static ArrayList<BookDownInfo> parseSetdownList(String response)
    /// @brief	response를 파싱해서 BookDownInfo 목록을 만든다.
    /// @param	response	파싱될 response
	private static ArrayList<BookDownInfo> parseSetdownList(String response)
	{
		// Splits the reply into "@@>" records and builds one BookDownInfo per record. Unlike the
		// single-record parsers, it cuts no leading character and decodes entities record by
		// record. Records lacking book_num are not added.
		ArrayList<BookDownInfo> o = null;
		
		if (response == null || response.length() < 1) return o;
		
		if (response.compareToIgnoreCase("OFFLINE") == 0) return o;
		
		if (response.compareToIgnoreCase("ERROR") == 0) return o;
		
	    o = new ArrayList<BookDownInfo>();
		
	    String [] lines = response.split("@@>");

	    for(String line : lines)
	    {
	    	BookDownInfo item = new BookDownInfo();
			
			line = line.replace("&#39;", "'").replace("&#40;", "(").replace("&#41;", ")");
			line = line.replace("&amp;", "&").replace("&nbsp;", " ");
			
	    	// Within a record, fields are split on "@@" and then on "=". As elsewhere, pairs
	    	// without exactly two parts are ignored.
	    	String [] items = line.split("@@");
	    	
			for(String field : items)
			{
				String [] pair = field.split("=");
				
				if (pair.length != 2) continue;
				
				String key = pair[0];
				
				// These keys are compared with equalsIgnoreCase, so "BOOK_NUM" also matches.
				// direction, at the end of the chain, still uses a case-sensitive matches and is
				// true only for "1".
				if (key.equalsIgnoreCase("product_id"))
					item.productId = pair[1];
				else
				if (key.equalsIgnoreCase("book_num"))
					item.bookNum = pair[1];
				else
				if (key.equalsIgnoreCase("title"))
					item.title = pair[1];
				else
				if (key.equalsIgnoreCase("series_name"))
					item.seriesName = pair[1];
				else
				if (key.equalsIgnoreCase("product_name"))
					item.productName = pair[1];
				else
				if (key.equalsIgnoreCase("series_id"))
					item.seriesId = pair[1];
				else
				if (key.equalsIgnoreCase("vol"))
					item.vol = Integer.parseInt(pair[1]);
				else
				if (key.equalsIgnoreCase("expire_date"))
					item.expireDate = pair[1];
				else
				if (key.equalsIgnoreCase("cover_url"))
					item.coverUrl = pair[1];
				else
				if (key.equalsIgnoreCase("book_url"))
					item.bookUrl = pair[1];
				else
				if (key.matches("direction"))
					item.direction = pair[1].equalsIgnoreCase("1");
			}
			
			// A record with no book_num, such as a stray newline after the last "@@>", is skipped
			// instead of producing an empty entry.
			if (item.bookNum == null || item.bookNum.length() < 1) continue;
			
	    	o.add(item);
	    }
		
		return o;
	}

    /// @fn	public static BookDownInfo fetchBookDown(String bookNum, boolean preview, String deviceKey, String ver, String userId)
	public static BookDownInfo fetchBookDown(String bookNum, boolean preview, String deviceKey, String ver, String userId)
	{
        // STEP1. 보낼 메세지를 String 형태로 만든다.   
    	String content = "book_num=" + bookNum + "&preview=" + (preview ? "Y" : "N") +
				         "&device_key=" + deviceKey + "&app=" + "romanceg" +
    					 "&model=android&ver=" + ver + "&user_id=" + userId;

        // preview is sent as Y or N. An empty body, OFFLINE and any exception give null.
        // parseBookDown also returns null for ERROR and for a non-numeric vol, through this catch.
        try
        {
         	byte[] response = HttpPoster.sendEncrypted("http://rental.bookstore.example/appcoin_v2/bookdown.asp",
         			content.getBytes(), null);
     	
        	if (response.length > 0)
        	{
        		String result = new String(response, "euc-kr");
        		
        		if (result.compareToIgnoreCase("OFFLINE") == 0) return null;
        		
        		return parseBookDown(result);
        	   }
        }
        catch(Exception exception)
        {
			if (AppUtils.isDebuggable(null))
			{
				AppUtils.logError("BmsNet", "getStandDetail2Header exception message=" + exception.getLocalizedMessage());
				exception.printStackTrace();
			}
			return null;
        }
        
        return null;
	}
 
    /// @fn	private static BookDownInfo parseBookDown(String response)
    /// @brief	response를 파싱해서 BookDownInfo를 만든다.
    /// @param	response	파싱될 response
	private static BookDownInfo parseBookDown(String response)
	{
		// Fills a BookDownInfo from one flat record. It does the same sentinel checks, decoding
		// and exact key matching as parseDown, and the same 101/102/103/105 result mapping. It
		// also reads a preview flag.
		BookDownInfo o = null;
		
		if (response == null || response.length() < 1) return o;
		
		if (response.compareToIgnoreCase("OFFLINE") == 0) return o;
		
		if (response.compareToIgnoreCase("ERROR") == 0) return o;
		
	    o = new BookDownInfo(3);
		
		// &#39; - '
		// &#40; - (
	    // &#41; - )
		// &amp; - &
	    // &nbsp; - (space)
		
		response = response.replace("&#39;", "'").replace("&#40;", "(").replace("&#41;", ")");
		response = response.replace("&amp;", "&").replace("&nbsp;", " ");
		
		// 시작 구분자 제거
		response = (response.length() > 1) ? response.substring(1) : response;
		
		String [] roots = response.replace("@@>", "").split("@@");
		
		for(String root : roots)
		{
			String [] item = root.split("=");
			
			if (item.length != 2) continue;
			
			String key = item[0];
			
			// The keys here are exact and case-sensitive. vol uses Integer.parseInt, whose
			// NumberFormatException reaches fetchBookDown's catch.
			if (key.matches("result"))
				o.result = (item[1].equalsIgnoreCase("OK")) ? 101 :
						   (item[1].equalsIgnoreCase("NOBUY")) ? 102 :
						   (item[1].equalsIgnoreCase("NOMONEY")) ? 103 : 105;
			else
			if (key.matches("msg"))
				o.message = item[1];
			else
			if (key.matches("product_id"))
				o.productId = item[1];
			else
			if (key.matches("book_num"))
				o.bookNum = item[1];
			else
			if (key.matches("next_book_num"))
				o.nextBookNum = item[1];
			else
			if (key.matches("book_url"))
				o.bookUrl = item[1];
			else
			if (key.matches("expire_date"))
				o.expireDate = item[1];
			else
			if (key.matches("cover_url"))
				o.coverUrl = item[1];
			else
			if (key.matches("title"))
				o.title = item[1];
			else
			if (key.matches("preview"))
			{
				// 미리보기 Y = 3, N = 2
				if (item[1] != null && item[1].length() > 0)
				{
                    // A preview value other than Y or N leaves preview as the constructor set it.
                    if (item[1].equalsIgnoreCase("Y"))
                        o.preview = 3;
                    else
                    if (item[1].equalsIgnoreCase("N"))
                            o.preview = 2;
				}
			}
			else
			if (key.matches("direction"))
				o.direction = item[1].equalsIgnoreCase("1");
			else
			if (key.matches("proeuct_name"))
				o.productName = item[1];
			else
			if (key.matches("series_name"))
				o.seriesName = item[1];
			else
			if (key.matches("series_id"))
				o.seriesId = item[1];
			else
			if (key.matches("vol"))
				o.vol = Integer.parseInt(item[1]);
		}
		
		return o;
	}
	
	/**
	 * Same request shape as fetchBookInfo, against the next-book endpoint. An empty body, OFFLINE,
	 * ERROR and any exception give null.
	 */
	public static NextBookInfo fetchNextBookInfo(String bookNum, String deviceKey, String ver, String userId)
	{
        // STEP1. 보낼 메세지를 String 형태로 만든다.   
		String content = "book_num=" + bookNum + "&device_key=" + deviceKey + "&app=romanceg&model=android&ver=" + ver +
				         "&user_id=" + userId;
		
        NextBookInfo nextBookInfo = null;
        
        try
        {
            // STEP2. HttpPoster를 만들고 Response를 받는다.
        	byte[] Response = HttpPoster.sendEncrypted("http://rental.bookstore.example/appcoin_v2/nextbookinfo.asp", content.getBytes(), null);
     	
        	if (Response.length > 0)
        	{
        		String response = new String(Response, "euc-kr");
        		
        		if (response.compareToIgnoreCase("OFFLINE") == 0) return nextBookInfo;
        		
        		nextBookInfo = parseNextBookInfo(response);
        	   }
        }
        catch(Exception exception)
        {
			if (AppUtils.isDebuggable(null))
			{
				AppUtils.logError("BmsNet", "getStandDetail2Header exception message=" + exception.getLocalizedMessage());
				exception.printStackTrace();
			}
			return null;
        }
        
        return nextBookInfo;
	}
	
    /// @fn     private static NextBookInfo parseNextBookInfo(String response)
    /// @brief  response를 파싱해서 NextBookInfo를 만든다.
    /// @param  response    파싱될 response
	private static NextBookInfo parseNextBookInfo(String response)
	{
		// Mirrors parseBookInfo, with two differences: it reads next_book_num instead of book_num,
		// and it also stores m_sword in mSword. Counts go through AppUtils.parseCount and yes/no
		// flags through AppUtils.isYes.
		NextBookInfo o = null;
		
		if (response == null || response.length() < 1) return o;
		
		if (response.compareToIgnoreCase("OFFLINE") == 0) return o;
		
		if (response.compareToIgnoreCase("ERROR") == 0) return o;
		
	    o = new NextBookInfo();
		
		// &#39; - '
		// &#40; - (
	    // &#41; - )
		// &amp; - &
	    // &nbsp; - (space)
		
		response = response.replace("&#39;", "'").replace("&#40;", "(").replace("&#41;", ")");
		response = response.replace("&amp;", "&").replace("&nbsp;", " ");
		
		// 시작 구분자 제거
		response = (response.length() > 1) ? response.substring(1) : response;
		
		String [] roots = response.replace("@@>", "").split("@@");
		
		for(String root : roots)
		{
			String [] item = root.split("=");
			
			if (item.length != 2) continue;
			
			String key = item[0];
			
			if (key.matches("product_id"))
				o.productId = item[1];
			else if (key.matches("next_book_num"))
				o.nextBookNum = item[1];
			else if (key.matches("title"))
				o.title = item[1];
			else if (key.matches("vol"))
				o.vol  = AppUtils.parseCount(item[1]);
			else if (key.matches("free"))
				o.free = AppUtils.isYes(item[1]);
			else if (key.matches("purchased"))
				o.purchased = AppUtils.isYes(item[1]);
			else if (key.matches("activated"))
				o.activated = AppUtils.isYes(item[1]);
			else if (key.matches("price"))
				o.price = AppUtils.parseCount(item[1]);
			else if (key.matches("sword_need"))
				o.swordNeed = AppUtils.parseCount(item[1]);
			else if (key.matches("m_money"))
				o.mMoney = AppUtils.parseCount(item[1]);
			else if (key.matches("m_sword"))
				o.mSword = AppUtils.parseCount(item[1]);
			else if (key.matches("s_price"))
				AppUtils.parseCount(item[1]);
			else if (key.matches("s_activated"))
				AppUtils.isYes(item[1]);
			else if (key.matches("s_discount"))
				AppUtils.parseCount(item[1]);
		}
		
		return o;
	}

    /// @fn     public static String fetchProductId(String bookNum, String deviceKey, String ver, String userId)
    /// @brief  productId를 받는다.
	public static String fetchProductId(String bookNum, String deviceKey, String ver, String userId)
	{
        // STEP1. 보낼 메세지를 String 형태로 만든다.   
		String content = "book_num=" + bookNum + "&device_key=" + deviceKey + "&app=romanceg&model=android&ver=" + ver +
				         "&user_id=" + userId;
		
        // Returns the product id that belongs to bookNum. It is null for an empty body, OFFLINE,
        // ERROR, a reply without product_id, or any exception.
        String productId = null;
        
        try
        {
            // STEP2. HttpPoster를 만들고 Response를 받는다.
        	byte[] Response = HttpPoster.sendEncrypted("http://rental.bookstore.example/appcoin_v2/productid.asp", content.getBytes(), null);
     	
        	if (Response.length > 0)
        	{
        		String response = new String(Response, "euc-kr");
        		
        		if (response.compareToIgnoreCase("OFFLINE") == 0) return productId;
        		
        		productId = parseProductId(response);
        	   }
        }
        catch(Exception exception)
        {
			if (AppUtils.isDebuggable(null))
			{
				AppUtils.logError("BmsNet", "getStandDetail2Header exception message=" + exception.getLocalizedMessage());
				exception.printStackTrace();
			}
			return null;
        }
        
        return productId;
	}

    /// @fn     private static String parseProductId(String response)
    /// @brief  response를 파싱해서 productId를 만든다.
    /// @param  response    파싱될 response
	private static String parseProductId(String response)
	{
		// Scans every field and keeps the value of the last product_id. A reply without one yields
		// null, the same result as the sentinel replies.
		String o = null;
		
		if (response == null || response.length() < 1) return o;
		
		if (response.compareToIgnoreCase("OFFLINE") == 0) return o;
		
		if (response.compareToIgnoreCase("ERROR") == 0) return o;
				
		// &#39; - '
		// &#40; - (
	    // &#41; - )
		// &amp; - &
	    // &nbsp; - (space)
		
		response = response.replace("&#39;", "'").replace("&#40;", "(").replace("&#41;", ")");
		response = response.replace("&amp;", "&").replace("&nbsp;", " ");
		
		// 시작 구분자 제거
		response = (response.length() > 1) ? response.substring(1) : response;
		
		String [] roots = response.replace("@@>", "").split("@@");
		
		for(String root : roots)
		{
			String [] item = root.split("=");
			
			if (item.length != 2) continue;
			
			String key = item[0];
			
			if (key.matches("product_id"))
				o = item[1];
		}
		
		return o;
	}
	
    /// @fn	private static ArrayList<BookItem> parseSerialList(String response)
    /// @brief	response를 파싱해서 BookItem 목록을 만든다.
    /// @param	response	파싱될 response
	private static ArrayList<BookItem> parseSerialList(String response)
	{
		// Splits the reply on "@@>" into BookItem records and matches keys with equalsIgnoreCase.
		// result sets success, true only for OK. direction is kept as the raw string. Records
		// without a book_num are skipped.
		ArrayList<BookItem> o = null;
		
		if (response == null || response.length() < 1) return o;
		
		if (response.compareToIgnoreCase("OFFLINE") == 0) return o;
		
		if (response.compareToIgnoreCase("ERROR") == 0) return o;
		
	    o = new ArrayList<BookItem>();
		
	    // No leading character is cut here, and entities are decoded per record, as in
	    // parseSetdownList.
	    String [] lines = response.split("@@>");

	    for(String line : lines)
	    {
	    	BookItem item = new BookItem();
			
			line = line.replace("&#39;", "'").replace("&#40;", "(").replace("&#41;", ")");
			line = line.replace("&amp;", "&").replace("&nbsp;", " ");
			
	    	String [] items = line.split("@@");
	    	
			for(String field : items)
			{
				String [] pair = field.split("=");
				
				if (pair.length != 2) continue;
				
				String key = pair[0];
				
				if (key.equalsIgnoreCase("result"))
					item.success = pair[1].equalsIgnoreCase("OK");
				else
				if (key.equalsIgnoreCase("product_id"))
				{
					String productId = pair[1];
				}
				else
				if (key.equalsIgnoreCase("book_num"))
					item.bookNum = pair[1];
				else
				if (key.equalsIgnoreCase("next_book_num"))
					item.nextBookNum = pair[1];
				else
				if (key.equalsIgnoreCase("book_url"))
					item.bookUrl = pair[1];
				else
				if (key.equalsIgnoreCase("expire_date"))
					item.expireDate = pair[1];
				else
				if (key.equalsIgnoreCase("cover_url"))
					item.coverUrl = pair[1];
				else
				if (key.equalsIgnoreCase("title"))
					item.title = pair[1];
				else
				if (key.equalsIgnoreCase("direction"))
					item.direction = pair[1];
				else
				if (key.equalsIgnoreCase("series_name"))
				{
					String seriesName = pair[1];
				}
				else
				if (key.equalsIgnoreCase("vol"))
					item.vol = Integer.parseInt(pair[1]);
			}
			
			// A record with an empty or missing book_num never reaches the list, so every returned
			// item has a book number.
			if (item.bookNum == null || item.bookNum.length() <= 0) continue;
			
	    	o.add(item);
	    }
		
		return o;
	}

	/**
	 * Posts product and book ids and returns parseSerialComicDetail's Item. An empty body,
	 * OFFLINE, ERROR and any exception give null.
	 */
	public static Item fetchSerialComicDetail(String productId, String bookNum, String userId, String ver, String device)
	{
        // STEP1. 보낼 메세지를 String 형태로 만든다.   
    	String content = "app=romanceg&model=android&product_id=" + productId + 
    					 "&book_num=" + bookNum + "&user_id=" + userId + 
    					 "&device_key=" + device + "&ver=" + ver;

        try
        {
         	byte[] response = HttpPoster.sendEncrypted("http://rental.bookstore.example/appcoin_v2/serial_comic_detail.asp", content.getBytes(), null);
     	
        	if (response.length > 0)
        	{
        		String result = new String(response, "euc-kr");
        		
        		if (result.compareToIgnoreCase("OFFLINE") == 0) return null;
        		
        		return parseSerialComicDetail(result);
        	   }
        }
        catch(Exception exception)
        {
			// Unlike most catches in this class, the exception is logged without the isDebuggable
			// check.
			AppUtils.logError("BmsNet", "getSerialList exception message=" + exception.getLocalizedMessage());
			exception.printStackTrace();
			return null;
        }
        
        return null;
	}
	
    /// @fn	private static Item parseSerialComicDetail(String response)
    /// @brief	response를 파싱해서 Item을 만든다.
    /// @param	response	파싱될 response
	private static Item parseSerialComicDetail(String response)
	{
		// Fills a generic Item from one flat record, using case-insensitive keys. price, vol and
		// m_money go through Integer.parseInt, so a non-numeric value throws and
		// fetchSerialComicDetail returns null.
		Item o = null;
		
		if (response == null || response.length() < 1) return o;
		
		if (response.compareToIgnoreCase("OFFLINE") == 0) return o;
		
		if (response.compareToIgnoreCase("ERROR") == 0) return o;
		
	    o = new Item();
		
		// &#39; - '
		// &#40; - (
	    // &#41; - )
		// &amp; - &
	    // &nbsp; - (space)
		
		response = response.replace("&#39;", "'").replace("&#40;", "(").replace("&#41;", ")");
		response = response.replace("&amp;", "&").replace("&nbsp;", " ");
		
		// 시작 구분자 제거
		response = (response.length() > 1) ? response.substring(1) : response;
		
		String [] roots = response.replace("@@>", "").split("@@");
		
		for(String root : roots)
		{
			String [] item = root.split("=");
			
			if (item.length != 2) continue;
			
			String key = item[0];
			
			if (key.equalsIgnoreCase("product_id"))
				o.title = item[1];
			else
			if (key.equalsIgnoreCase("book_num"))
				o.subtitle = item[1];
			else
			if (key.equalsIgnoreCase("price"))
				o.quantity = Integer.parseInt(item[1]);
			else
			if (key.equalsIgnoreCase("episode_title"))
				o.imageUrl = item[1];
			else
			if (key.equalsIgnoreCase("vol"))
				o.position = Integer.parseInt(item[1]);
			else
			if (key.equalsIgnoreCase("purchased"))
			{
				// checked is only ever set to true, for purchased=Y in any case; other values
				// leave the constructor's value.
				if (item[1] != null)
					if (item[1].equalsIgnoreCase("Y"))
						o.checked = true;
			}
			else
			if (key.equalsIgnoreCase("free"))
			{
				if (item[1] != null)
					item[1].equalsIgnoreCase("Y");
			}
			else
			if (key.equalsIgnoreCase("activated"))
			{
				if (item[1] != null)
					item[1].equalsIgnoreCase("Y");
			}
			else
			if (key.equalsIgnoreCase("m_money"))
			{
				o.score = Integer.parseInt(item[1]);
			}
		}
		
		return o;
	}

    /// @fn	public static ArrayList<BookItem> fetchSerialDown(String productId, String bookNum, String ver, String userId, String deviceKey)
    /// @brief  시리얼 작품에서 화면에 에피소드 디스플레이에 필요한 BookItem을 가져온다.
    /// @param  productId   서버에서 리스트를 가져오기위한 product_id
    /// @param  bookNum     서버에서 리스트를 가져오기위한 book_num
    /// @param  ver         버전명
    /// @param  userId      사용자 아이디
    /// @param  deviceKey   디바이스 고유번호
	public static ArrayList<BookItem> fetchSerialDown(String productId, String bookNum, String ver, String userId, String deviceKey)
	{
        // STEP1. 보낼 메세지를 String 형태로 만든다.   
    	String content;
    	// The episode list needs both the product and book ids, along with version, user and
    	// device.
    	content = "product_id=" + productId + "&book_num=" + bookNum +
    			  "&app=romanceg&model=android&ver=" + ver + 
    			  "&user_id=" + userId + "&device_key=" + deviceKey;
    	
    	byte[] bytes = null;
    	try
    	{
    		// Unlike the other requests, which call getBytes() with the platform default charset,
    		// the body is encoded explicitly as EUC-KR, the same charset used to decode replies.
    		bytes = content.getBytes("euc-kr");
    	}
        catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			return null;
		}

        // STEP2. HttpPoster를 만들고 Response를 받는다.
    	byte[] Response = HttpPoster.sendEncrypted("http://rental.bookstore.example/appcoin_v2/serial_down.asp", bytes, null);
 	
    	// Only the two UnsupportedEncodingException paths are caught. Other runtime errors, such
    	// as a non-numeric vol inside parseSerialList, reach the caller. Empty, OFFLINE and ERROR
    	// replies give null.
    	if (Response.length > 0)
    	{
			try
			{
      		String response = new String(Response, "euc-kr");
    		
    		if (response.compareToIgnoreCase("OFFLINE") == 0) return null;
    		
    		if (response.compareToIgnoreCase("ERROR") == 0) return null;
    		
    		return parseSerialList(response);
			}
	        catch (UnsupportedEncodingException e)
	        {
				e.printStackTrace();
				return null;
			}
    	   }
        
        return null;
	}

    /// @fn	private static BookInfo2 parseSerialDetailHeader(String response)
    /// @brief  response를 파싱해서 시리얼 작품 상세화면 헤더를 만든다.
    /// @param  response    파싱될 response
	private static BookInfo2 parseSerialDetailHeader(String response)
	{
		// Fills a BookInfo2 header for a serial title from one flat record. Most keys are matched
		// by pattern, and numeric fields use Integer.parseInt, whose errors
		// fetchSerialDetailHeader turns into null.
		BookInfo2 o = null;
		
		if (response == null || response.length() < 1) return o;
		
		if (response.compareToIgnoreCase("OFFLINE") == 0) return o;
		
		if (response.compareToIgnoreCase("ERROR") == 0) return o;
		
	    o = new BookInfo2();
		
		// &#39; - '
		// &#40; - (
	    // &#41; - )
		// &amp; - &
	    // &nbsp; - (space)
		
		response = response.replace("&#39;", "'").replace("&#40;", "(").replace("&#41;", ")");
		response = response.replace("&amp;", "&").replace("&nbsp;", " ");
		
		// 시작 구분자 제거
		response = (response.length() > 1) ? response.substring(1) : response;
		
		String [] roots = response.replace("@@>", "").split("@@");
		
		for(String root : roots)
		{
			String [] item = root.split("=");
			
			if (item.length != 2) continue;
			
			String key = item[0];
			
			// The first pattern that fits wins. ".*name.*" means "contains", "name.*" means
			// "starts with", and ".*name" means "ends with". Example: f_episode_title does not
			// start with "title", so it passes title.* and reaches f_episode_title.*. cover_b_url
			// does not contain "cover_url", so it reaches the final cover_b_url check.
			if (key.matches(".*product_id.*"))
				o.productId = item[1];
			else
			if (key.matches(".*category.*"))
				o.category = item[1];
			else
			if (key.matches(".*cover_url.*"))
				o.coverUrl = item[1];
			else
			if (key.matches("title.*"))
				o.title = item[1];
			else
			if (key.matches(".*author.*"))
				o.author = item[1];
			else
			if (key.matches(".*publisher.*"))
				o.publisher = item[1];
			else
			if (key.matches(".*what_day.*"))
				o.whatDay = item[1];
			else
			if (key.matches(".*reg_date"))
			{
				String regDate = item[1];
			}
			else
			if (key.matches(".*reg_date_episode.*"))
			{
				String regDateEpisode = item[1];
			}
			else
			if (key.matches(".*up_days.*"))
				Integer.parseInt(item[1]);
			else
			if (key.matches(".*new_days.*"))
				Integer.parseInt(item[1]);
			else
			if (key.matches(".*concluded.*"))
				o.concluded = item[1].equalsIgnoreCase("Y");
			else
			if (key.matches(".*adult.*"))
				o.adult = item[1].equalsIgnoreCase("Y");
			else
			if (key.matches(".*activated.*"))
				item[1].equalsIgnoreCase("Y");
			else
			if (key.matches(".*book_intro.*"))
				o.bookIntro = item[1];
			else
			if (key.matches(".*auth_intro.*"))
				o.authIntro = item[1];
			else
			if (key.matches("volumes.*"))
				o.volumes = Integer.parseInt(item[1]);
			else
			if (key.matches("svolume.*"))
				o.svolume = Integer.parseInt(item[1]);
			else	
			if (key.matches("evolume.*"))
				o.evolume = Integer.parseInt(item[1]);
			else
			if (key.matches("last_episode.*"))
				o.lastEpisode = Integer.parseInt(item[1]);
			else
			if (key.matches("self_payment.*"))
				o.selfPayment = item[1].equalsIgnoreCase("Y");
			else
			if (key.matches("m_money.*"))
				Integer.parseInt(item[1]);
			else
			if (key.matches("m_sword.*"))
				Integer.parseInt(item[1]);
			else
			if (key.matches("list_count.*"))
				Integer.parseInt(item[1]);
			else
			if (key.matches("f_vol.*"))
				o.fVol = Integer.parseInt(item[1]);
			else
			if (key.matches("f_free.*"))
				o.fFree = item[1].equalsIgnoreCase("Y");
			else
			if (key.matches("f_purchased.*"))
				o.fPurchased = item[1].equalsIgnoreCase("Y");
			else
			if (key.matches("f_episode_title.*"))
				o.fEpisodeTitle = item[1];
			else
			if (key.matches("f_price.*"))
				o.fPrice = Integer.parseInt(item[1]);
			else
			if (key.matches("auto_first.*"))
				o.autoFirst = item[1].equalsIgnoreCase("Y");
			else
			if (key.equalsIgnoreCase("kind"))
			{
				// Same kind mapping as fetchBuyList: SERIAL gives 502, COMIC gives 503, and
				// anything else, including an empty value, gives 502.
				String k = item[1];
				
				// 502 = 연재(SERIAL), 503 = 코믹(COMIC)
				if (k != null && k.length() >= 1)
				{
					if (k.equalsIgnoreCase("SERIAL"))
						o.kind = 502;
					else
					if (k.equalsIgnoreCase("COMIC"))
						o.kind = 503;
					else
						o.kind = 502;
				}
				else o.kind = 502;
			}
			else
			if (key.equalsIgnoreCase("preview"))
				o.preview = item[1];
			else
			if (key.equalsIgnoreCase("f_booknum"))
				o.fBooknum = item[1];
			else
			if (key.equalsIgnoreCase("last_c_episode_booknum"))
				o.lastCEpisodeBooknum = item[1];
			else
			if (key.equalsIgnoreCase("cover_b_url"))
				o.coverBUrl = item[1];
		}
		
		return o;
	}

	/**
	 * Posts the product id and returns parseSerialDetailHeader's result. An empty body, OFFLINE,
	 * ERROR and any exception give null.
	 */
	public static BookInfo2 fetchSerialDetailHeader(String productId, String userId, String ver)
    {
        // STEP1. 보낼 메세지를 String 형태로 만든다.   
    	String content;
    	content = "app=romanceg&model=android&ver=" + ver +
    			  "&product_id=" + productId + "&user_id=" + userId;
    	
        try
        {
         	byte[] response = HttpPoster.sendEncrypted("http://rental.bookstore.example/appcoin_v2/serial_detail_header.asp", content.getBytes(), null);
     	
        	if (response.length > 0)
        	{
        		String result = new String(response, "euc-kr");
        		
        		if (result.compareToIgnoreCase("OFFLINE") == 0) return null;
        		
        		return parseSerialDetailHeader(result);
        	   }
        }
        catch(Exception exception)
        {
			AppUtils.logError("BmsNet", "getSerialList exception message=" + exception.getLocalizedMessage());
			exception.printStackTrace();
			return null;
        }
        
        return null;
	}

    /// @fn	public static StoreDetailHeader fetchStoreDetailHeader(String productId, String userId, String ver)
	public static StoreDetailHeader fetchStoreDetailHeader(String productId, String userId, String ver)
	{
        // STEP1. 보낼 메세지를 String 형태로 만든다.   
    	String content;
    	content = "app=romanceg&model=android&ver=" + ver +
    			  "&product_id=" + productId + "&user_id=" + userId;

        try
        {
         	byte[] response = HttpPoster.sendEncrypted("http://rental.bookstore.example/appcoin_v2/store_detail_header.asp",
         			content.getBytes(), null);
     	
        	if (response.length > 0)
        	{
        		String result = new String(response, "euc-kr");
        		// The whole decoded reply goes to AppUtils.logDebug on every call, before the
        		// OFFLINE check.
        		AppUtils.logDebug("BmsNet", "Log - Stand detail header : " + result);
        		
        		if (result.compareToIgnoreCase("OFFLINE") == 0) return null;
        		
        		return parseStoreDetailHeader(result);
        	   }
        }
        catch(Exception exception)
        {
			if (AppUtils.isDebuggable(null))
			{
				AppUtils.logError("BmsNet", "getStandDetail2Header exception message=" + exception.getLocalizedMessage());
				exception.printStackTrace();
			}
			return null;
        }
        
        return null;
	}

    /// @fn	private static StoreDetailHeader parseStoreDetailHeader(String response)
    /// @brief	response를 파싱해서 StoreDetailHeader를 만든다.
    /// @param	response	파싱될 response
	private static StoreDetailHeader parseStoreDetailHeader(String response)
	{
		// Fills a StoreDetailHeader from one flat record with exact, case-sensitive keys. volumes,
		// m_money and s_price use AppUtils.parseCount. m_sword, s_discount, sword_cnt and
		// sword_need use Integer.parseInt, so a non-numeric value there throws and
		// fetchStoreDetailHeader returns null.
		StoreDetailHeader o = null;
		
		if (response == null || response.length() < 1) return o;
		
		if (response.compareToIgnoreCase("OFFLINE") == 0) return o;
		
		if (response.compareToIgnoreCase("ERROR") == 0) return o;
		
	    o = new StoreDetailHeader();
		
		// &#39; - '
		// &#40; - (
	    // &#41; - )
		// &amp; - &
	    // &nbsp; - (space)
		
		response = response.replace("&#39;", "'").replace("&#40;", "(").replace("&#41;", ")");
		response = response.replace("&amp;", "&").replace("&nbsp;", " ");
		
		// 시작 구분자 제거
		response = (response.length() > 1) ? response.substring(1) : response;
		
		String [] roots = response.replace("@@>", "").split("@@");
		
		for(String root : roots)
		{
			String [] item = root.split("=");
			
			if (item.length != 2) continue;
			
			String key = item[0];
			
			// Y/N flags such as concluded, adult, intr_product and intr_auth compare with
			// equalsIgnoreCase("Y"), so any other text reads as false. event goes through
			// AppUtils.isYes instead.
			if (key.matches("product_id"))
				o.productId = item[1];
			else if (key.matches("category"))
				o.category = item[1];
			else if (key.matches("cover_url"))
				o.coverUrl = item[1];
			else if (key.matches("title"))
				o.title = item[1];
			else if (key.matches("author"))
				o.author = item[1];
			else if (key.matches("publisher"))
				o.publisher = item[1];
			else if (key.matches("reg_date"))
				o.regDate = item[1];
			else if (key.matches("concluded"))
				o.concluded = item[1].equalsIgnoreCase("Y");
			else if (key.matches("adult"))
				o.adult  = item[1].equalsIgnoreCase("Y");
			else if (key.matches("book_intro"))
				o.bookIntro = item[1];
			else if (key.matches("auth_intro"))
				o.authIntro = item[1];
			else if (key.matches("volumes"))
				o.volumes = AppUtils.parseCount(item[1]);
			else if (key.matches("m_money"))
				o.mMoney = AppUtils.parseCount(item[1]);
		    else if (key.matches("m_sword"))
			    o.mSword = Integer.parseInt(item[1]);
		    else if (key.matches("s_price"))
				o.sPrice = AppUtils.parseCount(item[1]);
			else if (key.matches("s_activated"))
				o.sActivated = item[1].equalsIgnoreCase("Y");
			else if (key.matches("s_discount"))
				o.sDiscount = Integer.parseInt(item[1]);
			else if (key.matches("s_purchased"))
				o.sPurchased = item[1].equalsIgnoreCase("Y");
			else if (key.matches("sword_cnt"))
				o.swordCnt = Integer.parseInt(item[1]);
			else if (key.matches("sword_need"))
				o.swordNeed = Integer.parseInt(item[1]);
			else if (key.matches("free_booknum"))
				o.freeBooknum = item[1];
			else if (key.matches("preview_booknum"))
				o.previewBooknum = item[1];
			else if (key.matches("intr_product"))
				o.introProduct = item[1].equalsIgnoreCase("Y");
			else if (key.matches("intr_auth"))
				o.introAuth= item[1].equalsIgnoreCase("Y");
			else if (key.matches("author_id"))
				o.authorId = item[1];
            else if (key.matches("series_id"))
                o.seriesId = item[1];
			else if (key.matches("event"))
				o.event = AppUtils.isYes(item[1]);
			else if (key.matches("comment"))
				o.comment = item[1];
			else if (key.matches("cover_b_url"))
				o.coverBUrl = item[1];
		}
		
		return o;
	}

	/**
	 * Checks the account for this device, always sending stamp=Y. An empty body, OFFLINE,
	 * SOCKETTIMEOUT and any exception give null. Otherwise parseValidate decides, and it adds null
	 * for ERROR.
	 */
	public static Account validateId(String userId, String ver, String device)
    {
	    	// STEP1. 보낼 메세지를 String 형태로 만든다.   
	    	String content = "user_id=" + userId + "&app=romanceg&model=android&device_key=" + device +
	    					 "&ver=" + ver + "&stamp=Y";
	    	
	        try
	        {
	            // STEP2. HttpPoster를 만들고 Response를 받는다.
	        	byte[] response = HttpPoster.sendEncrypted("http://rental.bookstore.example/appcoin_v2/validateid.asp", content.getBytes(), null);
	     	
	        	if (response.length > 0)
	        	{
	        		String result = new String(response, "euc-kr");
	        		
	        		if (result.compareToIgnoreCase("OFFLINE") == 0) return null;
	        		
	        		if (result.compareToIgnoreCase("SOCKETTIMEOUT") == 0) return null;
	        		
	        		return parseValidate(userId, result);
	        	   }
	        }
	        catch(Exception exception)
	        {
				if (AppUtils.isDebuggable(null))
				{
					AppUtils.logError("BmsNet", "getStandDetail2Header exception message=" + exception.getLocalizedMessage());
					exception.printStackTrace();
				}
				return null;
	        }
	        
	        return null;
		}
 
	/**
	 * Starts from false, and only a result field can change it, so a reply without result=OK stays
	 * false. With several result fields the last one wins.
	 */
	private static boolean parseChangeDevice(String response)
	{
		boolean o = false;
		
		if (response == null || response.length() < 1) return o;
		
		if (response.compareToIgnoreCase("OFFLINE") == 0) return o;
		
		if (response.compareToIgnoreCase("ERROR") == 0) return o;
				
		// &#39; - '
		// &#40; - (
	    // &#41; - )
		// &amp; - &
	    // &nbsp; - (space)
		
		response = response.replace("&#39;", "'").replace("&#40;", "(").replace("&#41;", ")");
		response = response.replace("&amp;", "&").replace("&nbsp;", " ");
		
		// 시작 구분자 제거
		response = (response.length() > 1) ? response.substring(1) : response;
		
		String [] roots = response.replace("@@>", "").split("@@");
		
		for(String root : roots)
		{
			String [] item = root.split("=");
			
			if (item.length != 2) continue;
			
			String key = item[0];
			
			if (key.matches("result"))
			{
				// msg values are only written to the error log under the "Test" tag, formatted
				// with the default locale.
				if (!item[1].isEmpty())
					o = item[1].equalsIgnoreCase("OK");
			}
			else if (key.matches("msg"))
                 AppUtils.logError("Test", String.format(Locale.getDefault(),"DeviceKey Change err : %s", item[1]));
		}
		
		return o;
	}
	
	/**
	 * Registers (save gives reg=1) or unregisters (reg=0) an interest id; auto chooses intrtype A,
	 * otherwise P. There is no try block, so exceptions from the request or ResponseParser reach
	 * the caller.
	 */
	public Flags setInterest(String interest, boolean auto, boolean save, String userId, String ver, String deviceKey)
	{
		Flags flags = new Flags();
		
        String content = "intr_id=" + interest + "&intrtype=" + ((auto) ? "A" : "P") +
   					     "&reg=" + ((save) ? "1" : "0") + "&app=" + "romanceg" +
   					     "&user_id=" + userId +
   					     "&model=android&device_key=" + deviceKey +
   					     "&ver=" + ver;
		
	    byte [] request = content.getBytes();	
	    
    	byte [] response = HttpPoster.sendEncrypted("http://rental.bookstore.example/appcoin_v2/setinterest.asp", request, null);
        
    	Grid grid = ResponseParser.parse(response);
    	
    	// A null grid, null rows, or a count of 0 or 2 returns the Flags as freshly constructed.
    	if (grid == null || grid.rows == null || 
    		grid.count == 2 || grid.count == 0) return flags;
    	
    	for(ArrayList<Grid.Cell> row : grid.rows)
    		for(Grid.Cell cell : row)
    		{
    			String header = cell.getHeader();
    			
    			if (header.equalsIgnoreCase("result"))
    			{
    				// enabled is true for OK in any casing. visible copies the save argument, but
    				// only when a result cell is present.
    				flags.enabled = cell.getValue().equalsIgnoreCase("OK") || cell.getValue().equalsIgnoreCase("ok");
    		        flags.visible = save;
    			}
    			else
    			if (header.equalsIgnoreCase("msg"))
    			{
    				cell.getValue();
    			}
    		}
    	
        return flags;
	}
	
	/**
	 * Requests a single-book download and parses it with parseDown. The buy value gives preview
	 * priority: preview=true sends N whatever buy is; otherwise buy=true sends S and buy=false
	 * sends Y. Example: preview=false, buy=true gives "&buy=S".
	 */
	public BookDownInfo fetchDown(String bookNum, String deviceKey, String ver, String userId, boolean buy, boolean preview)
	{
        BookDownInfo bookDown = null;
        
        // STEP1. 보낼 메세지를 String 형태로 만든다.   
    	String content = "booknum=" + bookNum + "&app=" + "romanceg" +
				         "&device_key=" + deviceKey +
    					 "&model=android&ver=" + ver +
    					 "&user_id=" + userId + "&buy=";

    	if (preview)
    		content += "N";
    	else
    	if (buy)
    		content += "S";
    	else
    		content += "Y";
    	
        try
        {
        	byte[] response = HttpPoster.sendEncrypted("http://rental.bookstore.example/appcoin_v2/down.asp", content.getBytes(), null);
     	
        	// There is no OFFLINE check here because parseDown already returns null for OFFLINE
        	// and ERROR.
        	if (response.length > 0)
        	{
        		String result = new String(response, "euc-kr");

				return parseDown(result);
        	   }
        }
        catch(Exception exception)
        {
			if (AppUtils.isDebuggable(null))
			{
				AppUtils.logError("BmsNet", "getStandDetail2Header exception message=" + exception.getLocalizedMessage());
				exception.printStackTrace();
			}
			// bookDown is never assigned, so every failure path, including this catch, returns
			// null.
			return bookDown;
        }
        
        return bookDown;
	}
	
	/**
	 * Requests a whole-title download and parses it with parseSetDown into a Limits. The buy value
	 * follows the same preview-first rule as fetchDown: N, then S, then Y. An empty body, OFFLINE,
	 * ERROR and any exception give null.
	 */
	public Limits fetchSetdown(String productId, String deviceKey, String ver, String userId, boolean buy, boolean preview)
    {
        // STEP1. 보낼 메세지를 String 형태로 만든다.   
    	String content = "product_id=" + productId + "&app=" + "romanceg" +
    					 "&device_key=" + deviceKey +
    					 "&model=android&ver=" + ver +
    					 "&user_id=" + userId + "&buy=";

    	if (preview)
    		content += "N";
    	else
    	if (buy)
    		content += "S";
    	else
    		content += "Y";
    	
        try
        {
         	byte[] response = HttpPoster.sendEncrypted("http://rental.bookstore.example/appcoin_v2/setdown.asp", content.getBytes(), null);
     	
        	if (response.length > 0)
        	{
        		String result = new String(response, "euc-kr");
        		if (result.compareToIgnoreCase("OFFLINE") == 0) return null;
        		
        		return parseSetDown(result);
        	   }
        }
        catch(Exception exception)
        {
			if (AppUtils.isDebuggable(null))
			{
				AppUtils.logError("BmsNet", "getStandDetail2Header exception message=" + exception.getLocalizedMessage());
				exception.printStackTrace();
			}
			return null;
        }
        
        return null;
	}
	
	/**
	 * Lists an author's books. sort is sent as 2 only when the argument is exactly 2; any other
	 * value, such as 0 or 3, sends 1. There is no try block, so exceptions from the request or
	 * ResponseParser reach the caller.
	 */
	public ArrayList<AuthorBook> fetchAuthorBooks(String userId, String authorId, int sort, String ver)
    {
        // STEP1. 보낼 메세지를 String 형태로 만든다.   
    	String content = "author_id=" + authorId + "&sort=" + (sort == 2 ? "2" : "1") +
    					 "&user_id=" + userId + "&app=" + "romanceg" +
    					 "&model=android&ver=" + ver;
    	
        // STEP2. HttpPoster를 만들고 Response를 받는다.
    	byte[] response = HttpPoster.sendEncrypted("http://rental.bookstore.example/appcoin_v2/author_books.asp", content.getBytes(), null);
 	
    	Grid grid = ResponseParser.parse(response);
    	
    	// Same guard as setInterest: a null grid, null rows, or a count of 0 or 2 gives null here
    	// instead of an empty list.
    	if (grid == null || grid.rows == null || 
    		grid.count == 2 || grid.count == 0) return null;
    	
    	ArrayList<AuthorBook> books = new ArrayList<AuthorBook>();
    	
    	// Every grid row yields one AuthorBook and is added even if no header matched. Text values
    	// come from getValue, the numeric fields from getLength, and the boolean fields from
    	// hasValue.
    	for(ArrayList<Grid.Cell> row : grid.rows)
    	{
    		AuthorBook book = new AuthorBook();
    		
	    	for(Grid.Cell cell : row)
	    	{
	    		String header = cell.getHeader();
	    		
	    		if (header.equalsIgnoreCase("product_id"))
	    			book.productId = cell.getValue();
	    		else
	    		if (header.equalsIgnoreCase("title"))
	    			book.title = cell.getValue();
	    		else
	    		if (header.equalsIgnoreCase("price"))
	    			book.price = cell.getLength();
	    		else
	    		if (header.equalsIgnoreCase("cover_url"))
	    			book.coverUrl = cell.getValue();
	    		else
	    		if (header.equalsIgnoreCase("event"))
	    			book.event = cell.hasValue();
	    		else
	    		if (header.equalsIgnoreCase("purchased"))
	    			book.purchased = cell.hasValue();
	    		else
	    		if (header.equalsIgnoreCase("svolume"))
	    			book.svolume = cell.getLength();
	    		else
	    		if (header.equalsIgnoreCase("evolume"))
	    			book.evolume = cell.getLength();
	    		else
	    		if (header.equalsIgnoreCase("concluded"))
	    			book.concluded = cell.hasValue();
	    		else
		    	if (header.equalsIgnoreCase("series"))
		    		book.series = cell.hasValue();
		    	else
	    		if (header.equalsIgnoreCase("series_id"))
	    			book.seriesId = cell.getValue();
		    	else
	    		if (header.equalsIgnoreCase("series_title"))
	    			book.seriesTitle = cell.getValue();
	    		else
	    		if (header.equalsIgnoreCase("reg_date"))
	    			book.regDate = cell.getValue();
	    		else
	    		if (header.equalsIgnoreCase("adult"))
	    			book.adult = cell.hasValue();
		    }
	    	
	    	books.add(book);
    	}
    	
    	return books;
	}
    
	/**
	 * Lists episodes of a product a page at a time. order=true sends sort=2 and false sends 1;
	 * each and index become count_per_page and page. There is no try block, so exceptions reach
	 * the caller.
	 */
	public ArrayList<Config> fetchStoreDetailList(String productId, String userId, String ver, boolean order, int each, int index)
    {
        // STEP1. 보낼 메세지를 String 형태로 만든다.   
    	String content = "app=romanceg&model=android&ver=" + ver +
    			         "&product_id=" + productId + "&user_id=" + userId + "&sort=" + (order ? "2" : "1");
    	
    	content += "&count_per_page=" + each + "&page=" + index; 
   	
        // STEP2. HttpPoster를 만들고 Response를 받는다.
    	byte[] response = HttpPoster.sendEncrypted("http://rental.bookstore.example/appcoin_v2/store_detail_list.asp", content.getBytes(), null);
 	
    	Grid grid = ResponseParser.parse(response);
    	
    	if (grid == null || grid.rows == null || 
    		grid.count == 2 || grid.count == 0) return null;
    	
	    ArrayList<Config> configs = new ArrayList<Config>();
	    
	    for(ArrayList<Grid.Cell> row : grid.rows)
	    {
		    Config config = new Config();

		    // Each grid row becomes one Config. Header values are stored by Cell accessor:
		    // getValue for text, getLength for numbers and hasValue for flags.
		    for(Grid.Cell cell : row)
		    {
		    	String header = cell.getHeader();
		    	
		    	if (header.equalsIgnoreCase("episode_title"))
		    		config.name = cell.getValue();
		    	else
		    	if (header.equalsIgnoreCase("vol"))
		    		cell.getLength();
		    	else
		    	if (header.equalsIgnoreCase("reg_date"))
		    		config.path = cell.getValue();
		    	else
			    if (header.equalsIgnoreCase("price"))
			    	config.port = cell.getLength();
		    	else
			    if (header.equalsIgnoreCase("free"))
			    	config.secure = cell.hasValue();
		    	else
			    if (header.equalsIgnoreCase("purchased"))
			    	config.debug = cell.hasValue();
		    	else
			    if (header.equalsIgnoreCase("activated"))
			    	config.verbose = cell.hasValue();
		    	else
			    if (header.equalsIgnoreCase("book_num"))
			    	config.token = cell.getValue();
		    	else
			    if (header.equalsIgnoreCase("sword_need"))
			    	config.timeout = cell.getLength();
		    }

		    // A row is kept only when book_num gave a non-empty token, so rows without a book
		    // number are left out of the result.
		    if (config.token != null && config.token.isEmpty() == false)
		    	configs.add(config);
	    }
	    
	    return configs;
    }

}
