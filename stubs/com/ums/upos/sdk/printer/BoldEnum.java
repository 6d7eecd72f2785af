// Stand-in for the UMS UPOS SDK (not vendor code): bold or not, for FontConfig.
package com.ums.upos.sdk.printer;

public enum BoldEnum {
    NOT_BOLD, BOLD
}
