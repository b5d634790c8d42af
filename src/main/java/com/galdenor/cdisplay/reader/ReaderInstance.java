package com.galdenor.cdisplay.reader;

/**
 * The reading state kept for one task by CDisplayApp across activity recreation; all of its
 * behaviour is PagedDocumentController's.
 */
public class ReaderInstance extends PagedDocumentController {

    public ReaderInstance(AbstractReaderActivity host) {
        super(host);
    }
}
