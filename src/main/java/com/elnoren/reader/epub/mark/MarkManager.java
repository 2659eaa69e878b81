/*
 * Turns touches on a PageView into a selection over the page's text, finding characters by
 * hit-testing PageInfo.boxes, where box i is character i. A long press anchors a word and sets
 * pageView and info. Moves extend the selection, and touch up places floatView and shows a menu. A
 * menu item stores and maybe uploads a page mark, starts a note or shares the text. Dismissing the
 * popup ends the mark and clears the state. index and place convert between places (file, content
 * id, offset) and text indices, reading each '\n' as the start of the next content id.
 */
package com.elnoren.reader.epub.mark;

import android.app.Activity;
import android.content.Context;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.elnoren.reader.CBook;
import com.elnoren.reader.CReader;
import com.elnoren.reader.NoteSyncManager;
import com.elnoren.reader.R;
import com.elnoren.reader.epub.EpubPage;
import com.elnoren.reader.epub.EpubViewModel;
import com.elnoren.reader.epub.MarkData;
import com.elnoren.reader.epub.Result;
import com.elnoren.reader.epub.db.MarkDao;
import com.elnoren.reader.epub.nativeapi.PageInfo;
import com.elnoren.reader.epub.widget.PageView;
import com.elnoren.reader.util.SyncUtil;
import com.elnoren.reader.util.UuidUtil;

import java.util.List;

/**
 * Text selection on a page, and from it page marks, notes and shares. The booleans tell whether
 * the touch was used.
 */
public class MarkManager {

    private final EpubViewModel viewModel;
    private ImageView floatView;
    private MarkCallback callback;
    /** The page view being marked, null when nothing is selected. */
    private PageView pageView;
    private PageInfo info;
    /**
     * anchorStart and anchorEnd are the long-pressed word, which dragging never shrinks. start and
     * end are the current selection [start, end) as indices into info.text.
     */
    private int anchorStart, anchorEnd, start, end;
    /**
     * True only from the long press to the touch up; pageView stays set after that until the popup
     * is dismissed.
     */
    private boolean selecting;

    public MarkManager(EpubViewModel viewModel) {
        this.viewModel = viewModel;
    }

    public void setFloatView(ImageView floatView) {
        this.floatView = floatView;
    }

    public void setCallback(MarkCallback callback) {
        this.callback = callback;
    }

    /**
     * The index in the page's text of a place, kept to the page: 0 before it, the text's length
     * after it.
     */
    public static int index(PageInfo info, int fileId, int contentId, int offset) {
        // A place in a later file falls after the page and one in an earlier file falls before it.
        // In the page's file, a content id before the page's first content falls before it.
        if (fileId != info.bookmark.fileId || contentId < info.bookmark.contentId) {
            return fileId > info.bookmark.fileId ? info.text.length() : 0;
        }
        int i = 0;
        // Skips one newline per content id. If the newlines run out, the place lies past this
        // page's text.
        for (int c = info.bookmark.contentId; c < contentId; c++) {
            i = info.text.indexOf('\n', i) + 1;
            if (i == 0) {
                return info.text.length();
            }
        }
        // The page may begin in the middle of its first content, so offsets there count from
        // bookmark.offset. With page (3, 5, 40) and text "abc\ndef", (3, 5, 42) gives 2 and (3, 6,
        // 1) gives 4 + 1 = 5.
        int at = i + offset - (contentId == info.bookmark.contentId ? info.bookmark.offset : 0);
        return Math.max(0, Math.min(info.text.length(), at));
    }

    /**
     * The index of the character at x, y of the page, or -1.
     */
    private static int hit(PageInfo info, float x, float y) {
        // The loop condition also covers a missing page or missing boxes; the first box that holds
        // the point wins.
        for (int i = 0; info != null && info.boxes != null && i < info.boxes.length; i++) {
            if (info.boxes[i].contains(x, y)) {
                return i;
            }
        }
        return -1;
    }

    public void onTouchDown(PageView pageView, MotionEvent e) {
    }

    public boolean onSingleTap(PageView pageView, MotionEvent e) {
        return openNote(pageView, e);
    }

    public boolean onDoubleTap(PageView pageView, MotionEvent e) {
        return openNote(pageView, e);
    }

    /**
     * Opens the note of the mark under the touch, if it has one.
     */
    private boolean openNote(PageView view, MotionEvent e) {
        EpubPage page = view.getPage();
        PageInfo pageInfo = page == null ? null : page.getPageInfo();
        int i = hit(pageInfo, e.getX(), e.getY());
        // The marks come from the view model's current Result; if it is null or empty, the touch
        // is left to the caller.
        Result<MarkData> result = viewModel.getPageMarksData().getValue();
        List<PageMark> marks = result == null || result.getData() == null ? null : result.getData().getPageMarks();
        if (i < 0 || marks == null) {
            return false;
        }
        for (PageMark m : marks) {
            // Only marks with a note count. A mark covers the index range [start, end), and places
            // outside the page are clamped by index, so a mark that runs onto this page from an
            // earlier one still matches.
            if (!TextUtils.isEmpty(m.getNoteId())
                    && index(pageInfo, m.getStartFileId(), m.getStartContentId(), m.getStartOffset()) <= i
                    && i < index(pageInfo, m.getEndFileId(), m.getEndContentId(), m.getEndOffset())) {
                CReader.get().openNote((Activity) view.getContext(), book(), m, CReader.OPEN_NOTE_CODE);
                return true;
            }
        }
        return false;
    }

    public boolean onTouchMove(PageView pageView, MotionEvent e) {
        // Consumes moves while this page is selecting; any other page's moves are passed on.
        if (!selecting || pageView != this.pageView) {
            return false;
        }
        int i = hit(info, e.getX(), e.getY());
        if (i >= 0) {
            // The selection always keeps the anchor word. With anchor [5, 9), a drag to 2 gives
            // [2, 9) and a drag to 12 gives [5, 13).
            select(Math.min(anchorStart, i), Math.max(anchorEnd, i + 1));
        }
        return true;
    }

    /**
     * Starts a selection at the word under the touch: a run of letters and digits, or one
     * character of any other kind (a Chinese character, a mark).
     */
    public boolean onLongPress(PageView pageView, MotionEvent e) {
        EpubPage page = pageView.getPage();
        PageInfo pageInfo = page == null ? null : page.getPageInfo();
        int i = hit(pageInfo, e.getX(), e.getY());
        // Refuses while a selection is open, since pageView stays set until endMark.
        if (i < 0 || this.pageView != null) {
            return false;
        }
        this.pageView = pageView;
        info = pageInfo;
        anchorStart = i;
        anchorEnd = i + 1;
        // For "hello, world", a press on index 2 grows to [0, 5); a press on the comma stays [6,
        // 7).
        boolean word = isWord(info.text.charAt(i));
        while (word && anchorStart > 0 && isWord(info.text.charAt(anchorStart - 1))) {
            anchorStart--;
        }
        while (word && anchorEnd < info.text.length() && isWord(info.text.charAt(anchorEnd))) {
            anchorEnd++;
        }
        selecting = true;
        select(anchorStart, anchorEnd);
        if (callback != null) {
            callback.onMarkStart();
        }
        return true;
    }

    private static boolean isWord(char c) {
        // CJK ideographs count as letters, so they are left out here to let each stand alone.
        return Character.isLetterOrDigit(c) && !Character.isIdeographic(c);
    }

    private void select(int start, int end) {
        this.start = start;
        this.end = end;
        // The view is updated on every change to the range.
        pageView.setSelection(start, end);
    }

    /**
     * Ends the dragging of a selection and shows its menu below its last character.
     */
    public void onTouchUp(PageView pageView, MotionEvent e) {
        if (!selecting || pageView != this.pageView) {
            return;
        }
        selecting = false;
        // The selection is never empty, so end - 1 is its last character.
        RectF box = info.boxes[end - 1];
        int[] page = new int[2], parent = new int[2];
        pageView.getLocationInWindow(page);
        ((View) floatView.getParent()).getLocationInWindow(parent);
        // Page-local box coordinates are moved into floatView's parent by the difference of the
        // two window positions. A page at x 100 in a parent at x 20, with box.left 50, gives 130.
        floatView.setX(page[0] - parent[0] + box.left);
        floatView.setY(page[1] - parent[1] + box.bottom);
        floatView.setVisibility(View.VISIBLE);

        View menu = LayoutInflater.from(pageView.getContext()).inflate(R.layout.lib_reader_popup_mark, null);
        final PopupWindow popup = new PopupWindow(menu, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // A transparent background, so only the inflated menu shows.
        popup.setBackgroundDrawable(new ColorDrawable(0));
        popup.setOutsideTouchable(true);
        // Both a menu click and an outside touch dismiss the popup, so both paths run endMark.
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                endMark();
            }
        });
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs before dismiss, because endMark clears pageView and info, which onMenuClick
                // reads.
                onMenuClick(v.getId());
                popup.dismiss();
            }
        };
        menu.findViewById(R.id.tv_underline).setOnClickListener(listener);
        menu.findViewById(R.id.tv_note).setOnClickListener(listener);
        menu.findViewById(R.id.tv_share).setOnClickListener(listener);
        popup.showAsDropDown(floatView);
    }

    private void onMenuClick(int id) {
        Activity activity = (Activity) pageView.getContext();
        if (id == R.id.tv_underline) {
            final PageMark mark = newMark();
            // Stored with operation DEFAULT; the reload that follows lets the new mark show.
            MarkDao.getInstance(activity).insertPageMark(mark);
            viewModel.loadPageMarks();
            if (SyncUtil.canSync(viewModel)) {
                // The DAO call in the handler may run after the activity is gone, so it uses the
                // application context.
                final Context context = activity.getApplicationContext();
                NoteSyncManager.getInstance(activity).uploadNote(mark, new Handler(Looper.getMainLooper()) {
                    // Runs on the main looper. It does not read msg, so any message it gets marks
                    // the upload as done.
                    @Override
                    public void handleMessage(Message msg) {
                        // The mark is uploaded, so it is in step with the server.
                        mark.setOperation(PageMark.OPERATION.MODIFY.ordinal());
                        MarkDao.getInstance(context).updatePageMark(mark);
                    }
                });
            }
        } else if (id == R.id.tv_note) {
            // The mark is not stored here; it is handed to takeNotes.
            CReader.get().takeNotes(activity, book(), newMark(), CReader.TAKE_NOTE_REQUEST_CODE);
        } else {
            CReader.get().share(activity, book(), info.text.substring(start, end), CReader.SHARE_REQUEST_CODE);
        }
    }

    private void endMark() {
        // start and end are left as they are; only pageView, which onLongPress checks, must be
        // cleared for the next selection.
        pageView.setSelection(0, 0);
        pageView = null;
        info = null;
        floatView.setVisibility(View.GONE);
        if (callback != null) {
            callback.onMarkEnd();
        }
    }

    private CBook book() {
        return viewModel.getState().getBook();
    }

    /**
     * A page mark of the selection, not stored yet.
     */
    private PageMark newMark() {
        PageMark m = new PageMark();
        // A fresh uuid, so a later save inserts a new row.
        m.setUuid(UuidUtil.randomUuid());
        m.setUserId(CReader.get().getUserPuid());
        m.setBookId(book().getId());
        // Both ends take the page's file, since a selection never leaves its page.
        int[] place = place(start);
        m.setStartFileId(info.bookmark.fileId);
        m.setStartContentId(place[0]);
        m.setStartOffset(place[1]);
        // end is exclusive, so the end place is just after the last selected character.
        place = place(end);
        m.setEndFileId(info.bookmark.fileId);
        m.setEndContentId(place[0]);
        m.setEndOffset(place[1]);
        m.setText(info.text.substring(start, end));
        m.setCreateTime(System.currentTimeMillis());
        m.setModifyTime(m.getCreateTime());
        m.setOperation(PageMark.OPERATION.DEFAULT.ordinal());
        return m;
    }

    /**
     * The content id and offset of an index in the page's text.
     */
    private int[] place(int index) {
        int content = info.bookmark.contentId;
        int line = -1;
        // Counts each newline before the index as one more content id, the reverse of index. With
        // page (3, 5, 40) and text "abc\ndef", index 2 gives {5, 42} and index 5 gives {6, 1}.
        for (int i = info.text.indexOf('\n'); i >= 0 && i < index; i = info.text.indexOf('\n', i + 1)) {
            content++;
            line = i;
        }
        return new int[]{content, line < 0 ? info.bookmark.offset + index : index - line - 1};
    }
}
