/*
 * Log4j appender that rolls over daily and then prunes old rolled files. It sits in
 * org.apache.log4j because rollOver is package-private in DailyRollingFileAppender and can only be
 * overridden from that package.
 */
package org.apache.log4j;

import com.velnelio.log.LogUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;

/**
 * Daily rolling file that keeps only the newest maxFileSize rolled files (LogUtil.clear).
 */
public class PosDailyRollingFileAppender extends DailyRollingFileAppender {

    /**
     * Counts files, not bytes.
     */
    private int maxFileSize = 15;

    public PosDailyRollingFileAppender(Layout layout, String filename, String datePattern) throws IOException {
        super(layout, filename, datePattern);
    }

    public void setMaxFileSize(int maxFileSize) {
        this.maxFileSize = maxFileSize;
    }

    @Override
    void rollOver() throws IOException {
        super.rollOver();
        // Runs after each roll. The date pattern is passed as a SimpleDateFormat so LogUtil.clear
        // can work with the dated file names.
        LogUtil.clear(new File(fileName), new SimpleDateFormat(getDatePattern()), maxFileSize);
    }
}
