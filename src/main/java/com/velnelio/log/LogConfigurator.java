/*
 * Sets up log4j on the root logger: a level, one daily-rolling file appender and a LogCat
 * appender, both sharing an ExPatternLayout. isService picks whether the file is server.log or
 * client.log under context/com.velnelio/logs. The map overload also gives the listed loggers their
 * own levels, attached to the same two appenders. Each call adds new appenders without removing
 * the old ones, so it should run once per process.
 */
package com.velnelio.log;

import de.mindpipe.android.logging.log4j.LogCatAppender;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PosDailyRollingFileAppender;
import org.apache.log4j.varia.LevelRangeFilter;

public class LogConfigurator {
    /**
     * Passed to each file appender's setMaxFileSize; PosDailyRollingFileAppender defines what the
     * number limits.
     */
    private static final int maxFileSize = 15;

    /**
     * Time with milliseconds, level padded to five characters, the %T conversion, the message, the
     * last two parts of the logger name and the line number.
     */
    private static final String pattern = "%d{HH:mm:ss.SSS} %-5p[%T] %m [%c{2}]"
            + "-[%L]%n";

    private LogConfigurator() {
        throw new UnsupportedOperationException();
    }

    /**
     * @param context 日志根目录
     */
    public static void configLog(File context, boolean isService, Level level) {
        @SuppressWarnings("deprecation")
        Logger rootLogger = Logger.getRootLogger();
        rootLogger.setLevel(level);

        rootLogger.setAdditivity(false);
        // 输出格式
        ExPatternLayout logCatPatternLayout = new ExPatternLayout(pattern);

        LogCatAppender logCatAppender = new LogCatAppender(logCatPatternLayout);
        // The file appender and the LogCat appender both receive every event that passes the root
        // level.
        if (isService) {
            rootLogger.addAppender((getServerFileAppender(context, logCatPatternLayout)));
        } else {
            rootLogger.addAppender((getClientFileAppender(context, logCatPatternLayout)));
        }
        rootLogger.addAppender(logCatAppender);
    }

    public static void configLog(File context, boolean isService, Level level, Map<String, Level> map) {
        @SuppressWarnings("deprecation")
        Logger rootLogger = Logger.getRootLogger();
        rootLogger.setLevel(level);

        rootLogger.setAdditivity(false);

        // 输出格式
        ExPatternLayout logCatPatternLayout = new ExPatternLayout(pattern);
        LogCatAppender logCatAppender = new LogCatAppender(logCatPatternLayout);

        FileAppender serverFileAppender = (isService ? getServerFileAppender(context, logCatPatternLayout)
                : getClientFileAppender(context, logCatPatternLayout));
        rootLogger.addAppender(serverFileAppender);
        rootLogger.addAppender(logCatAppender);
        // With no map, only the root logger is configured.
        if (map == null) {
            return;
        }

        Set<String> packagesKeys = map.keySet();
        Logger packgLogger = null;
        for (String key : packagesKeys) {
            packgLogger = Logger.getLogger(key);
            // Without this, events would also climb to the root logger, which holds these same
            // appenders, and every line would be written twice.
            packgLogger.setAdditivity(false);
            packgLogger.setLevel(map.get(key));

            // Both branches yield the file appender built above, so every listed logger writes to
            // the root's file.
            packgLogger.addAppender((isService ? serverFileAppender : serverFileAppender));
            packgLogger.addAppender(logCatAppender);
        }
    }

    /**
     * 文件输出
     */
    private static FileAppender getServerFileAppender(File context, Layout fileLayout) {
        PosDailyRollingFileAppender rollingFileAppender = null;
        try {
            // The path is context/com.velnelio/logs/server.log. Rolled files get a '.yyyy-MM-dd'
            // suffix and roll daily.
            rollingFileAppender = new PosDailyRollingFileAppender(fileLayout,
                    context + File.separator + "com.velnelio" + File.separator + "logs" + File.separator + "server.log", "'.'yyyy-MM-dd");
            // Keeps events below INFO out of the file even when the root level is lower; LogCat
            // still receives them.
            LevelRangeFilter filter = new LevelRangeFilter();
            filter.setLevelMin(Level.INFO);
            rollingFileAppender.addFilter(filter);
        } catch (IOException e) {
            // An IOException while opening the file is rethrown unchecked, so configLog fails
            // instead of running without a file log.
            throw new RuntimeException("Exception configuring log system", e);
        }
        rollingFileAppender.setMaxFileSize(maxFileSize);
        // Each event is flushed at once, so lines already logged survive if the process is killed.
        rollingFileAppender.setImmediateFlush(true);

        // UTF-8 keeps the Chinese log messages readable in the file.
        rollingFileAppender.setEncoding("UTF-8");

        return rollingFileAppender;
    }

    /**
     * Same setup as getServerFileAppender, except that it writes client.log.
     */
    private static FileAppender getClientFileAppender(File context, Layout fileLayout) {
        PosDailyRollingFileAppender rollingFileAppender = null;
        try {
            rollingFileAppender = new PosDailyRollingFileAppender(fileLayout,
                    context + File.separator + "com.velnelio" + File.separator + "logs" + File.separator + "client.log", "'.'yyyy-MM-dd");
            LevelRangeFilter filter = new LevelRangeFilter();
            filter.setLevelMin(Level.INFO);
            rollingFileAppender.addFilter(filter);
        } catch (IOException e) {
            throw new RuntimeException("Exception configuring log system", e);
        }

        rollingFileAppender.setMaxFileSize(maxFileSize);
        rollingFileAppender.setImmediateFlush(true);

        rollingFileAppender.setEncoding("UTF-8");

        return rollingFileAppender;
    }
}
