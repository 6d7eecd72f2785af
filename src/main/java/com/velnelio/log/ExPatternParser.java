/*
 * Log4j pattern parser that adds %T to the standard conversion letters.
 */
package com.velnelio.log;

import org.apache.log4j.helpers.FormattingInfo;
import org.apache.log4j.helpers.PatternConverter;
import org.apache.log4j.helpers.PatternParser;
import org.apache.log4j.spi.LoggingEvent;

/**
 * PatternParser with one more conversion: %T, the id of the thread that logs.
 */
public class ExPatternParser extends PatternParser {

    public ExPatternParser(String pattern) {
        super(pattern);
    }

    @Override
    protected void finalizeConverter(char c) {
        if (c == 'T') {
            addConverter(new PatternConverter(formattingInfo) {
                @Override
                protected String convert(LoggingEvent event) {
                    // Reads the thread that runs convert, not the event's thread, so it is the
                    // logging thread only when appenders format synchronously.
                    return String.valueOf(Thread.currentThread().getId());
                }
            });
        } else {
            // Every other letter keeps its standard log4j meaning.
            super.finalizeConverter(c);
        }
    }
}
