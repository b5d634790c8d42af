package com.galdenor.cdisplay.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import com.google.android.material.chip.Chip;
import com.galdenor.cdisplay.R;

/**
 * A chip that shows the chosen entry of a fixed list and lets the user pick another one from a
 * popup. The entries come from the android:entries array of the layout. A pick is reported with
 * the view id and the entry index.
 */
public class ChipSpinner extends Chip implements View.OnClickListener, PopupMenu.OnMenuItemClickListener {

    public interface OnValueChangedListener {
        void onSettingChanged(int viewId, int index);
    }

    private CharSequence[] entries;
    private OnValueChangedListener listener;

    public ChipSpinner(Context context) {
        this(context, null);
    }

    public ChipSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ChipSpinner);
        entries = a.getTextArray(R.styleable.ChipSpinner_android_entries);
        a.recycle();
        if (entries == null) {
            entries = new CharSequence[0];
        }
        setOnClickListener(this);
        setValue(0, false);
    }

    /**
     * Shows the entry at index. An index outside the entries shows no text. The listener is called
     * only when notify is set.
     */
    public void setValue(int index, boolean notify) {
        setText(index >= 0 && index < entries.length ? entries[index] : "");
        if (notify && listener != null) {
            listener.onSettingChanged(getId(), index);
        }
    }

    public void setOnItemSelected(OnValueChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        PopupMenu popup = new PopupMenu(getContext(), this);
        for (int i = 0; i < entries.length; i++) {
            popup.getMenu().add(Menu.NONE, i, i, entries[i]);
        }
        popup.setOnMenuItemClickListener(this);
        popup.show();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        setValue(item.getItemId(), true);
        return true;
    }
}
