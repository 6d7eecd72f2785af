// Stand-in for the UMS UPOS SDK (not vendor code): receives the result of a print job.
package com.ums.upos.sdk.printer;

public interface OnPrintResultListener {
    /** 0 = printed; non-zero = not printed (see PrinterManager). */
    void onPrintResult(int result);
}
