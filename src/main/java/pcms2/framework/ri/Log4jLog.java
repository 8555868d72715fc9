/*
 * Adapts the log tree to Log4j: each Log4jLog owns a Logger named after its path and maps the
 * framework's integer priorities onto custom Level objects with localized names. The logger's
 * level decides both whether a message is written and whether this log's listeners are told.
 * configure loads a properties file, and copyToFile or addAppender attach further outputs to one
 * logger.
 */
package pcms2.framework.ri;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import org.apache.log4j.Appender;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.WriterAppender;

import pcms2.framework.log.AbstractLog;
import pcms2.framework.log.Log;
import pcms2.framework.util.Localizer;

/**
 * ライブラリ、Log4jのラッパー。
 */
public final class Log4jLog extends AbstractLog {

    // Log4jが呼び出し元を特定するためのクラス名。
    private static final String FQCN = AbstractLog.class.getName();

    /**
     * Log4j用に拡張されたログレベル。
     */
    private static final ExtendedLevel[] LEVELS = new ExtendedLevel[] {
        new ExtendedLevel(Log.FAIL    , "log.level.fail"   , 0),
        new ExtendedLevel(Log.FATAL   , "log.level.fatal"  , 0),
        new ExtendedLevel(Log.ERROR   , "log.level.error"  , 0),
        new ExtendedLevel(Log.WARNING , "log.level.warning", 0),
        new ExtendedLevel(Log.GLOBAL  , "log.level.global" , 0),
        new ExtendedLevel(Log.INFO    , "log.level.info"   , 0),
        new ExtendedLevel(Log.CONFIG  , "log.level.config" , 0),
        new ExtendedLevel(Log.DEBUG   , "log.level.debug"  , 0),
    };

    /**
     * 拡張ログレベル。
     */
    private static final class ExtendedLevel extends Level {
        /**
         * The framework priority becomes the Log4j integer and the localized text becomes the
         * level name that toLevel(String, Level) matches.
         */
        private ExtendedLevel(final int level, final String key, final int syslogEquiv) {
            super(level, Localizer.getLocalizer(Log4jLog.class).message(key), syslogEquiv);
        }

        public static Level toLevel(final String level, final Level defaultlevel) {
            for(int i = 0; i < LEVELS.length; ++i) {
                if(LEVELS[i].toString().equalsIgnoreCase(level)) return LEVELS[i];
            }
            return defaultlevel;
        }

        /**
         * Unknown values fall back to the last entry, DEBUG.
         */
        public static Level toLevel(final int level) {
            return toLevel(level, LEVELS[LEVELS.length - 1]);
        }

        /**
         * Only exact constants match; 35000 gets defaultlevel, not the nearest level.
         */
        public static Level toLevel(final int level, Level defaultlevel) {
            switch(level) {
                case Log.FAIL    : return LEVELS[0];
                case Log.FATAL   : return LEVELS[1];
                case Log.ERROR   : return LEVELS[2];
                case Log.WARNING : return LEVELS[3];
                case Log.GLOBAL  : return LEVELS[4];
                case Log.INFO    : return LEVELS[5];
                case Log.CONFIG  : return LEVELS[6];
                case Log.DEBUG   : return LEVELS[7];
                default          : return defaultlevel;
            }
        }

        /**
         * Returns the shared array itself, not a copy.
         */
        public static Level[] getAllPossibleLevels() {
            return LEVELS;
        }
    }

    // このクラスのライブラリに直接依存する。
    private final Logger logger;

    // メインログ構成。
    public static void configure(final String filename, final String log_dir) {
        // mkdirs failure is not reported. configureAndWatch then also starts a watcher that
        // reloads the file when it changes.
        if(log_dir != null) {
            new File(log_dir).mkdirs();
        }
        PropertyConfigurator.configureAndWatch(filename);
    }

    /**
     * メインログを作成する。
     */
    public Log4jLog() {
        this("root");
    }

    /**
     * メインログを作成する。
     * @param name ロガー名。
     */
    public Log4jLog(final String name) {
        // A null parent makes this a framework root even with a custom name. INFO is set only when
        // the configuration left the level unset.
        super(name, null);
        this.logger = Logger.getLogger(name);
        if(logger.getLevel() == null) logger.setLevel(ExtendedLevel.toLevel(INFO));
    }

    /**
     * 子ロガーを作成する。
     * @param id サブロガーID。
     * @param parent 親ロガー。
     */
    public Log4jLog(final String id, final Log4jLog parent) {
        super(id, parent);
        // The logger name is the parent's logger name and this id, so every log sits under its
        // root in Log4j's hierarchy.
        this.logger = Logger.getLogger(parent.logger.getName() + "." + id);
        // Copies the parent's level as an explicit level, so later parent changes do not reach
        // children already created.
        if(logger.getLevel() == null) logger.setLevel(parent.logger.getLevel());
    }

    @Override
    protected void logImpl(final int level, final String message, final Throwable t) {
        // The class name of AbstractLog is passed so Log4j skips the wrapper frames when locating
        // the caller. A priority between two constants is logged at the nearest level below it.
        if(isEnabled(level)) {
            int i = 0;
            while(i < LEVELS.length - 1 && LEVELS[i].toInt() > level) ++i;
            logger.log(FQCN, LEVELS[i], message, t);
        }
    }

    @Override
    public boolean isEnabled(final int level) {
        // Uses the logger's assigned level; with INFO (20000), CONFIG and DEBUG are refused.
        return logger.getLevel().toInt() <= level;
    }

    @Override
    protected Log identifyImpl(final String id) {
        return new Log4jLog(id, this);
    }

    public void copyToFile(final String filename, final String layout_pattern) {
        String name = FQCN + ":" + filename;
        // 同じ名前が設定されていれば何もしない。
        if(logger.getAppender(name) != null) return;

        Writer writer;
        try {
            // Append mode keeps existing content. On failure, the error goes through this log,
            // subject to its ERROR level, and no appender is added.
            writer = new FileWriter(filename, true);
        } catch(IOException e) {
            error(message("log.cannotCopyToFile", this, filename, e.getMessage()), e);
            return;
        }
        Layout layout = new PatternLayout(layout_pattern);
        Appender appender = new WriterAppender(layout, writer);
        appender.setName(name);
        logger.addAppender(appender);
    }
    /**
     * Goes on this logger only; by Log4j's default additivity, child loggers' events reach it too.
     */
    public void addAppender(Appender appender){
    	logger.addAppender(appender);
    }
}
