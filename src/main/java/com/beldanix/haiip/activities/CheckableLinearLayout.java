package com.beldanix.haiip.activities;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.LinearLayout;

import com.beldanix.haiip.R;

/**
 * A list row root that a ListView in a choice mode can check: its checked state is its ip_chk
 * box's.
 */
public class CheckableLinearLayout extends LinearLayout implements Checkable {

    public CheckableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private CheckBox checkBox() {
        return findViewById(R.id.ip_chk);
    }

    @Override
    public void setChecked(boolean checked) {
        CheckBox cb = checkBox();
        if (cb != null && cb.isChecked() != checked) {
            cb.setChecked(checked);
        }
    }

    @Override
    public boolean isChecked() {
        CheckBox cb = checkBox();
        return cb != null && cb.isChecked();
    }

    @Override
    public void toggle() {
        setChecked(!isChecked());
    }
}
