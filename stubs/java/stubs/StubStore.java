// Stand-in for the app's servers (replacement server of stubs/): state and endpoint logic.
package stubs;

import app.model.KeyValue;
import app.store.Catalog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the logic of the app's store, account and payment servers: accounts with passwords,
 * app money and gifts, ownership of volumes, interests, histories and notices, held in memory and
 * seeded from stubs/data/catalog.txt. Each answer is computed from the request and this state, in the
 * reply grammar the app's parsers read.
 */
final class StubStore {
    static final String FAR = "2099-12-31 23:59";

    static final class Product {
        String id, kind, title, authorId, publisher, category, date, xml, preview, comment, intro;
        boolean adult, concluded;
        int setPrice, setGift, discount;
        final List<Volume> vols = new ArrayList<>();
    }

    static final class Volume {
        Product p;
        String bookNum, title, date;
        int vol, price, gift;
        boolean free;
    }

    static final class Account {
        String id, pw, guid, blacklist = "";
        int money, gifts, eventGifts; // eventGifts: handed out by the next login.asp
        boolean adult;
        final Set<String> owned = new LinkedHashSet<>(), intrP = new LinkedHashSet<>(), intrA = new LinkedHashSet<>(), selfPay = new HashSet<>();
        final Map<String, Integer> myList = new LinkedHashMap<>(); // serial product id -> last episode read
        final List<String[]> charges = new ArrayList<>(), uses = new ArrayList<>(), swords = new ArrayList<>(); // title, date, amount
    }

    /** One reply record: {@code <k=v@@k=v@@>}. */
    static final class R {
        final StringBuilder sb = new StringBuilder("<");
        R f(String k, Object v) { sb.append(k).append('=').append(v).append("@@"); return this; }
        @Override public String toString() { return sb + ">"; }
    }

    final Map<String, String> authors = new LinkedHashMap<>();
    final Map<String, String> categories = new HashMap<>(); // code -> display name (BookstandManager.getCategoryName)
    final Map<String, Product> products = new LinkedHashMap<>();
    final Map<String, Volume> volumes = new LinkedHashMap<>();
    final Map<String, Account> accounts = new LinkedHashMap<>();
    final Set<String> receipts = new HashSet<>();
    final List<String[]> notices = new ArrayList<>();
    final List<String> inbox = new ArrayList<>(); // contact.asp and writelog.asp messages
    final long now = System.currentTimeMillis();

    StubStore(File catalog) throws IOException {
        for (String line : Files.readAllLines(catalog.toPath(), StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] c = line.split("\\|", -1);
            switch (c[0]) {
                case "author": authors.put(c[1], c[2]); break;
                case "category": categories.put(c[1], c[2]); break;
                case "product": {
                    Product p = new Product();
                    p.id = c[1]; p.kind = c[2]; p.title = c[3]; p.authorId = c[4]; p.publisher = c[5]; p.category = c[6];
                    p.adult = c[7].equals("Y"); p.concluded = c[8].equals("Y"); p.setPrice = num(c[9]); p.setGift = num(c[10]);
                    p.discount = num(c[11]); p.date = date(num(c[12]) * -24); p.xml = c[13]; p.preview = c[14]; p.comment = c[15]; p.intro = c[16];
                    products.put(p.id, p);
                    break;
                }
                case "volume": {
                    Volume v = new Volume();
                    v.p = products.get(c[1]); v.bookNum = c[2]; v.vol = num(c[3]); v.title = c[4]; v.price = num(c[5]);
                    v.gift = num(c[6]); v.free = c[7].equals("Y"); v.date = date(num(c[8]) * -24);
                    v.p.vols.add(v);
                    volumes.put(v.bookNum, v);
                    break;
                }
                case "account": {
                    Account a = account(c[1], c[2], num(c[3]), num(c[4]));
                    a.adult = c[5].equals("Y");
                    if (c.length > 6) a.blacklist = c[6];
                    if (c.length > 7) a.eventGifts = num(c[7]);
                    break;
                }
                case "interest": (c[2].equals("A") ? accounts.get(c[1]).intrA : accounts.get(c[1]).intrP).add(c[3]); break;
                case "charge": accounts.get(c[1]).charges.add(new String[]{c[2], date(num(c[4]) * -24), c[3]}); break;
                case "notice": notices.add(new String[]{c[1], c[2]}); break;
                default: throw new IOException("bad line: " + line);
            }
        }
    }

    static int num(String s) {
        try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return 0; }
    }

    String date(int hoursFromNow) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.KOREA).format(new Date(now + hoursFromNow * 3600000L));
    }

    Account account(String id, String pw, int money, int gifts) {
        Account a = new Account();
        a.id = id; a.pw = pw; a.money = money; a.gifts = gifts;
        a.guid = "G" + Integer.toHexString(id.hashCode() & 0x7fffffff);
        accounts.put(id, a);
        return a;
    }

    static String yn(boolean b) { return b ? "Y" : "N"; }
    static String bookUrl(Volume v) { return "http://books.example/book/" + v.bookNum; }
    static String cover(Product p) { return "http://books.example/cover/" + p.id + ".png"; }

    boolean owns(Account a, Volume v) { return a != null && a.owned.contains(v.bookNum); }
    boolean ownsAll(Account a, Product p) {
        for (Volume v : p.vols) if (!v.free && !owns(a, v)) return false;
        return true;
    }
    Volume first(Product p) { return p.vols.get(0); }
    Volume last(Product p) { return p.vols.get(p.vols.size() - 1); }
    Volume next(Volume v) { int i = v.p.vols.indexOf(v) + 1; return i < v.p.vols.size() ? v.p.vols.get(i) : null; }
    String freeVol(Product p) { for (Volume v : p.vols) if (v.free) return v.bookNum; return ""; }
    int sales(Product p) {
        int n = 0;
        for (Account a : accounts.values()) for (Volume v : p.vols) if (owns(a, v)) { n++; break; }
        return n;
    }

    /** Page of a list; {@code page} counts from {@code base}; an empty page is "<>" (the parsers need 2 chars). */
    static <T> List<T> page(List<T> all, Map<String, String> q, int base) {
        int per = Math.max(1, num(q.getOrDefault("count_per_page", "30")));
        int from = Math.max(0, num(q.getOrDefault("page", String.valueOf(base))) - base) * per;
        return from >= all.size() ? Collections.emptyList() : all.subList(from, Math.min(all.size(), from + per));
    }

    static String join(List<?> rows) {
        StringBuilder sb = new StringBuilder();
        for (Object r : rows) sb.append(r);
        return sb.length() == 0 ? "<>" : sb.toString();
    }

    List<Product> products(boolean serial, Map<String, String> q) {
        List<Product> list = new ArrayList<>();
        String cat = q.getOrDefault("category_id", ""), author = q.getOrDefault("author_id", ""), type = q.getOrDefault("listtype", "0");
        String kind = q.getOrDefault("kind", "All");
        for (Product p : products.values()) {
            if (serial == p.kind.equals("BOOK")) continue;
            if (!cat.isEmpty() && !cat.equals("null") && !cat.equals(p.category)) continue;
            if (!author.isEmpty() && !author.equals("null") && !author.equals(p.authorId)) continue;
            if (type.equals("F") && freeVol(p).isEmpty() || type.equals("E") && p.comment.isEmpty() || type.equals("S") && p.vols.size() < 2) continue;
            if (kind.equalsIgnoreCase("serial") && !p.kind.equals("SERIAL") || kind.equalsIgnoreCase("comic") && !p.kind.equals("COMIC")) continue;
            list.add(p);
        }
        if (q.getOrDefault("sort", "1").equals("1")) list.sort((a, b) -> last(b).date.compareTo(last(a).date));
        else list.sort((a, b) -> sales(b) - sales(a));
        return list;
    }

    /** Takes a volume the user may download; null when allowed (charging buy=Y money or buy=S gifts), else the refusal. */
    String acquire(Account a, Volume v, String buy) {
        if (v.free || owns(a, v)) return null;
        if (buy.equals("Y") && a != null && a.money >= v.price) {
            a.money -= v.price;
            a.uses.add(new String[]{v.title, date(0), String.valueOf(v.price)});
        } else if (buy.equals("S") && a != null && v.gift > 0 && a.gifts >= v.gift) {
            a.gifts -= v.gift;
            a.swords.add(new String[]{v.title, date(0), String.valueOf(-v.gift)});
        } else {
            return buy.equals("Y") || buy.equals("S") ? "NOMONEY" : "NOBUY";
        }
        a.owned.add(v.bookNum);
        return null;
    }

    /** down.asp / bookdown.asp reply; bookdown.asp's grammar names the product title "proeuct_name". */
    R down(Volume v, String expire, String nameKey) {
        Volume n = next(v);
        return new R().f("result", "OK").f("product_id", v.p.id).f("book_num", v.bookNum).f("next_book_num", n == null ? "" : n.bookNum)
                .f("book_url", bookUrl(v)).f("expire_date", expire).f("cover_url", cover(v.p)).f("title", v.title).f("direction", "0")
                .f(nameKey, v.p.title).f("series_name", v.p.title).f("series_id", v.p.id).f("vol", v.vol);
    }

    R info(Volume v, Account a) {
        return new R().f("product_id", v.p.id).f("title", v.title).f("vol", v.vol).f("free", yn(v.free)).f("purchased", yn(owns(a, v)))
                .f("activated", "Y").f("price", v.price).f("sword_need", v.gift).f("m_money", a == null ? 0 : a.money).f("m_sword", a == null ? 0 : a.gifts);
    }

    R serialRow(Product p, Account a) {
        int free = 0;
        for (Volume v : p.vols) if (v.free) free++;
        return new R().f("list_count", products(true, Collections.emptyMap()).size()).f("up_days", 3).f("new_days", 7).f("product_id", p.id)
                .f("cover_url", cover(p)).f("title", p.title).f("author", authors.get(p.authorId)).f("publisher", p.publisher)
                .f("reg_date", first(p).date).f("reg_date_episode", last(p).date).f("price", last(p).price).f("adult", yn(p.adult))
                .f("free", free).f("concluded", yn(p.concluded)).f("volumes", p.vols.size()).f("category", categories.get(p.category)).f("kind", p.kind);
    }

    R productRow(Product p, Account a) {
        return new R().f("product_id", p.id).f("title", p.title).f("price", p.setPrice).f("cover_url", cover(p)).f("event", yn(!p.comment.isEmpty()))
                .f("purchased", yn(ownsAll(a, p))).f("svolume", first(p).vol).f("evolume", last(p).vol).f("concluded", yn(p.concluded))
                .f("series", yn(p.vols.size() > 1)).f("series_id", p.id).f("series_title", p.title).f("reg_date", p.date).f("adult", yn(p.adult));
    }

    /** App money that the coin screen (FillCoinItem) shows for a won price: a bonus from 10,000 won up. */
    static final Map<Integer, Integer> BONUS = Map.of(10000, 10100, 30000, 30900, 50000, 52500);

    static final Pattern PRODUCT_ID = Pattern.compile("\"productId\"\\s*:\\s*\"([^\"]+)\"");

    /** The reply to /appcoin_v2/{name}.asp for request fields q, or null for an unknown name. */
    String answer(String name, Map<String, String> q) {
        String u = q.getOrDefault("user_id", "");
        Account a = accounts.get(u);
        int money = a == null ? 0 : a.money, gifts = a == null ? 0 : a.gifts;
        Product p = products.get(q.getOrDefault("product_id", ""));
        Volume v = volumes.get(q.getOrDefault("book_num", q.getOrDefault("booknum", "")));
        List<Object> rows = new ArrayList<>();
        switch (name) {
            case "login": {
                if (a == null || !a.pw.equals(q.get("login_pw"))) return new R().f("result", "ERROR").f("msg", "아이디 또는 비밀번호가 맞지 않습니다.").toString();
                int event = a.eventGifts;
                a.eventGifts = 0;
                a.gifts += event;
                if (event > 0) a.swords.add(new String[]{"이벤트 선물", date(0), String.valueOf(event)});
                return new R().f("result", "OK").f("m_money", money).f("guid", a.guid).f("m_sword", a.gifts).f("event_gift", event).toString();
            }
            case "subscription":
                if (u.isEmpty()) return new R().f("result", "ERROR").toString();
                if (a != null) return new R().f("result", "DUP").toString();
                return new R().f("result", "OK").f("guid", account(u, q.getOrDefault("login_pw", ""), 0, 0).guid).toString();
            case "validateid":
                if (a == null) return new R().f("result", "NO").f("msg", "등록되지 않은 아이디입니다.").toString();
                if (!a.blacklist.isEmpty()) return new R().f("result", "NO").f("err", "BLACKLIST").f("msg", a.blacklist).toString();
                return new R().f("result", "OK").f("guid", a.guid).f("m_money", money).f("m_sword", gifts).toString();
            case "adultcheck":
                return a != null && a.adult ? "Y" : "N";
            case "change_device": {
                Account d = accounts.remove(q.getOrDefault("device_key", ""));
                if (d != null) accounts.put(d.id = q.getOrDefault("new_device_key", d.id), d);
                return new R().f("result", u.isEmpty() ? "ERROR" : "OK").f("msg", "device changed").toString();
            }
            case "findpassword":
                if (a == null) return new R().f("result", "NO").f("msg", "등록되지 않은 아이디입니다.").toString();
                return new R().f("result", "OK").f("msg", "비밀번호 안내 메일을 보냈습니다.").toString();
            case "changepassword":
                if (a == null || !a.pw.equals(q.get("oldpw"))) return new R().f("result", "ERROR").f("msg", "비밀번호가 맞지 않습니다.").toString();
                a.pw = q.getOrDefault("newpw", a.pw);
                return new R().f("result", "OK").toString();
            case "secession":
                if (accounts.remove(u) == null) return new R().f("result", "ERROR").f("msg", "등록되지 않은 아이디입니다.").toString();
                return new R().f("result", "OK").toString();
            case "list": {
                List<Product> all = products(false, q);
                for (Product b : page(all, q, 1)) {
                    rows.add(new R().f("total_count", all.size()).f("product_id", b.id).f("book_num", first(b).bookNum).f("cover_url", cover(b))
                            .f("title", b.title).f("author", authors.get(b.authorId)).f("publisher", b.publisher).f("reg_date", b.date)
                            .f("price", b.setPrice).f("free", yn(!freeVol(b).isEmpty())).f("adult", yn(b.adult)).f("series", yn(b.vols.size() > 1))
                            .f("volumes", b.vols.size()).f("concluded", yn(b.concluded)).f("event", yn(!b.comment.isEmpty())).f("comment", b.comment)
                            .f("sword_cnt", b.comment.isEmpty() ? 0 : 1).f("sword_com", "선물").f("category", categories.get(b.category)).f("s_discount", b.discount));
                }
                return join(rows);
            }
            case "authorlist":
                for (Map.Entry<String, String> e : authors.entrySet()) rows.add(new R().f("author_id", e.getKey()).f("author_name", e.getValue()));
                return join(rows);
            case "serial_authorlist":
                for (Map.Entry<String, String> e : authors.entrySet()) {
                    for (Product s : products(true, q)) {
                        if (s.authorId.equals(e.getKey())) { rows.add(new R().f("n", 0).f("author_id", e.getKey()).f("author_name", e.getValue())); break; }
                    }
                }
                return join(rows);
            case "notice":
                if (notices.isEmpty()) return "NOINFO";
                return new R().f("info_id", notices.get(0)[0]).f("info_content", notices.get(0)[1]).toString();
            case "store_detail_header": {
                if (p == null) return "ERROR";
                return new R().f("product_id", p.id).f("category", categories.get(p.category)).f("cover_url", cover(p)).f("title", p.title)
                        .f("author", authors.get(p.authorId)).f("publisher", p.publisher).f("reg_date", p.date).f("concluded", yn(p.concluded))
                        .f("adult", yn(p.adult)).f("book_intro", p.intro).f("auth_intro", authors.get(p.authorId) + " 작가").f("volumes", p.vols.size())
                        .f("m_money", money).f("m_sword", gifts).f("s_price", p.setPrice).f("s_activated", "Y").f("s_discount", p.discount)
                        .f("s_purchased", yn(ownsAll(a, p))).f("sword_cnt", p.comment.isEmpty() ? 0 : 1).f("sword_need", p.setGift)
                        .f("free_booknum", freeVol(p)).f("preview_booknum", p.preview).f("intr_product", yn(a != null && a.intrP.contains(p.id)))
                        .f("intr_auth", yn(a != null && a.intrA.contains(p.authorId))).f("author_id", p.authorId).f("series_id", p.id)
                        .f("event", yn(!p.comment.isEmpty())).f("comment", p.comment).f("cover_b_url", "http://books.example/cover/" + p.id + "_b.png").toString();
            }
            case "store_detail_list":
            case "serial_detail_list": {
                if (p == null) return "<>";
                List<Volume> vs = new ArrayList<>(p.vols);
                if (q.getOrDefault("sort", "2").equals("1")) Collections.reverse(vs);
                for (Volume e : page(vs, q, 1)) {
                    rows.add(new R().f("episode_title", e.title).f("vol", e.vol).f("reg_date", e.date).f("price", e.price).f("free", yn(e.free))
                            .f("purchased", yn(owns(a, e))).f("activated", "Y").f("book_num", e.bookNum).f("sword_need", e.gift));
                }
                return join(rows);
            }
            case "author_books": {
                List<Product> all = new ArrayList<>();
                for (Product b : products.values()) if (b.authorId.equals(q.get("author_id"))) all.add(b);
                all.sort((x, y) -> q.getOrDefault("sort", "1").equals("2") ? x.date.compareTo(y.date) : y.date.compareTo(x.date));
                for (Product b : all) rows.add(productRow(b, a));
                return join(rows);
            }
            case "setinterest": {
                if (a == null) return new R().f("result", "ERROR").f("msg", "로그인이 필요합니다.").toString();
                Set<String> set = "A".equals(q.get("intrtype")) ? a.intrA : a.intrP;
                if ("1".equals(q.get("reg"))) set.add(q.getOrDefault("intr_id", "")); else set.remove(q.get("intr_id"));
                return new R().f("result", "OK").toString();
            }
            case "getinterest":
                if (a == null) return "<>";
                if ("A".equals(q.get("intrtype"))) {
                    for (String id : a.intrA) rows.add(new R().f("author_id", id).f("date", date(0)).f("author_name", authors.get(id)));
                } else {
                    for (String id : a.intrP) {
                        Product b = products.get(id);
                        if (b != null) rows.add(new R().f("product_id", b.id).f("author", authors.get(b.authorId)).f("date", b.date).f("cover_url", cover(b))
                                .f("title", b.title).f("concluded", yn(b.concluded)).f("series", yn(b.vols.size() > 1)).f("series_id", b.id)
                                .f("svolume", first(b).vol).f("evolume", last(b).vol).f("event", yn(!b.comment.isEmpty())).f("adult", yn(b.adult)));
                    }
                }
                return join(rows);
            case "interestnotice": {
                if (a == null) return "<>";
                String since = q.getOrDefault("start_date", "");
                for (Product b : products.values()) {
                    if (!a.intrP.contains(b.id) && !a.intrA.contains(b.authorId) || last(b).date.compareTo(since) < 0) continue;
                    rows.add(new R().f("product_id", b.id).f("author_id", b.authorId).f("author", authors.get(b.authorId)).f("cover_url", cover(b))
                            .f("title", b.title).f("concluded", yn(b.concluded)).f("class", b.kind.equals("SERIAL") ? 0 : b.kind.equals("COMIC") ? 1 : 2)
                            .f("series", yn(b.vols.size() > 1)).f("series_id", b.id).f("svolume", first(b).vol).f("evolume", last(b).vol)
                            .f("event", yn(!b.comment.isEmpty())).f("adult", yn(b.adult)).f("time_interval", 72));
                }
                return join(rows);
            }
            case "bookinfo":
                return v == null ? "ERROR" : info(v, a).f("book_num", v.bookNum).toString();
            case "nextbookinfo": {
                Volume n = v == null ? null : next(v);
                if (n == null) return v == null ? "ERROR" : new R().f("product_id", v.p.id).toString();
                return info(n, a).f("next_book_num", n.bookNum).toString();
            }
            case "productid":
                return v == null ? "ERROR" : new R().f("product_id", v.p.id).toString();
            case "down": {
                if (v == null) return new R().f("result", "ERROR").f("msg", "없는 책입니다.").toString();
                String refused = acquire(a, v, q.getOrDefault("buy", "N"));
                money = a == null ? 0 : a.money;
                gifts = a == null ? 0 : a.gifts;
                R r = refused != null ? new R().f("result", refused).f("msg", "잔액이 부족합니다.") : down(v, v.free && !owns(a, v) ? date(24 * 7) : FAR, "product_name");
                return r.f("m_money", money).f("m_sword", gifts).toString();
            }
            case "bookdown": {
                if (v == null) return new R().f("result", "ERROR").f("msg", "없는 책입니다.").toString();
                boolean preview = "Y".equals(q.get("preview"));
                if (preview ? !v.bookNum.equals(v.p.preview) : !v.free && !owns(a, v)) return new R().f("result", "NOBUY").f("msg", "구매하지 않은 책입니다.").toString();
                return down(v, preview || owns(a, v) ? FAR : date(24 * 7), "proeuct_name").f("preview", yn(preview)).toString();
            }
            case "setdown": {
                if (p == null) return new R().f("result", "ERROR").f("msg", "없는 책입니다.").toString();
                List<Volume> need = new ArrayList<>();
                int price = 0, gift = 0, paid = 0;
                for (Volume e : p.vols) {
                    if (!e.free) paid++;
                    if (!e.free && !owns(a, e)) { need.add(e); price += e.price; gift += e.gift; }
                }
                if (need.size() == paid) { price = p.setPrice; gift = p.setGift; }
                String buy = q.getOrDefault("buy", "N");
                String result = "OK";
                if (!need.isEmpty()) {
                    if (buy.equals("Y") && a != null && a.money >= price) {
                        a.money -= price;
                        a.uses.add(new String[]{p.title, date(0), String.valueOf(price)});
                    } else if (buy.equals("S") && a != null && gift > 0 && a.gifts >= gift) {
                        a.gifts -= gift;
                        a.swords.add(new String[]{p.title, date(0), String.valueOf(-gift)});
                    } else {
                        result = buy.equals("N") ? "NOBUY" : "NOMONEY";
                    }
                    if (result.equals("OK")) for (Volume e : need) a.owned.add(e.bookNum);
                }
                return new R().f("result", result).f("msg", result.equals("OK") ? "구매 완료" : "잔액이 부족합니다.")
                        .f("m_money", a == null ? 0 : a.money).f("m_sword", a == null ? 0 : a.gifts).toString();
            }
            case "setdown_list": {
                if (p == null) return "<>";
                List<Volume> mine = new ArrayList<>();
                for (Volume e : p.vols) if (e.free || owns(a, e)) mine.add(e);
                for (Volume e : page(mine, q, 0)) {
                    rows.add(new R().f("n", 0).f("product_id", p.id).f("book_num", e.bookNum).f("title", e.title).f("series_name", p.title)
                            .f("product_name", p.title).f("series_id", p.id).f("vol", e.vol).f("expire_date", owns(a, e) ? FAR : date(24 * 7))
                            .f("cover_url", cover(p)).f("book_url", bookUrl(e)).f("direction", 0));
                }
                return join(rows);
            }
            case "buylist": {
                boolean serial = "Y".equals(q.get("serial"));
                for (Product b : products.values()) {
                    boolean bought = false;
                    for (Volume e : b.vols) bought |= owns(a, e);
                    if (!bought || serial == b.kind.equals("BOOK") || b.kind.equals("COMIC") && !"Y".equals(q.get("comic"))) continue;
                    R r = new R().f("product_id", b.id).f("title", b.title).f("date", b.date + ":00").f("author", authors.get(b.authorId))
                            .f("adult", yn(b.adult));
                    rows.add(b.kind.equals("BOOK") ? r : r.f("kind", b.kind)); // the app reads any kind but COMIC as a serial
                }
                return join(rows);
            }
            case "serial_list":
                for (Product s : page(products(true, q), q, 1)) rows.add(serialRow(s, a));
                return join(rows);
            case "serial_mylist": {
                List<Product> mine = new ArrayList<>();
                if (a != null) for (String id : a.myList.keySet()) mine.add(products.get(id));
                for (Product s : page(mine, q, 1)) {
                    int lastRead = a.myList.get(s.id);
                    Volume lv = lastRead > 0 ? s.vols.get(lastRead - 1) : first(s);
                    rows.add(serialRow(s, a).f("omitted", "N").f("last_episode", lastRead).f("m_money", money).f("last_c_episode_booknum", lv.bookNum));
                }
                return join(rows);
            }
            case "serial_mylist_delete":
                if (a == null) return new R().f("n", 0).f("result", "ERROR").f("msg", "로그인이 필요합니다.").toString();
                for (String id : q.getOrDefault("plist", "").split(",")) a.myList.remove(id);
                return new R().f("n", 0).f("result", "OK").toString();
            case "serial_selfpayment":
                if (a == null || p == null) return new R().f("n", 0).f("result", "ERROR").f("msg", "로그인이 필요합니다.").toString();
                if ("Y".equals(q.get("self_payment"))) a.selfPay.add(p.id); else a.selfPay.remove(p.id);
                return new R().f("n", 0).f("result", "OK").toString();
            case "serial_detail_header": {
                if (p == null) return "ERROR";
                Volume f = first(p);
                int lastRead = a == null ? 0 : a.myList.getOrDefault(p.id, 0);
                return new R().f("product_id", p.id).f("category", categories.get(p.category)).f("cover_url", cover(p)).f("title", p.title)
                        .f("author", authors.get(p.authorId)).f("publisher", p.publisher).f("what_day", "매주 월").f("concluded", yn(p.concluded))
                        .f("adult", yn(p.adult)).f("book_intro", p.intro).f("auth_intro", authors.get(p.authorId) + " 작가").f("volumes", p.vols.size())
                        .f("svolume", f.vol).f("evolume", last(p).vol).f("last_episode", lastRead).f("self_payment", yn(a != null && a.selfPay.contains(p.id)))
                        .f("f_vol", f.vol).f("f_free", yn(f.free)).f("f_purchased", yn(owns(a, f))).f("f_episode_title", f.title).f("f_price", f.price)
                        .f("auto_first", "N").f("kind", p.kind).f("f_booknum", f.bookNum)
                        .f("last_c_episode_booknum", (lastRead > 0 ? p.vols.get(lastRead - 1) : f).bookNum)
                        .f("cover_b_url", "http://books.example/cover/" + p.id + "_b.png").toString();
            }
            case "serial_comic_detail":
                if (v == null) return "ERROR";
                return new R().f("product_id", v.p.id).f("book_num", v.bookNum).f("price", v.price).f("episode_title", v.title)
                        .f("vol", v.vol).f("purchased", yn(owns(a, v))).f("m_money", money).toString();
            case "serial_down":
                if (v == null || !v.free && !owns(a, v)) return new R().f("n", 0).f("result", "NOBUY").f("msg", "구매하지 않은 회차입니다.").toString();
                if (a != null) a.myList.put(v.p.id, v.vol);
                return new R().f("n", 0).f("result", "OK").f("book_num", v.bookNum).f("next_book_num", next(v) == null ? "" : next(v).bookNum)
                        .f("book_url", bookUrl(v)).f("expire_date", FAR).f("cover_url", cover(v.p)).f("title", v.title).f("direction", 0).f("vol", v.vol).toString();
            case "serial_buyepisode": {
                Volume e = null;
                if (p != null) for (Volume x : p.vols) if (x.vol == num(q.getOrDefault("vol", ""))) e = x;
                if (e == null || acquire(a, e, "Y") != null) return new R().f("n", 0).f("result", "ERROR").f("msg", "앱머니가 부족합니다.").toString();
                if (a != null) a.myList.putIfAbsent(p.id, 0);
                return new R().f("n", 0).f("result", "OK").f("m_money", a == null ? 0 : a.money).toString();
            }
            case "buyhistory":
            case "swordhistory": {
                List<String[]> all = a == null ? Collections.emptyList() : name.equals("swordhistory") ? a.swords : "1".equals(q.get("flag")) ? a.uses : a.charges;
                for (String[] h : page(all, q, 1)) {
                    rows.add(new R().f("total_count", all.size()).f("title", h[0]).f("date", h[1]).f(name.equals("swordhistory") ? "sword" : "money", h[2]));
                }
                return join(rows);
            }
            case "contact":
            case "writelog":
                inbox.add(name + ": " + q);
                return "OK";
            case "buymoney": {
                String receipt = q.getOrDefault("receipt", "");
                Matcher m = PRODUCT_ID.matcher(receipt);
                int amount = 0;
                if (m.find()) for (KeyValue kv : Catalog.catalog) if (kv.getName().equals(m.group(1))) amount = kv.getValue();
                if (a == null || amount == 0 || !receipts.add(receipt)) return new R().f("result", "ERROR").f("m_money", money).f("msg", "확인할 수 없는 영수증입니다.").toString();
                a.money += BONUS.getOrDefault(amount, amount);
                a.charges.add(new String[]{"앱머니 " + amount + "원 충전", date(0), String.valueOf(amount)});
                return new R().f("result", "OK").f("m_money", a.money).toString();
            }
            default:
                return null;
        }
    }
}
