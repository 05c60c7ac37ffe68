package com.fenveto.library.guiUtils;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AutoCompleteTextView;

public class InstantAutoCompleteTextView extends AutoCompleteTextView {

    /**
     * @see android.widget.AutoCompleteTextView#AutoCompleteTextView(android.content.Context)
     */
    public InstantAutoCompleteTextView(Context context) {
        super(context);
        init(context, null, 0);
    }

    /**
     * @see android.widget.AutoCompleteTextView#AutoCompleteTextView(android.content.Context,
     *      android.util.AttributeSet)
     */
    public InstantAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    /**
     * @see android.widget.AutoCompleteTextView#AutoCompleteTextView(android.content.Context,
     *      android.util.AttributeSet, int)
     */
    public InstantAutoCompleteTextView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        // No customization currently
    }

    @Override
    public boolean enoughToFilter() {
        // Always allow filtering, even with no text typed
        return true;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.widget.TextView#onFocusChanged(boolean, int,
     * android.graphics.Rect)
     */
    @Override
    protected void onFocusChanged(boolean focused, int direction,
            Rect previouslyFocusedRect) {

        // Dropdown reacts to focus normally
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if ((getWindowVisibility() == View.GONE) || !focused
                || (getAdapter() == null)) {
            // Window is gone, no focus, or no adapter right now: bail
            return;
        }

        performFiltering(getText(), 0);
        showDropDown();
    }
}
