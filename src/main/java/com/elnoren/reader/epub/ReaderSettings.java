/*
 * Carries the values that decide how pages are laid out (text level, fonts, size, content rect)
 * and how they are painted (style, colours, brightness, density). isLayoutChanged compares only
 * the first group, and equals adds the second. A caller can use the two to tell a repaint from a
 * re-layout, with copy giving a snapshot to compare against later.
 */
package com.elnoren.reader.epub;

import android.content.Context;
import android.graphics.Rect;

import com.elnoren.reader.R;

import java.util.Objects;

/**
 * How pages are laid out and drawn. Style 0 to 2 are day styles, 3 is night.
 */
public class ReaderSettings {
    private String fontIdZh;
    private String fontIdEn;
    private int style;
    private int textColor;
    private int backgroundColor;
    private int textLevel;
    private int brightness;
    private float density;
    private int width;
    private int height;
    private Rect contentRect;

    public ReaderSettings copy() {
        ReaderSettings s = new ReaderSettings();
        s.fontIdZh = fontIdZh;
        s.fontIdEn = fontIdEn;
        s.style = style;
        s.textColor = textColor;
        s.backgroundColor = backgroundColor;
        s.textLevel = textLevel;
        s.brightness = brightness;
        s.density = density;
        s.width = width;
        s.height = height;
        // Rect is mutable, so the copy gets its own; changing the original rect afterwards does
        // not alter the snapshot.
        s.contentRect = contentRect == null ? null : new Rect(contentRect);
        return s;
    }

    public static int getTextColor(Context context, int style) {
        // Only style 3 uses the night text colour; styles 0 to 2 share the day one.
        return context.getResources().getColor(style == 3 ? R.color.lib_reader_toolbar_text_night : R.color.lib_reader_toolbar_text);
    }

    public static int getBackgroundColor(Context context, int style) {
        int[] colors = {R.color.lib_reader_page_background, R.color.lib_reader_page_background_1,
                R.color.lib_reader_page_background_2, R.color.lib_reader_page_background_night};
        // Out-of-range styles fall back to index 0, so style 5 or -1 gives the first day
        // background.
        return context.getResources().getColor(colors[style >= 0 && style < colors.length ? style : 0]);
    }

    /**
     * True when the pages must be laid out again: text level, fonts, size or content rect differ.
     */
    public static boolean isLayoutChanged(ReaderSettings old, ReaderSettings current) {
        // A null on either side counts as changed, so a first comparison with old null always asks
        // for layout. If only the style differs, this gives false while equals also gives false,
        // which means a repaint without re-layout.
        return old == null || current == null || old.textLevel != current.textLevel
                || !Objects.equals(old.fontIdZh, current.fontIdZh) || !Objects.equals(old.fontIdEn, current.fontIdEn)
                || old.width != current.width || old.height != current.height
                || !Objects.equals(old.contentRect, current.contentRect);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ReaderSettings)) {
            return false;
        }
        ReaderSettings s = (ReaderSettings) o;
        // Equal means no layout change and the same paint values; the instanceof check keeps s
        // non-null here.
        return !isLayoutChanged(this, s) && style == s.style && textColor == s.textColor
                && backgroundColor == s.backgroundColor && brightness == s.brightness && density == s.density;
    }

    @Override
    public int hashCode() {
        // Hashes only fields that equals also compares, so equal settings hash alike; the rect,
        // colours, brightness and density are left out.
        return Objects.hash(fontIdZh, fontIdEn, style, textLevel, width, height);
    }

    public String getFontIdZh() {
        return fontIdZh;
    }

    public void setFontIdZh(String fontIdZh) {
        this.fontIdZh = fontIdZh;
    }

    public String getFontIdEn() {
        return fontIdEn;
    }

    public void setFontIdEn(String fontIdEn) {
        this.fontIdEn = fontIdEn;
    }

    public int getStyle() {
        return style;
    }

    public void setStyle(int style) {
        this.style = style;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public int getTextLevel() {
        return textLevel;
    }

    public void setTextLevel(int textLevel) {
        this.textLevel = textLevel;
    }

    public int getBrightness() {
        return brightness;
    }

    public void setBrightness(int brightness) {
        this.brightness = brightness;
    }

    public float getDensity() {
        return density;
    }

    public void setDensity(float density) {
        this.density = density;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public Rect getContentRect() {
        return contentRect;
    }

    /**
     * The rect is stored by reference; only copy() duplicates it.
     */
    public void setContentRect(Rect contentRect) {
        this.contentRect = contentRect;
    }
}
