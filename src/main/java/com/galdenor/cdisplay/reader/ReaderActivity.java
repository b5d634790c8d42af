package com.galdenor.cdisplay.reader;

/**
 * The reader screen started by AbstractReaderActivity.startReader. Every page may be panned
 * into the next one, and a shown page needs nothing beyond what the base class does.
 */
public class ReaderActivity extends AbstractReaderActivity {

    @Override
    protected boolean shouldBlockPan(int position) {
        return false;
    }

    @Override
    public void onPageShown(int position) {
    }
}
