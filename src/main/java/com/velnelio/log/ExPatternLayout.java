/*
 * Log4j PatternLayout that routes pattern parsing through ExPatternParser instead of the stock
 * parser.
 */
package com.velnelio.log;

import org.apache.log4j.PatternLayout;
import org.apache.log4j.helpers.PatternParser;

/**
 * 继承 Log4j 的 PatternLayout，在生成 PatternParser 时使用定制的 ExPatternParser。
 */
public class ExPatternLayout extends PatternLayout {

    public ExPatternLayout(String pattern) {
        super(pattern);
    }

    /**
     * Leaves the pattern at PatternLayout's default.
     */
    public ExPatternLayout() {
    }

    @Override
    protected PatternParser createPatternParser(String pattern) {
        return new ExPatternParser(pattern);
    }
}
