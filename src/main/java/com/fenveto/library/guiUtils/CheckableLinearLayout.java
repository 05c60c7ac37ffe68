package com.fenveto.library.guiUtils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.LinearLayout;

/** A LinearLayout that moves check actions to its second child
 * (index 1), which must implement Checkable.
 */
public class CheckableLinearLayout extends LinearLayout implements
        Checkable {

    private Checkable checkableChild;

    public CheckableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.Checkable#isChecked()
     */
    @Override
    public boolean isChecked() {
        return checkableChild.isChecked();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.view.ViewGroup#onFinishInflate()
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        checkableChild = (Checkable) this.getChildAt(1);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.Checkable#setChecked(boolean)
     */
    @Override
    public void setChecked(boolean checked) {
        checkableChild.setChecked(checked);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.Checkable#toggle()
     */
    @Override
    public void toggle() {
        checkableChild.toggle();
    }

}
