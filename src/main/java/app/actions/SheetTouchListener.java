/*
 * Touch listener that hands each event on the list to its OptionListSheet's dispatchListTouch and
 * returns whether the event was consumed.
 */
package app.actions;

import android.view.MotionEvent;
import android.view.View;

public final class SheetTouchListener implements View.OnTouchListener {
    public final OptionListSheet sheet;

    public SheetTouchListener(OptionListSheet sheet) {
        this.sheet = sheet;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        return OptionListSheet.dispatchListTouch(sheet, view, motionEvent);
    }
}
