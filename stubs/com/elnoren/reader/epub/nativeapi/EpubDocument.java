// Stand-in for the native layout/render engine (a renderer, not rebuilt here): opens epub, txt and
// unpacked pdzx, lays pages out with StaticLayout and draws their text; see README.
package com.elnoren.reader.epub.nativeapi;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.elnoren.reader.epub.DocumentEventListener;
import com.elnoren.reader.epub.ReaderSettings;
import com.elnoren.reader.util.FontUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class EpubDocument {
    private static final EpubDocument INSTANCE = new EpubDocument();
    private static final String DAMAGED = "文件已损坏";
    private static final Pattern ATTR = Pattern.compile("([^\\s=/>]+)(?:\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+)))?");
    private static final Pattern TAG = Pattern.compile("<!--.*?-->|<!\\[CDATA\\[(.*?)]]>|<[!?][^>]*+>"
            + "|<(/?)([A-Za-z][^\\s/>]*+)((?:[^>\"']++|\"[^\"]*+\"|'[^']*+')*+)>", Pattern.DOTALL);
    private static final List<String> BLOCKS = Arrays.asList("p", "div", "h1", "h2", "h3", "h4", "h5", "h6",
            "li", "br", "tr", "blockquote", "section", "article", "ul", "ol", "table", "pre", "hr", "dt", "dd",
            "figure", "figcaption", "body", "header", "footer", "aside");
    private static final List<String> HIDDEN = Arrays.asList("head", "script", "style", "title");
    private static final Pattern SPACE = Pattern.compile("[ \\t\\r\\n\\f]+");
    private static final Pattern ENTITY = Pattern.compile("&(#[xX]?)?(\\w{1,8});");
    private static final Map<String, String> ENTITIES = new HashMap<>();

    static {
        String[] e = "amp & lt < gt > quot \" apos ' nbsp \u00a0".split(" ");
        for (int i = 0; i < e.length; i += 2) {
            ENTITIES.put(e[i], e[i + 1]);
        }
    }

    private volatile DocumentEventListener listener;
    private ReaderSettings settings;
    /** The open document's files in reading order; null while nothing is open. */
    private List<Chapter> files;
    private List<TocEntry> toc;
    private final Map<Integer, Pages> pages = new HashMap<>();
    /** Bumped by every layout change, close and new count: a running count stops when it differs. */
    private int generation;
    /** Whether a count was started for the open document: a layout change starts it again. */
    private boolean countStarted;

    /** A file's text: paragraphs joined with '\n', where each paragraph starts, and element ids. */
    private static class Chapter {
        String path;
        String text;
        int[] starts;
        Map<String, Integer> ids = new HashMap<>();
    }

    private static class TocEntry {
        String title = "";
        String path;
        String fragment;
    }

    /** A laid-out file: firstLines[k] is page k's first line, with the line count at the end. */
    private static class Pages {
        StaticLayout layout;
        int[] firstLines;

        int count() {
            return firstLines.length - 1;
        }

        int start(int page) {
            return page < count() ? layout.getLineStart(firstLines[page]) : layout.getText().length();
        }
    }

    /** An epub's files by path: zip entries or files of an unpacked folder. */
    private interface Source {
        byte[] read(String path) throws IOException;
    }

    /** Gets markup's tags (name lowercase, no prefix) and, with a null name, its text runs. */
    private interface MarkupHandler {
        void on(String name, boolean end, Map<String, String> attrs, String text);
    }

    public static EpubDocument get() {
        return INSTANCE;
    }

    public void setOnEventListener(DocumentEventListener listener) {
        this.listener = listener;
    }

    /**
     * Opens an .epub (zip), a .txt, or a folder holding an unpacked epub (pdzx); closes the open
     * document first. Throws with a readable message when the file is missing, empty or broken.
     */
    public synchronized void openDocument(String path) throws Exception {
        closeDocument();
        File file = new File(path == null ? "" : path);
        if (path == null || !file.exists()) {
            throw new Exception("文件不存在");
        }
        List<Chapter> chapters = new ArrayList<>();
        List<TocEntry> entries = new ArrayList<>();
        if (file.isDirectory()) {
            readEpub(p -> readAll(new FileInputStream(new File(file, p))), chapters, entries);
        } else if (path.toLowerCase().endsWith(".txt")) {
            List<String> lines = new ArrayList<>();
            for (String line : decode(readAll(new FileInputStream(file))).split("\r\n|\r|\n")) {
                if (!line.trim().isEmpty()) {
                    lines.add(line.trim());
                }
            }
            if (lines.isEmpty()) {
                throw new Exception("文件内容为空");
            }
            chapters.add(chapter("", lines, new HashMap<>()));
        } else {
            ZipFile zip;
            try {
                zip = new ZipFile(file);
            } catch (IOException e) {
                throw new Exception(DAMAGED);
            }
            try (ZipFile z = zip) {
                readEpub(p -> {
                    ZipEntry entry = z.getEntry(p);
                    if (entry == null) {
                        throw new IOException("no " + p);
                    }
                    return readAll(z.getInputStream(entry));
                }, chapters, entries);
            }
        }
        files = chapters;
        toc = entries;
    }

    /**
     * Closes the open document (nothing when none is open) and stops the background count.
     */
    public synchronized void closeDocument() throws Exception {
        generation++;
        countStarted = false;
        files = null;
        toc = null;
        pages.clear();
    }

    /**
     * Settings for layout and drawing. When the layout changes (ReaderSettings.isLayoutChanged),
     * the pages laid out are dropped and, with a document open, the background count restarts.
     */
    public synchronized void setSettings(ReaderSettings settings) {
        ReaderSettings old = this.settings;
        this.settings = settings == null ? null : settings.copy();
        if (ReaderSettings.isLayoutChanged(old, this.settings)) {
            generation++;
            pages.clear();
            if (countStarted && files != null) {
                startPageCount();
            }
        }
    }

    public synchronized int getFileCount() {
        return files == null ? 0 : files.size();
    }

    /**
     * The table of contents in reading order: index 0..n-1 and title; bookmark null.
     */
    public synchronized List<Catalog> getCatalogs() {
        List<Catalog> list = new ArrayList<>();
        for (int i = 0; toc != null && i < toc.size(); i++) {
            Catalog c = new Catalog();
            c.index = i;
            c.title = toc.get(i).title;
            list.add(c);
        }
        return list;
    }

    /**
     * Where entry index of the table of contents points (page number 0).
     */
    public synchronized Bookmark getCatalogBookmark(int index) throws Exception {
        if (toc == null || index < 0 || index >= toc.size()) {
            throw new Exception("目录项不存在");
        }
        TocEntry entry = toc.get(index);
        for (int i = 0; i < files.size(); i++) {
            Chapter c = files.get(i);
            if (c.path.equals(entry.path)) {
                Integer paragraph = entry.fragment == null ? null : c.ids.get(entry.fragment);
                return new Bookmark(i, paragraph == null ? 0 : Math.min(paragraph, c.starts.length - 1), 0, 0);
            }
        }
        throw new Exception("目录项无效");
    }

    /**
     * The file's page count under the current settings (at least 1); lays the file out once.
     */
    public synchronized int getPageCount(int fileId) throws Exception {
        return pages(fileId).count();
    }

    /**
     * The 1-based page, within its file, that holds the bookmark's place.
     */
    public synchronized int getPageNumber(Bookmark bookmark) throws Exception {
        if (bookmark == null) {
            throw new Exception("书签无效");
        }
        Pages p = pages(bookmark.fileId);
        Chapter c = files.get(bookmark.fileId);
        int paragraph = Math.max(0, Math.min(bookmark.contentId, c.starts.length - 1));
        int end = paragraph + 1 < c.starts.length ? c.starts[paragraph + 1] - 1 : c.text.length();
        int offset = c.starts[paragraph] + Math.max(0, Math.min(bookmark.offset, end - c.starts[paragraph]));
        int i = Arrays.binarySearch(p.firstLines, 0, p.count(), p.layout.getLineForOffset(offset));
        return (i >= 0 ? i : -i - 2) + 1;
    }

    /**
     * The page's start (bookmark with its page number), text and characters' boxes.
     */
    public synchronized PageInfo getPageInfo(int fileId, int pageNumber) throws Exception {
        Pages p = checkPage(fileId, pageNumber);
        Chapter c = files.get(fileId);
        int start = p.start(pageNumber - 1);
        int paragraph = Arrays.binarySearch(c.starts, start);
        paragraph = paragraph >= 0 ? paragraph : -paragraph - 2;
        PageInfo info = new PageInfo();
        info.bookmark = new Bookmark(fileId, paragraph, start - c.starts[paragraph], pageNumber);
        info.text = c.text.substring(start, p.start(pageNumber));
        info.boxes = new RectF[info.text.length()];
        Rect rect = contentRect(settings);
        float dy = rect.top - p.layout.getLineTop(p.firstLines[pageNumber - 1]);
        for (int i = 0; i < info.boxes.length; i++) {
            int off = start + i;
            int line = p.layout.getLineForOffset(off);
            float left = p.layout.getPrimaryHorizontal(off);
            float right = off + 1 < p.layout.getLineEnd(line) ? p.layout.getPrimaryHorizontal(off + 1)
                    : Math.max(left, p.layout.getLineRight(line));
            info.boxes[i] = new RectF(rect.left + left, p.layout.getLineTop(line) + dy,
                    rect.left + right, p.layout.getLineBottom(line) + dy);
        }
        return info;
    }

    /**
     * The page drawn into a bitmap of the settings' width and height.
     */
    public synchronized Bitmap drawPage(int fileId, int pageNumber) throws Exception {
        Pages p = checkPage(fileId, pageNumber);
        Rect rect = contentRect(settings);
        Bitmap bitmap = Bitmap.createBitmap(settings.getWidth(), settings.getHeight(), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(settings.getBackgroundColor());
        Canvas canvas = new Canvas(bitmap);
        int top = p.layout.getLineTop(p.firstLines[pageNumber - 1]);
        int height = p.layout.getLineBottom(p.firstLines[pageNumber] - 1) - top;
        canvas.clipRect(rect.left, rect.top, rect.right, Math.min(rect.bottom, rect.top + height));
        canvas.translate(rect.left, rect.top - top);
        p.layout.getPaint().setColor(settings.getTextColor());
        p.layout.draw(canvas);
        return bitmap;
    }

    /**
     * Counts every file's pages on a background thread, reporting events 0 (started), 5 (percent
     * as text) and 3 (complete); a new call or a layout change starts it over.
     */
    public synchronized void startPageCount() {
        if (files == null) {
            return;
        }
        int gen = ++generation;
        countStarted = true;
        Thread thread = new Thread(() -> count(gen), "EpubDocument-count");
        thread.setDaemon(true);
        thread.start();
    }

    /** The count thread: lays the files out one by one outside the lock, stops once cancelled. */
    private void count(int gen) {
        report(gen, 0, null);
        for (int i = 0; ; i++) {
            Chapter c;
            ReaderSettings s;
            synchronized (this) {
                if (gen != generation || i == files.size()) {
                    report(gen, 3, null);
                    return;
                }
                c = pages.containsKey(i) ? null : files.get(i);
                s = settings;
            }
            try {
                Pages p = c == null ? null : layout(c, s);
                synchronized (this) {
                    if (gen != generation) {
                        return;
                    }
                    if (p != null) {
                        pages.put(i, p);
                    }
                    report(gen, 5, String.valueOf(Math.round((i + 1) * 1000f / files.size()) / 10f));
                }
            } catch (Exception e) {
                return; // no usable settings yet: setSettings starts the count again
            }
        }
    }

    /** Sends an event unless count gen has been cancelled. */
    private synchronized void report(int gen, int what, String obj) {
        DocumentEventListener l = listener;
        if (gen == generation && l != null) {
            l.onEvent(what, obj);
        }
    }

    private Pages checkPage(int fileId, int pageNumber) throws Exception {
        Pages p = pages(fileId);
        if (pageNumber < 1 || pageNumber > p.count()) {
            throw new Exception("页码超出范围: " + pageNumber);
        }
        return p;
    }

    /** The file's pages, laid out now when not cached; called holding the lock. */
    private Pages pages(int fileId) throws Exception {
        if (files == null) {
            throw new Exception("文档未打开");
        }
        if (fileId < 0 || fileId >= files.size()) {
            throw new Exception("文件编号无效: " + fileId);
        }
        Pages p = pages.get(fileId);
        if (p == null) {
            p = layout(files.get(fileId), settings);
            pages.put(fileId, p);
        }
        return p;
    }

    private static Rect contentRect(ReaderSettings s) throws Exception {
        if (s == null) {
            throw new Exception("未设置阅读参数");
        }
        Rect rect = s.getContentRect() != null ? s.getContentRect() : new Rect(0, 0, s.getWidth(), s.getHeight());
        if (rect.width() <= 0 || rect.height() <= 0 || s.getWidth() <= 0 || s.getHeight() <= 0) {
            throw new Exception("阅读参数无效");
        }
        return rect;
    }

    /** Lays a file's text out at the content width and cuts its lines into pages. */
    private static Pages layout(Chapter c, ReaderSettings s) throws Exception {
        Rect rect = contentRect(s);
        TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        paint.setTextSize(FontUtil.getTextSize(s.getTextLevel(), s.getDensity()));
        String font = s.getFontIdZh() != null ? s.getFontIdZh() : s.getFontIdEn();
        paint.setTypeface(font == null ? Typeface.DEFAULT : Typeface.create(font, Typeface.NORMAL));
        paint.setColor(s.getTextColor());
        Pages p = new Pages();
        p.layout = StaticLayout.Builder.obtain(c.text, 0, c.text.length(), paint, rect.width())
                .setAlignment(Layout.Alignment.ALIGN_NORMAL).setLineSpacing(0, 1.3f).setIncludePad(false).build();
        int lines = p.layout.getLineCount();
        int[] first = new int[lines + 1];
        int n = 0;
        for (int line = 0; line < lines; ) {
            first[n++] = line;
            int top = p.layout.getLineTop(line++);
            while (line < lines && p.layout.getLineBottom(line) - top <= rect.height()) {
                line++;
            }
        }
        first[n++] = lines;
        p.firstLines = Arrays.copyOf(first, n);
        return p;
    }

    /**
     * Reads container.xml, the OPF's manifest and spine, and the NCX table of contents. A file
     * that can't be read makes the book fail as damaged.
     */
    private static void readEpub(Source src, List<Chapter> chapters, List<TocEntry> toc) throws Exception {
        String[] opf = new String[1];
        Map<String, String[]> manifest = new HashMap<>();
        List<String> spine = new ArrayList<>();
        String[] tocFiles = new String[2]; // ncx, the spine's toc id
        try {
            scan(decode(src.read("META-INF/container.xml")), (name, end, a, text) -> {
                if ("rootfile".equals(name) && opf[0] == null && a.get("full-path") != null) {
                    opf[0] = resolve("", a.get("full-path"));
                }
            });
            scan(decode(src.read(opf[0] == null ? "" : opf[0])), (name, end, a, text) -> {
                if (name == null || end) {
                    return;
                }
                if (name.equals("item") && a.get("id") != null && a.get("href") != null) {
                    String type = a.containsKey("media-type") ? a.get("media-type") : "";
                    String[] item = {resolve(opf[0], a.get("href")), type};
                    manifest.put(a.get("id"), item);
                    tocFiles[0] = type.equals("application/x-dtbncx+xml") ? item[0] : tocFiles[0];
                } else if (name.equals("spine")) {
                    tocFiles[1] = a.get("toc");
                } else if (name.equals("itemref") && a.get("idref") != null) {
                    spine.add(a.get("idref"));
                }
            });
            for (String idref : spine) {
                String[] item = manifest.get(idref);
                if (item == null) {
                    continue;
                }
                List<String> paragraphs = new ArrayList<>();
                Map<String, Integer> ids = new HashMap<>();
                if (!item[1].startsWith("image/")) {
                    paragraphs = htmlParagraphs(decode(src.read(item[0])), ids);
                }
                chapters.add(chapter(item[0], paragraphs, ids));
            }
            if (chapters.isEmpty()) {
                throw new Exception(DAMAGED);
            }
            if (tocFiles[0] == null && manifest.get(tocFiles[1]) != null) {
                tocFiles[0] = manifest.get(tocFiles[1])[0];
            }
            if (tocFiles[0] != null) {
                readNcx(tocFiles[0], decode(src.read(tocFiles[0])), toc);
            }
        } catch (IOException e) {
            throw new Exception(DAMAGED);
        }
    }

    /** NCX navPoints with a target, in document order (nested ones after their parent). */
    private static void readNcx(String path, String xml, List<TocEntry> toc) {
        List<TocEntry> open = new ArrayList<>();
        boolean[] inText = new boolean[1];
        scan(xml, (name, end, a, text) -> {
            TocEntry e = open.isEmpty() ? null : open.get(open.size() - 1);
            if (name == null) {
                if (inText[0] && e != null && e.title.isEmpty()) {
                    e.title = SPACE.matcher(text).replaceAll(" ").trim();
                }
            } else if (name.equals("navpoint")) {
                if (!end) {
                    open.add(new TocEntry());
                    toc.add(open.get(open.size() - 1));
                } else if (e != null) {
                    open.remove(open.size() - 1);
                }
            } else if (name.equals("text")) {
                inText[0] = !end;
            } else if (name.equals("content") && !end && e != null && a.get("src") != null) {
                target(e, path, a.get("src"));
            }
        });
        toc.removeIf(e -> e.path == null);
    }

    private static void target(TocEntry e, String base, String href) {
        int hash = href.indexOf('#');
        e.path = hash == 0 ? base : resolve(base, hash > 0 ? href.substring(0, hash) : href);
        e.fragment = hash >= 0 ? href.substring(hash + 1) : null;
    }

    /** The body text of XHTML as paragraphs; records the paragraph index of each element id. */
    private static List<String> htmlParagraphs(String html, Map<String, Integer> ids) {
        List<String> paragraphs = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        int[] skip = new int[1];
        scan(html, (name, end, a, text) -> {
            if (name == null) {
                if (skip[0] == 0) {
                    current.append(text);
                }
            } else if (HIDDEN.contains(name)) {
                skip[0] = Math.max(0, skip[0] + (end ? -1 : 1));
            } else {
                skip[0] = name.equals("body") ? 0 : skip[0];
                if (BLOCKS.contains(name)) {
                    flush(paragraphs, current);
                }
                String id = a.get("id") != null ? a.get("id") : name.equals("a") ? a.get("name") : null;
                if (!end && id != null && !ids.containsKey(id)) {
                    ids.put(id, paragraphs.size());
                }
            }
        });
        flush(paragraphs, current);
        return paragraphs;
    }

    private static void flush(List<String> paragraphs, StringBuilder current) {
        String p = SPACE.matcher(current).replaceAll(" ").trim();
        if (!p.isEmpty()) {
            paragraphs.add(p);
        }
        current.setLength(0);
    }

    /** A file of the document; with no paragraphs it gets one empty one (and so one page). */
    private static Chapter chapter(String path, List<String> paragraphs, Map<String, Integer> ids) {
        if (paragraphs.isEmpty()) {
            paragraphs = Arrays.asList("");
        }
        Chapter c = new Chapter();
        c.path = path;
        c.ids = ids;
        c.text = String.join("\n", paragraphs);
        c.starts = new int[paragraphs.size()];
        for (int i = 1; i < c.starts.length; i++) {
            c.starts[i] = c.starts[i - 1] + paragraphs.get(i - 1).length() + 1;
        }
        return c;
    }

    /**
     * Walks markup tolerantly (HTML that is not well-formed XML is fine): comments, doctype and
     * processing instructions are skipped, CDATA is text, entities in text and attributes decoded.
     */
    private static void scan(String s, MarkupHandler h) {
        Matcher m = TAG.matcher(s);
        int i = 0;
        while (m.find()) {
            if (m.start() > i) {
                h.on(null, false, null, unescape(s.substring(i, m.start())));
            }
            i = m.end();
            if (m.group(1) != null) {
                h.on(null, false, null, m.group(1));
            } else if (m.group(3) != null) {
                String name = m.group(3).toLowerCase();
                name = name.substring(name.indexOf(':') + 1);
                boolean end = !m.group(2).isEmpty();
                Map<String, String> attrs = new HashMap<>();
                Matcher a = ATTR.matcher(m.group(4));
                while (a.find()) {
                    String v = a.group(2) != null ? a.group(2) : a.group(3) != null ? a.group(3) : a.group(4);
                    attrs.put(a.group(1).toLowerCase(), v == null ? "" : unescape(v));
                }
                h.on(name, end, attrs, null);
                if (!end && m.group(4).endsWith("/")) {
                    h.on(name, true, attrs, null);
                }
            }
        }
        if (i < s.length()) {
            h.on(null, false, null, unescape(s.substring(i)));
        }
    }

    /** Decodes character references and XML's named entities (and nbsp); unknown ones stay as written. */
    private static String unescape(String s) {
        if (s.indexOf('&') < 0) {
            return s;
        }
        Matcher m = ENTITY.matcher(s);
        StringBuffer out = new StringBuffer(s.length());
        while (m.find()) {
            String v = m.group(1) == null ? ENTITIES.get(m.group(2)) : null;
            try {
                v = m.group(1) == null ? v : new String(Character.toChars(
                        Integer.parseInt(m.group(2), m.group(1).length() == 2 ? 16 : 10)));
            } catch (IllegalArgumentException e) {
                // not a character: kept as written
            }
            m.appendReplacement(out, Matcher.quoteReplacement(v != null ? v : m.group()));
        }
        return m.appendTail(out).toString();
    }

    /** A path inside the book: href (relative to base's folder) made absolute. */
    private static String resolve(String base, String href) {
        List<String> parts = new ArrayList<>();
        String dir = href.startsWith("/") ? "" : base.substring(0, base.lastIndexOf('/') + 1);
        for (String part : (dir + href).split("/")) {
            if (part.equals("..")) {
                if (!parts.isEmpty()) {
                    parts.remove(parts.size() - 1);
                }
            } else if (!part.isEmpty() && !part.equals(".")) {
                parts.add(part);
            }
        }
        return String.join("/", parts);
    }

    /** Text of UTF-8 bytes, a BOM dropped. */
    private static String decode(byte[] bytes) {
        String s = new String(bytes, StandardCharsets.UTF_8);
        return s.startsWith("\ufeff") ? s.substring(1) : s;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream is = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int r; (r = is.read(buf)) > 0; ) {
                out.write(buf, 0, r);
            }
            return out.toByteArray();
        }
    }
}
