package com.elnoren.reader.epub;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.ViewGroup;

import com.elnoren.reader.epub.mark.BookMarks;
import com.elnoren.reader.epub.mark.PageMark;
import com.elnoren.reader.epub.util.BookmarkMatcher;
import com.elnoren.reader.epub.widget.PageView;

import java.util.ArrayList;
import java.util.List;

/**
 * The pager's pages: one PageView per page result. It also keeps the marks and bookmark flags the
 * pages show.
 */
public class PageAdapter extends RecyclerView.Adapter<PageAdapter.PageHolder> {

    public static class PageHolder extends RecyclerView.ViewHolder {
        public final PageView pageView;

        PageHolder(PageView pageView) {
            super(pageView);
            this.pageView = pageView;
        }
    }

    private final Context context;
    private ReaderState state;
    private PageViewCallback callback;
    /**
     * Never null: setPages swaps null for an empty list.
     */
    private List<Result<EpubPage>> pages = new ArrayList<>();
    private List<BookMarks> bookMarks;
    private List<PageMark> pageMarks;
    private boolean bookmarkState = true;
    /**
     * Keyed by adapter position; positions never set read as false.
     */
    private final SparseBooleanArray bookmarked = new SparseBooleanArray();

    public PageAdapter(Context context) {
        this.context = context;
    }

    public void setState(ReaderState state) {
        this.state = state;
    }

    public void setCallback(PageViewCallback callback) {
        this.callback = callback;
    }

    public void setPages(List<Result<EpubPage>> pages) {
        // A null list becomes empty; any other list is held as given, so setItem writes into the
        // caller's list.
        this.pages = pages == null ? new ArrayList<Result<EpubPage>>() : pages;
    }

    public Result<EpubPage> getItem(int position) {
        return pages.get(position);
    }

    public void setItem(int position, Result<EpubPage> item) {
        // Nothing is notified here; the new item shows only once its position is bound again.
        pages.set(position, item);
    }

    @Override
    public int getItemCount() {
        return pages.size();
    }

    public void setBookMarks(List<BookMarks> bookMarks) {
        this.bookMarks = bookMarks;
    }

    public void setPageMarks(List<PageMark> pageMarks) {
        this.pageMarks = pageMarks;
    }

    /**
     * True (at first, and after the pager moves): every page with a bookmark shows its flag. False
     * (after a pull-down, while its header shows the bookmark icon): the pages set bookmarked leave
     * their flag to the header.
     */
    public void setBookmarkState(boolean bookmarkState) {
        this.bookmarkState = bookmarkState;
    }

    /**
     * Whether the page at position, the shown one, has its bookmark in the header.
     */
    public void setPageBookmarked(int position, boolean bookmarked) {
        this.bookmarked.put(position, bookmarked);
    }

    @Override
    public PageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        PageView pageView = new PageView(context);
        // Each page fills the pager in both directions.
        pageView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return new PageHolder(pageView);
    }

    @Override
    public void onBindViewHolder(PageHolder holder, int position) {
        holder.pageView.setPageMarks(pageMarks);
        holder.pageView.bind(state, callback, pages.get(position), position, getItemCount());
        holder.pageView.setBookmarked(isFlagShown(position));
    }

    /**
     * The page shows the flag when one of the bookmarks lies on it, unless the header has it.
     */
    private boolean isFlagShown(int position) {
        // With bookmarkState true the bookmarked entries are ignored; with it false, only
        // positions set true lose their flag. Entries stay until overwritten.
        return (bookmarkState || !bookmarked.get(position))
                && BookmarkMatcher.getInstance().findBookMarks(pages.get(position).getData(), bookMarks) != null;
    }

    @Override
    public void onViewRecycled(PageHolder holder) {
        super.onViewRecycled(holder);
        // The callback runs only when a callback is set and the view holds a page.
        EpubPage page = holder.pageView.getPage();
        if (page != null && callback != null) {
            callback.onRecyclePages(page);
        }
    }
}
