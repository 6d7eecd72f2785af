/*
 * Short string codes for print text size and for alignment, kept as two sets of static constants.
 */
package com.velnelio.upos;

/**
 * Package-private, so only code in com.velnelio.upos can use these codes.
 */
class ScriptConstant {
    /// ***************************************************************************************************************************************
    /// 打印字符编码
    /// ***************************************************************************************************************************************
    public final static String SMALL_NORMAL = "sn";
    public final static String NORMAL = "n";
    public final static String NORMAL_LARGE = "nl";
    public final static String SMALL_LARGE = "sl";
    public final static String LARGE = "l";
    public final static String SMALL = "s";
    /// ***************************************************************************************************************************************
    /// 对齐方式
    /// ***************************************************************************************************************************************
    public final static String LEFT = "l";
    public final static String CENTER = "c";
    public final static String RIGHT = "r";
}
