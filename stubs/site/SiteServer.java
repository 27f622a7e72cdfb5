// Stand-in for the video-listing sites that the app scrapes, which can't be had here: one HTTP server on
// this machine's loopback, JDK only, serving the page shapes that the app's selectors read, built from the
// shows in shows.tsv beside it. From the project folder: java stubs/site/SiteServer.java [port]
// (default 8642, the port of res/values/settings.xml).
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class SiteServer {
    public static final int DEFAULT_PORT = 8642;
    static final int PER_PAGE = 3;
    static final List<String> SOURCES = List.of("movie_bt", "panel", "player", "center");

    record Show(String id, String title, String views, String kind, String story) {
    }

    final List<Show> shows = new ArrayList<>();

    SiteServer(Path data) throws IOException {
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\t");
            shows.add(new Show(f[0], f[1], f[2], f[3], f[4]));
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port);
        System.out.println("stand-in site on http://127.0.0.1:" + port + "/");
    }

    /** Serves shows.tsv on the loopback port given, from the project folder. */
    public static HttpServer start(int port) throws IOException {
        SiteServer site = new SiteServer(Path.of("stubs/site/shows.tsv"));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", site::handle);
        // The app asks for posters over https, which a plain HTTP exchange waits on: one thread each.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    void handle(HttpExchange ex) throws IOException {
        String body;
        try {
            body = route(ex.getRequestURI(), "http://" + ex.getRequestHeaders().getFirst("Host"));
        } catch (RuntimeException e) {
            body = null;
        }
        byte[] bytes = (body == null ? "not found" : "<html><head><meta charset=\"utf-8\"></head><body>" + body
                + "</body></html>").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        ex.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return q;
    }

    /** The page's HTML body, or null where nothing is served. */
    String route(URI uri, String b) {
        String path = uri.getPath();
        Map<String, String> q = query(uri.getRawQuery());
        String[] p = path.split("/");
        String last = p.length > 0 ? p[p.length - 1] : "";
        if (path.startsWith("/qoo/")) return qoo(Integer.parseInt(last), b);
        if (path.startsWith("/o9o9/")) return board(shows, Integer.parseInt(last), b);
        if (path.startsWith("/mubi/")) return gallery(shows, Integer.parseInt(last), b);
        if (path.equals("/search")) return search(q, b);
        if (path.equals("/maru/video")) return "<div class=\"iframetrack\"><iframe src=\"" + b + "/watch?id=" + show(q.get("id")).id + "\"></iframe></div>";
        if (path.startsWith("/maru/")) return maru(Integer.parseInt(last), b);
        if (path.equals("/bbs/board.php")) return bayBoard(q, b);
        if (path.equals("/bbs/view.php")) return bayView(show(q.get("wr_id")));
        if (path.equals("/bbs/video.php")) return "<div id=\"bo_v_atc\">" + links(show(q.get("wr_id")), "<b><a href=\"" + b + "/player?id=%s&n=%d\">링크 %2$d</a></b>") + "</div>";
        if (path.startsWith("/tv/list/p_offset/")) return linkList(shows, Integer.parseInt(last), uri.getRawPath());
        if (path.startsWith("/tv/search_more/")) {
            String keyword = path.substring(path.indexOf('|') + 1, path.indexOf('\\'));
            return linkList(matching(keyword), Integer.parseInt(last), uri.getRawPath());
        }
        if (path.startsWith("/tv/view/")) return linkView(show(last), b);
        if (path.startsWith("/tv/link/")) return "<iframe src=\"" + b + "/player?id=" + show(p[3]).id + "&n=" + last + "\"></iframe>";
        if (path.equals("/watch")) return watch(show(q.get("id")), b);
        if (path.equals("/go")) return "<script>var player = \"" + b + "/player?id=" + show(q.get("id")).id + "&n=" + q.get("n") + "\"; location.replace(player);</script>";
        // The player page here carries only the show's title and link number, with no video,
        // unlike the players on the sites it imitates.
        if (path.equals("/player")) return "<h1>" + show(q.get("id")).title + "</h1><p>링크 " + q.get("n") + "</p>";
        return null;
    }

    Show show(String id) {
        for (Show s : shows) if (s.id.equals(id)) return s;
        throw new IllegalArgumentException("no show " + id);
    }

    List<Show> matching(String keyword) {
        List<Show> found = new ArrayList<>();
        for (Show s : shows) if (s.title.contains(keyword)) found.add(s);
        return found;
    }

    static int lastPage(List<Show> list) {
        return Math.max(1, (list.size() + PER_PAGE - 1) / PER_PAGE);
    }

    static List<Show> page(List<Show> list, int page) {
        int from = Math.min(list.size(), Math.max(0, (page - 1) * PER_PAGE));
        return list.subList(from, Math.min(list.size(), from + PER_PAGE));
    }

    static String img(Show s, String b) {
        return b.substring("http:".length()) + "/img/" + s.id + ".png";
    }

    /** Two links of a show, each formatted with its id and number. */
    static String links(Show s, String format) {
        return String.format(format, s.id, 1) + String.format(format, s.id, 2);
    }

    String qoo(int page, String b) {
        StringBuilder h = new StringBuilder();
        for (Show s : page(shows, page)) {
            h.append("<div class=\"td_module_6\"><h3 class=\"entry-title\">").append(s.title)
                    .append("</h3><div class=\"td-module-thumb\"><a href=\"").append(b).append("/watch?id=").append(s.id)
                    .append("\"><img src=\"").append(img(s, b)).append("\"></a></div></div>");
        }
        return h.toString();
    }

    static String board(List<Show> list, int page, String b) {
        StringBuilder h = new StringBuilder("<div class=\"board_list\"><ul>");
        for (Show s : page(list, page)) {
            h.append("<li><div class=\"bo_pf_img\"><img src=\"").append(img(s, b)).append("\"></div><div class=\"bo_subject\"><a href=\"")
                    .append(b).append("/watch?id=").append(s.id).append("&page=").append(page).append("\">").append(s.title).append("</a></div></li>");
        }
        return h.append("</ul></div>").toString();
    }

    static String gallery(List<Show> list, int page, String b) {
        StringBuilder h = new StringBuilder("<div class=\"bs4_gallery\">");
        for (Show s : page(list, page)) {
            h.append("<div class=\"img-thumbnail\"><a href=\"").append(b).append("/watch?id=").append(s.id).append("&page=").append(page)
                    .append("\"><img src=\"").append(img(s, b)).append("\"></a><div class=\"caption\">").append(s.title).append("</div></div>");
        }
        return h.append("</div>").toString();
    }

    String search(Map<String, String> q, String b) {
        List<Show> found = matching(q.get("stx"));
        int page = Integer.parseInt(q.get("page"));
        String table = q.get("bo_table");
        String end = b + "/search?sfl=wr_subject&bo_table=" + table + "&stx=" + q.get("stx") + "&page=" + lastPage(found);
        boolean more = lastPage(found) > 1;
        if (table.equals("movie") || table.equals("mid")) {
            return gallery(found, page, b) + (more ? "<ul class=\"pagination\"><li><a class=\"page-link\" href=\"" + end + "\">맨끝</a></li></ul>" : "");
        }
        return board(found, page, b) + (more ? "<div class=\"pg_wrap\"><a class=\"pg_end\" href=\"" + end + "\">맨끝</a></div>" : "");
    }

    String maru(int page, String b) {
        StringBuilder h = new StringBuilder("<div class=\"entry_list\">");
        for (Show s : page(shows, page)) {
            h.append("<div class=\"each-video\"><div class=\"item-thumbnail\"><a title=\"").append(s.title).append("\" href=\"")
                    .append(b).append("/maru/video?id=").append(s.id).append("\"><img src=\"").append(img(s, b))
                    .append("\"></a></div><p>조회 ").append(s.views).append("</p></div>");
        }
        return h.append("</div>").toString();
    }

    /**
     * Board list; its pagination has the list, first, previous, each page, last and next, so the last page is second to
     * last and two pages make seven links.
     */
    String bayBoard(Map<String, String> q, String b) {
        String keyword = q.getOrDefault("stx", "");
        List<Show> found = matching(keyword);
        int page = Integer.parseInt(q.get("page"));
        int last = lastPage(found);
        String url = b + "/bbs/board.php?bo_table=" + q.get("bo_table")
                + (keyword.isEmpty() ? "" : "&sca=&sfl=wr_subject&sop=and&stx=" + keyword) + "&page=";
        StringBuilder h = new StringBuilder("<div class=\"bo_list\">");
        for (Show s : page(found, page)) {
            h.append("<a id=\"link\" href=\"").append(b).append("/bbs/view.php?wr_id=").append(s.id).append("&page=").append(page)
                    .append("\">").append(s.title).append("</a>");
        }
        h.append("</div><ul class=\"pagination\">");
        if (last > 1) {
            h.append("<li><a href=\"").append(url).append(1).append("\">목록</a></li>");
            h.append("<li><a href=\"").append(url).append(1).append("\">처음</a></li>");
            h.append("<li><a href=\"").append(url).append(Math.max(1, page - 1)).append("\">이전</a></li>");
            for (int i = 1; i <= last; i++) h.append("<li><a href=\"").append(url).append(i).append("\">").append(i).append("</a></li>");
            h.append("<li><a href=\"").append(url).append(last).append("\">맨끝</a></li>");
            h.append("<li><a href=\"").append(url).append(Math.min(last, page + 1)).append("\">다음</a></li>");
        }
        return h.append("</ul>").toString();
    }

    static String bayView(Show s) {
        return "<div id=\"bo_v_con\">" + s.title + " 줄거리 열어보기 " + s.story + "</div><div id=\"bo_v_atc\"><a class=\"btn btn-lg\" href=\"/bbs/video.php?wr_id="
                + s.id + "\">영상 보기</a></div>";
    }

    /** Link list by offset: 1 for page 1, then 15, 30, ... ((page - 1) * 15); the last pagination link ends in the last page's offset. */
    static String linkList(List<Show> list, int offset, String rawPath) {
        int page = offset / 15 + 1;
        String prefix = rawPath.substring(0, rawPath.lastIndexOf('/') + 1);
        StringBuilder h = new StringBuilder("<div class=\"list-group\">");
        for (Show s : page(list, page)) {
            h.append("<a class=\"list-group-item\" href=\"/tv/view/").append(s.id).append("\">").append(s.title).append("</a>");
        }
        h.append("</div><ul class=\"pagination\">");
        for (int i = 1; i <= lastPage(list); i++) {
            h.append("<li><a href=\"").append(prefix).append(i == 1 ? 1 : (i - 1) * 15).append("\">").append(i).append("</a></li>");
        }
        return h.append("</ul>").toString();
    }

    static String linkView(Show s, String b) {
        return "<div id=\"page-wrapper\"><div class=\"thumbnail\"><img class=\"pull-left\" src=\"" + img(s, b) + "\"><h2>" + s.title
                + "</h2><p>" + s.story + "</p></div><center>" + links(s, "<a class=\"btn\" href=\"" + b + "/tv/link/%s/%d\">링크 %2$d</a>")
                + "</center></div>";
    }

    /** Link-buttons page: the source that the show's kind names, then each source after it. */
    static String watch(Show s, String b) {
        String[] parts = {
                "<div class=\"bbbt\"><div id=\"movie_bt\">" + String.format("<a href=\"%s/go?id=%s&n=1\">링크 1</a>", b, s.id)
                        + "<a href=\"" + b + "/download?id=" + s.id + "\">다운로드</a>"
                        + String.format("<a href=\"%s/go?id=%s&n=2\">링크 2</a>", b, s.id) + "</div></div>",
                "<div id=\"video_link_panel\">" + links(s, "<input type=\"button\" id=\"링크%2$d\" value=\"" + b + "/player?id=%s&n=%d\">") + "</div>",
                "<script>var player = \"" + b + "/player?id=" + s.id + "&n=1\";</script><div class=\"player\"><iframe src=\"" + b
                        + "/player?id=" + s.id + "&n=1\"></iframe></div>",
                "<div class=\"div-container\"><div class=\"div-center\">" + links(s, "<a href=\"" + b + "/go?id=%s&n=%d\">링크 %2$d</a>") + "</div></div>"};
        StringBuilder h = new StringBuilder("<h1>" + s.title + "</h1>");
        for (int i = SOURCES.indexOf(s.kind); i < parts.length; i++) h.append(parts[i]);
        return h.toString();
    }
}
