// Stand-in for the UMS UPOS SDK (not vendor code): font size, for FontConfig.
package com.ums.upos.sdk.printer;

public enum FontSizeEnum {
    SMALL, MEDIUM, BIG
}
