/*
 * A vertical bar of reading controls that turns clicks and seek-bar drags into Callback calls and
 * reads everything it displays back through the same Callback. The page seek and its label are
 * drawn by showPosition from the position and count fields, and it runs whenever either changes.
 * While the ReaderState reports the page count as not loaded, the seek is disabled and the label
 * shows the callback's counting progress instead. Style buttons, text level and brightness are
 * drawn by showSettings from the pending settings when they exist, else the saved ones. Until a
 * callback is set, every lookup yields null, so the bar shows defaults and clicks do nothing.
 */
package com.elnoren.reader.epub;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elnoren.reader.R;
import com.elnoren.reader.epub.nativeapi.Catalog;
import com.elnoren.reader.util.FontUtil;

/**
 * The reading menu at the bottom: pages, brightness, page style, text size and font.
 */
public class BottomBar extends LinearLayout {

    /**
     * Everything the bar needs from its owner: the ReaderState it reads, the page behind a seek
     * position, the counting progress, and a handler for each control.
     */
    public interface Callback {
        ReaderState getState();

        void onNavigationClick();

        void onPageSelected(int position);

        void onPreviousPage();

        void onNextPage();

        float getProgress();

        void onBrightnessChanged(int level);

        void onSaveSettings();

        void onStyleChanged(int style);

        void onTextLevelChanged(int level);

        EpubPage getPage(int position);

        void onFontSetting(String objectId);
    }

    /**
     * The four page-style buttons. A button's index in this array is the style number sent to
     * onStyleChanged and compared with the settings' style in showSettings, so the order must
     * match the style numbering.
     */
    private static final int[] STYLE_IDS = {R.id.btn_style_0, R.id.btn_style_1, R.id.btn_style_2, R.id.btn_style_3};

    private Callback callback;
    private final SeekBar pageSeek;
    private final SeekBar brightnessSeek;
    private final TextView pageView;
    private final TextView textLevelView;
    private final View spaceView;
    /**
     * Zero-based page shown by the bar. It is stored as given and may lie outside 0..count-1,
     * because only the seek progress is clamped.
     */
    private int position;
    /**
     * Total pages, never negative; 0 empties the label and disables the seek.
     */
    private int count;

    /**
     * On new settings, style 3 switches the bar and all its texts to the night colours, except the
     * style buttons, which showSettings paints in their own style's colours. The displayed values
     * then come from the state's pending or saved settings, falling back to the passed settings
     * when no state is reachable.
     */
    private final SettingsListener settingsListener = new SettingsListener() {
        @Override
        public void onSettingsChanged(ReaderSettings settings) {
            boolean night = settings.getStyle() == 3;
            setBackgroundColor(color(night ? R.color.lib_reader_bar_background_night : R.color.lib_reader_bar_background));
            setTextColors(BottomBar.this, color(night ? R.color.lib_reader_toolbar_text_night : R.color.lib_reader_toolbar_text));
            ReaderSettings current = getCurrentSettings();
            showSettings(current != null ? current : settings);
        }
    };

    public BottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setClickable(true);
        setBackgroundColor(color(R.color.lib_reader_bar_background));
        // Inflated with attachToRoot true, so the layout's children become children of this bar,
        // which the findViewById calls below depend on.
        LayoutInflater.from(context).inflate(R.layout.lib_reader_bottom_bar, this, true);
        pageSeek = findViewById(R.id.sb_page);
        brightnessSeek = findViewById(R.id.sb_brightness);
        pageView = findViewById(R.id.tv_page);
        textLevelView = findViewById(R.id.tv_text_level);
        spaceView = findViewById(R.id.v_bottom_space);

        // One listener serves every button and dispatches by view id in onButtonClick.
        OnClickListener clickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                onButtonClick(v.getId());
            }
        };
        int[] ids = {R.id.btn_navigation, R.id.btn_previous, R.id.btn_next, R.id.btn_text_smaller,
                R.id.btn_text_larger, R.id.btn_font};
        for (int id : ids) {
            findViewById(id).setOnClickListener(clickListener);
        }
        for (int id : STYLE_IDS) {
            findViewById(id).setOnClickListener(clickListener);
        }

        pageSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags update the label, and they add the catalog title; the
                // setProgress calls in showPosition leave the label that showPosition itself sets.
                if (fromUser) {
                    pageView.setText(getPageLabel(progress, true));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The page is committed only when the drag ends, so the owner navigates once
                // rather than for every intermediate value.
                position = seekBar.getProgress();
                showPosition();
                if (callback != null) {
                    callback.onPageSelected(position);
                }
            }
        });
        brightnessSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Brightness is reported on every change, including programmatic ones from
                // showSettings, but saved only when the user releases the thumb.
                if (callback != null) {
                    callback.onBrightnessChanged(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (callback != null) {
                    callback.onSaveSettings();
                }
            }
        });
        // Before any callback exists this draws style 0 selected, the default text level, and
        // position 0 of 0 pages.
        showSettings(null);
        reset();
    }

    public void setBottomBarCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Recolours the bar: dark with light text at night, light with dark text otherwise.
     */
    public SettingsListener getOnSettingsChangedListener() {
        return settingsListener;
    }

    /**
     * The height of the spacer below the controls, kept free for the navigation bar.
     */
    public void setPlaceHolderViewHeight(int px) {
        // The same params object is changed and set back, which makes the spacer lay out again at
        // the new height.
        ViewGroup.LayoutParams lp = spaceView.getLayoutParams();
        lp.height = px;
        spaceView.setLayoutParams(lp);
    }

    public void setPosition(int position, int count) {
        // A negative count becomes 0; the position is kept as given for the label.
        this.count = Math.max(count, 0);
        this.position = position;
        showPosition();
    }

    /**
     * Keeps the current count, for moves within an already counted book.
     */
    public void setPagePosition(int position) {
        this.position = position;
        showPosition();
    }

    /**
     * Shows the pending settings if any, else the current ones.
     */
    public void refreshSettings() {
        showSettings(getCurrentSettings());
    }

    public void reset() {
        setPosition(0, 0);
    }

    /**
     * While the pages are counted the label shows the progress and the page seek is disabled.
     */
    public void updateProgress() {
        showPosition();
    }

    public void onDrawerOpened() {
        // onDrawerClosed leaves the visibility unchanged.
        setVisibility(GONE);
    }

    public void onDrawerClosed() {
    }

    /**
     * Ignores clicks until a callback is set. The text level comes from the pending or saved
     * settings, else FontUtil's default, and each size button sends the neighbouring level only
     * inside 0..MAX_TEXT_LEVEL: from level 3 the smaller button sends 2, at level 0 it sends
     * nothing, and at MAX_TEXT_LEVEL the larger button sends nothing.
     */
    private void onButtonClick(int id) {
        if (callback == null) {
            return;
        }
        ReaderSettings settings = getCurrentSettings();
        int level = settings == null ? FontUtil.getDefaultTextLevel() : settings.getTextLevel();
        if (id == R.id.btn_navigation) {
            callback.onNavigationClick();
        } else if (id == R.id.btn_previous) {
            callback.onPreviousPage();
        } else if (id == R.id.btn_next) {
            callback.onNextPage();
        } else if (id == R.id.btn_text_smaller) {
            if (level > 0) {
                callback.onTextLevelChanged(Math.min(level - 1, FontUtil.MAX_TEXT_LEVEL));
            }
        } else if (id == R.id.btn_text_larger) {
            if (level < FontUtil.MAX_TEXT_LEVEL) {
                callback.onTextLevelChanged(Math.max(level + 1, 0));
            }
        } else if (id == R.id.btn_font) {
            // Passes the settings' getFontIdZh value, or null when no settings are available.
            callback.onFontSetting(settings == null ? null : settings.getFontIdZh());
        } else {
            // Any other id is a style button, and its array index is the style sent.
            for (int i = 0; i < STYLE_IDS.length; i++) {
                if (id == STYLE_IDS[i]) {
                    callback.onStyleChanged(i);
                }
            }
        }
    }

    private ReaderState getState() {
        return callback == null ? null : callback.getState();
    }

    /**
     * Pending settings win over the saved ones, so the bar shows pending values while they exist;
     * with no state the result is null.
     */
    private ReaderSettings getCurrentSettings() {
        ReaderState state = getState();
        if (state == null) {
            return null;
        }
        return state.getPendingSettings() != null ? state.getPendingSettings() : state.getSettings();
    }

    private void showPosition() {
        ReaderState state = getState();
        // Counting needs a state whose page count is not loaded, so without a callback the bar
        // never shows counting.
        boolean counting = state != null && !state.isPageCountLoaded();
        // With count 0 the max and progress are both 0. With count 10 and position 12 the max is 9
        // and the progress 9, while the label still uses 12.
        pageSeek.setMax(Math.max(count - 1, 0));
        pageSeek.setProgress(Math.max(0, Math.min(position, count - 1)));
        pageSeek.setEnabled(!counting && count > 0);
        if (counting) {
            // The callback is non-null here, since counting needs a state from it. The float
            // progress is truncated, so 42.7 shows as 42.
            int progress = (int) callback.getProgress();
            pageView.setText(getResources().getString(R.string.lib_reader_page_counting, progress));
        } else {
            pageView.setText(getPageLabel(position, false));
        }
    }

    /**
     * "position+1 / count", while dragging followed by the title of the page's catalog entry.
     */
    private String getPageLabel(int position, boolean withCatalog) {
        // With position 4 and count 120 the label is formatted from 5 and 120. While dragging, the
        // title of the catalog entry holding callback.getPage(4) is appended after two spaces if
        // it has one.
        if (count <= 0) {
            return "";
        }
        String label = getResources().getString(R.string.lib_reader_page_label, position + 1, count);
        ReaderState state = getState();
        if (withCatalog && state != null) {
            // The callback is non-null here, since the state came from it.
            Catalog catalog = state.findCatalog(callback.getPage(position));
            if (catalog != null && catalog.title != null) {
                label += "  " + catalog.title;
            }
        }
        return label;
    }

    /**
     * Null settings select style 0, show the default text level and leave the brightness seek as
     * it is. Each style button gets a rounded background in its own style's colours; the selected
     * one gets a 3dp border in the selected colour and bold text, the others a 1dp border. Sizes
     * are dp times density, so density 2 gives an 8px radius and a 6px selected stroke.
     */
    private void showSettings(ReaderSettings settings) {
        int style = settings == null ? 0 : settings.getStyle();
        int level = settings == null ? FontUtil.getDefaultTextLevel() : settings.getTextLevel();
        float density = getResources().getDisplayMetrics().density;
        for (int i = 0; i < STYLE_IDS.length; i++) {
            TextView button = findViewById(STYLE_IDS[i]);
            boolean selected = i == style;
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(ReaderSettings.getBackgroundColor(getContext(), i));
            drawable.setCornerRadius(4 * density);
            drawable.setStroke((int) ((selected ? 3 : 1) * density),
                    color(selected ? R.color.lib_reader_selected : R.color.lib_reader_border));
            button.setBackground(drawable);
            button.setTextColor(ReaderSettings.getTextColor(getContext(), i));
            button.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
            button.setSelected(selected);
        }
        textLevelView.setText(String.valueOf(level));
        if (settings != null) {
            // This setProgress fires the brightness listener with fromUser false, which still
            // passes the level to onBrightnessChanged.
            brightnessSeek.setProgress(settings.getBrightness());
        }
    }

    /**
     * Walks the view tree depth first, recursing into nested groups and giving every other
     * TextView the colour, except the style buttons.
     */
    private void setTextColors(ViewGroup group, int color) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ViewGroup) {
                setTextColors((ViewGroup) child, color);
            } else if (child instanceof TextView && !isStyleButton(child.getId())) {
                ((TextView) child).setTextColor(color);
            }
        }
    }

    private static boolean isStyleButton(int id) {
        for (int styleId : STYLE_IDS) {
            if (styleId == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * Resolves a colour resource id to its ARGB value.
     */
    private int color(int id) {
        return getResources().getColor(id);
    }
}
