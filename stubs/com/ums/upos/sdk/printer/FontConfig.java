// Stand-in for the UMS UPOS SDK (not vendor code): the font of text given to
// PrinterManager.setPrnText (the simulated printer only outputs the text itself).
package com.ums.upos.sdk.printer;

public class FontConfig {
    private BoldEnum bold = BoldEnum.NOT_BOLD;
    private FontSizeEnum size = FontSizeEnum.MEDIUM;

    public void setBold(BoldEnum bold) {
        this.bold = bold;
    }

    public void setSize(FontSizeEnum size) {
        this.size = size;
    }

    @Override
    public String toString() {
        return bold + "/" + size;
    }
}
