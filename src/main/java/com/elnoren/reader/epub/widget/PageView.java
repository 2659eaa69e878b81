package com.elnoren.reader.epub.widget;

import android.content.Context;
import android.view.View;

// SKELETON: written by the screen helper
public class PageView extends View {
    public PageView(Context context) {
        super(context);
    }
}
