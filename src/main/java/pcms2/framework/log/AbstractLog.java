/*
 * Provides the shared machinery for a tree of logs; subclasses supply the output through logImpl
 * and child creation through identifyImpl. A call to log runs logImpl once on the receiving log.
 * It then notifies that log's listeners and those of every ancestor, always passing the receiving
 * log as the source. identify creates children lazily and caches them per id, so one id yields one
 * instance per parent. Listener changes, notification and identify are synchronized on the log
 * involved.
 */
package pcms2.framework.log;

import java.util.HashMap;

import pcms2.framework.util.Localizer;

public abstract class AbstractLog extends Localizer implements Log {
    /**
     * 識別子。ルートではnullになり得る。
     */
    private final String id;
    /**
     * このログの親。ルートではnull。
     */
    private final AbstractLog parent;

    /**
     * Linked node that is itself a listener, so a chain can sit in listed_listeners in place of
     * one listener. Whenever listed_listeners holds a ListenerList, the chain has at least two
     * nodes; a lone listener is always stored unwrapped.
     */
    static private class ListenerList implements Listener {
        ListenerList next;
        final Listener listener;
        public ListenerList(Listener listener) {
            this.listener = listener;
        }
        public ListenerList(Listener listener, ListenerList next) {
            this.listener = listener;
            this.next = next;
        }
        @Override
        public void logRecorded(Log log, int priority, String message, Throwable t) {
            ListenerList ll = this;
            // A do-while suffices because the head always holds a listener; the newest
            // registration is notified first, since addListener prepends.
            do {
                ll.listener.logRecorded(log,priority, message, t);
                ll = ll.next;
            } while(null != ll);
        }
    }
    /**
     * リスナのメイン。IDが結び付いていない。
     */
    private Listener listed_listeners;
    /**
     * Children made by identify, keyed by id; this stays null until the first identify call.
     */
    private HashMap id_map;

    /**
     * ルートのログを初期化する。IDと親はnullとなる。
     */
    public AbstractLog() {
        id = null;
        parent = null;
    }
    /**
     *
     * 他の生成済みインスタンスにより初期化される場合に呼び出すこと。
     * @param id 識別子。
     * @param parent このログの親。ルートならnull。
     */
    public AbstractLog(final String id, final AbstractLog parent) {
        this.id = id;
        this.parent = parent;
    }
    /**
     * メッセージをログに記録する。
     * @param priority 優先度。
     * @param message ログメッセージ。
     */
    @Override
    public void log(int priority, String message) {
        log(priority, message, null);
    }
    /**
     * 例外を伴うメッセージをログに記録する。
     * @param priority 優先度。詳細はLogの説明を参照のこと。
     * @param message ログメッセージ。
     * @param t 例外。
     */
    @Override
    public void log(final int priority, final String message, final Throwable t) {
        // logImpl runs whatever the priority, so level filtering is left to the subclass; listener
        // notification below checks isEnabled instead.
        logImpl(priority, message, t);
        fireLogRecorded(this, priority, message, t);

        // Each ancestor receives this log, not itself, as the source and applies its own isEnabled
        // to the priority.
        AbstractLog l = parent;
        while(null != l) {
            l.fireLogRecorded(this, priority, message, t);
            l = l.parent;
        }
    }

    protected abstract void logImpl(final int priority, final String message, final Throwable t);

    protected synchronized void fireLogRecorded(final Log log, final int priority, final String message, final Throwable t) {
        // リスナのリストがnullではないかつログが出力されるレベルなら通知。
        if(null != listed_listeners && isEnabled(priority)) listed_listeners.logRecorded(log, priority, message, t);
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public Log getParent() {
        return parent;
    }

    /**
     * サブログを識別する。
     * @param id サブログのid。nullは不可。
     * @return 識別子に対応するサブログ。
     * @throws NullPointerException idがnull。
     */
    @Override
    public synchronized Log identify(final String id) {
        if(null == id) throw new NullPointerException();
        if(null == id_map) id_map = new HashMap();
        Log log = (Log)id_map.get(id);
        // identifyImpl runs only on the first request for an id, so identify("a") twice yields the
        // same child.
        if(null == log) id_map.put(id, log = identifyImpl(id));
        return log;
    }

    protected abstract Log identifyImpl(final String id);

    /**
     * ログリスナを追加する。
     * @param listener 追加するログリスナ。
     * @throws NullPointerException listenerがnull。
     */
    @Override
    public synchronized void addListener(final Listener listener) {
        if(listener==null) throw new NullPointerException();
        // Storage is null, a bare listener, or a chain with the newest listener in front. Adding
        // the same listener twice makes two nodes, and it is then notified twice per event.
        if(null == listed_listeners) listed_listeners = listener;
        else if(listed_listeners instanceof ListenerList) listed_listeners = new ListenerList(listener, (ListenerList)listed_listeners);
        else listed_listeners = new ListenerList(listener, new ListenerList(listed_listeners));
    }

    /**
     * ログリスナを削除する。
     * @param listener 削除するログリスナ。
     * @throws IllegalStateException listenerはこのログに追加されていない。
     */
    @Override
    public synchronized void removeListener(final Listener listener) {
        if(null == listed_listeners) throw new IllegalStateException();
        // Matching is by reference and removes only the first match, which is the most recent
        // registration of that listener.
        if(listed_listeners instanceof ListenerList) {
            ListenerList ll = (ListenerList)listed_listeners;
            if(ll.listener == listener) {
                ll = ll.next;
                // A chain has at least two nodes, so ll is not null here; if one node remains, it
                // is unwrapped.
                listed_listeners = null==ll.next ? ll.listener : ll;
                return;
            }
            ListenerList prev = ll;
            ll = ll.next;
            do {
                if(ll.listener == listener) {
                    prev.next = ll.next;
                    // Collapses A->B to a bare A after B is removed, keeping the
                    // at-least-two-nodes rule.
                    if(listed_listeners == prev && null == prev.next) listed_listeners = prev.listener;
                    return;
                }
                prev = ll;
                ll = ll.next;
            } while(null != ll);
            throw new IllegalStateException();
        }
        if(listed_listeners == listener) {
            listed_listeners = null;
            return;
        }

        throw new IllegalStateException();
    }

    /**
     * ログオブジェクトを文字列で表す。親の文字列表現.idの形式で表す。
     * @return 親の文字列表現にidを連結した文字列。ルートなら"log:root"。
     */
    @Override
    public String toString() {
        // Recurses through the parents, so child "b" of child "a" of a root prints "log:root.a.b";
        // any parentless log prints "log:root" whatever its id.
        return null == parent ? "log:root" : parent + "." + id;
    }

    /**
     * {@link Log#FAIL}でメッセージを記録する。
     * @see #log(int, String)
     * @param message ログメッセージ。
     */
    @Override
    public void fail(final String message) {
        log(FAIL,message);
    }
    /**
     * {@link Log#FAIL}で例外を伴ったメッセージを記録する。
     * @see #log(int, String, Throwable)
     * @param message ログメッセージ。
     * @param t 例外。
     */
    @Override
    public void fail(final String message, final Throwable t) {
        log(FAIL,message,t);
    }
    @Override
    public void fatal(final String message) {
        log(FATAL, message);
    }
    @Override
    public void fatal(final String message, final Throwable t) {
        log(FATAL,message,t);
    }
    @Override
    public void error(final String message) {
        log(ERROR, message);
    }
    @Override
    public void error(final String message, final Throwable t) {
        log(ERROR,message,t);
    }
    @Override
    public void warning(final String message) {
        log(WARNING, message);
    }
    @Override
    public void warning(final String message, final Throwable t) {
        log(WARNING,message,t);
    }
    @Override
    public void global(final String message) {
        log(GLOBAL, message);
    }
    @Override
    public void global(final String message, final Throwable t) {
        log(GLOBAL,message,t);
    }
    /**
     * {@link Log#INFO}でメッセージを記録する。
     * @see #log(int, String)
     * @param message ログメッセージ。
     */
    @Override
    public void info(final String message) {
        log(INFO, message);
    }
    /**
     * {@link Log#INFO}で例外を伴ったメッセージを記録する。
     * @see #log(int, String, Throwable)
     * @param message ログメッセージ。
     * @param t 例外。
     */
    @Override
    public void info(final String message, final Throwable t) {
        log(INFO,message,t);
    }
    /**
     * {@link Log#CONFIG}でメッセージを記録する。
     * @see #log(int, String)
     * @param message ログメッセージ。
     */
    @Override
    public void config(final String message) {
        log(CONFIG, message);
    }
    /**
     * {@link Log#CONFIG}で例外を伴ったメッセージを記録する。
     * @see #log(int, String, Throwable)
     * @param message ログメッセージ。
     * @param t 例外。
     */
    @Override
    public void config(final String message, final Throwable t) {
        log(CONFIG,message,t);
    }
    /**
     * {@link Log#DEBUG}でメッセージを記録する。
     * @see #log(int, String)
     * @param message ログメッセージ。
     */
    @Override
    public void debug(final String message) {
        log(DEBUG, message);
    }
    /**
     * {@link Log#DEBUG}で例外を伴ったメッセージを記録する。
     * @see #log(int, String, Throwable)
     * @param message ログメッセージ。
     * @param t 例外。
     */
    @Override
    public void debug(final String message, final Throwable t) {
        log(DEBUG,message,t);
    }
    /**
     * 指定のログ出力レベルが有効かを示す。
     * @param priority {@link #log}を使用してログを出力した場合、この優先度で出力されるものが有効かの可否。
     * @return ログが出力されれば真。さもなくば偽。
     */
    @Override
    public boolean isEnabled(final int priority) {
        // With this default, listeners on a subclass that does not override it are notified at
        // every priority.
        return true;
    }
}
