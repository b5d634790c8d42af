package com.galdenor.cdisplay.reader;

import androidx.appcompat.app.AlertDialog;

import com.galdenor.cdisplay.free.R;

import java.util.List;

/**
 * Lists the labels delivered with the page data, one per page in page order; choosing one jumps
 * to that page.
 */
public final class TableOfContentsDialog {

    private TableOfContentsDialog() {
    }

    public static void show(final AbstractReaderActivity activity) {
        List labels = activity.readerState.pageLabels;
        if (labels == null)
            return;
        CharSequence[] items = new CharSequence[labels.size()];
        for (int i = 0; i < items.length; i++)
            items[i] = String.valueOf(labels.get(i));
        new AlertDialog.Builder(activity)
                .setTitle(R.string.table_of_contents)
                .setItems(items, (dialog, which) -> activity.jumpToPage(which))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
