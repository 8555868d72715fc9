package pcms2.framework.log;

/**
 * 抽象的なログのインターフェイスを基盤として、ログの形を固定する。
 * {@link #log}及びその派生の呼び出しで渡される値を扱って記録する。
 * 識別されたログは、同じ識別子に対して同一のインスタンスとなる。
 */
public interface Log {
    /**
     * エラーを伴う、絶対にログを出力しなくてはならない状況。
     */
    public static final int FAIL = 60000;
    /**
     * エラーを伴う、ログを出力する状況。
     */
    public static final int FATAL = 50000;
    /**
     * エラーを伴う、ログを出力してもしなくてもよい状況。
     */
    public static final int ERROR = 40000;
    /**
     * 正常な状態の中の、その直前にログを出力しておくべきとき。
     */
    public static final int WARNING = 30000;
    /**
     * 全般的な状態のスタックトレースより上位の状態。異常、正常の状態には関係しない。
     */
    public static final int GLOBAL = 25000;
    /**
     * 正常な異常の区別をつけられるとき。
     */
    public static final int INFO = 20000;
    /**
     * アプリケーションのログの設定。(スレッド生成など)。
     */
    public static final int CONFIG = 15000;
    /**
     * アプリケーションのログのデバック。(スタックトレースなど)
     */
    public static final int DEBUG = 10000;
    /**
     * ログイベントを処理するリスナ。
     */
    public interface Listener {
        /**
         * ログが記録されたとき。
         * @param log ログ
         * @param priority 優先度。ログの出力の正常異常。
         * @param message ログメッセージ。説明文など。変数を含めてはいけない。
         * @param t 例外。
         */
        void logRecorded(Log log, int priority, String message, Throwable t);
    }

    /**
     * オブジェクトが等しいか判定する。
     * @param obj 比較対象。
     * @return 等しければ真。さもなくば偽。
     */
    boolean equals(Object obj);

    /**
     * ログのハッシュコードを取得する。
     * @return ログのハッシュコード。
     */
    int hashCode();

    /**
     * ログをIDの文字列で表す。
     * @return 親のIDをこのIDの前に結合した文字列。
     */
    String toString();

    /**
     * ログを記録する。
     * @param message ログメッセージ。
     */
    void fail(String message);

    /**
     * 例外を伴ったログを記録する。
     * @param message ログメッセージ。
     * @param t 例外。
     */
    void fail(String message, Throwable t);

    /**
     * ログを記録する。
     * @param message ログメッセージ。
     */
    void fatal(String message);

    /**
     * 例外を伴ったログを記録する。
     * @param message ログメッセージ。
     * @param t 例外。
     */
    void fatal(String message, Throwable t);

    /**
     * ログを記録する。
     * @param message ログメッセージ。
     */
    void error(String message);

    /**
     * 例外を伴ったログを記録する。
     * @param message ログメッセージ。
     * @param t 例外。
     */
    void error(String message, Throwable t);

    /**
     * ログを記録する。
     * @param message ログメッセージ。
     */
    void warning(String message);

    /**
     * 例外を伴ったログを記録する。
     * @param message ログメッセージ。
     * @param t 例外。
     */
    void warning(String message, Throwable t);

    /**
     * ログを記録する。
     * @param message ログメッセージ。
     */
    void global(String message);

    /**
     * 例外を伴ったログを記録する。
     * @param message ログメッセージ。
     * @param t 例外。
     */
    void global(String message, Throwable t);

    /**
     * ログを記録する。
     * @param message ログメッセージ。
     */
    void info(String message);

    /**
     * 例外を伴ったログを記録する。
     * @param message ログメッセージ。
     * @param t 例外。
     */
    void info(String message, Throwable t);

    /**
     * ログを記録する。
     * @param message ログメッセージ。
     */
    void config(String message);

    /**
     * 例外を伴ったログを記録する。
     * @param message ログメッセージ。
     * @param t 例外。
     */
    void config(String message, Throwable t);

    /**
     * ログを記録する。
     * @param message ログメッセージ。
     */
    void debug(String message);

    /**
     * 例外を伴ったログを記録する。
     * @param message ログメッセージ。
     * @param t 例外。
     */
    void debug(String message, Throwable t);

    /**
     * ログを指定の優先度で記録する。出力方法はこのログを基準とする。
     * @param priority 優先度。詳細はLogの説明を参照のこと。
     * @param message ログメッセージ。
     */
    void log(int priority, String message);

    /**
     * 例外を伴ったログを指定の優先度で記録する。出力方法はこのログを基準とする。
     * @param priority 優先度。詳細を参照のこと。
     * @param message ログメッセージ。
     * @param t 例外。
     */
    void log(int priority, String message, Throwable t);

    /**
     * 指定の優先度が有効かを判定する。有効でなければログが出力されることはない。
     * @param priority 優先度。詳細はLogの説明を参照のこと。
     * @return 出力が有効なら真。無効なら偽。
     */
    boolean isEnabled(int priority);

    /**
     * ログを識別する。識別子は親ログの一意の識別名となる。IDが同じならば同じログインスタンスである。
     * 識別とは、ログの枝分かれの分類の識別のことである。
     * @param id 識別子。nullは不可。
     * @return 子ログを帰す。
     * @throws NullPointerException idがnull。
     */
    Log identify(String id);

    /**
     * ログのIDを取得する。
     * @return ログのID
     */
    String getId();

    /**
     * ログの親を取得する。
     * @return ログの親。
     */
    Log getParent();

    /**
     * ログリスナを追加する。
     * @param listener 追加するログリスナ。
     * @throws NullPointerException listenerがnull。
     */
    void addListener(Listener listener);

    /**
     * ログリスナを削除する。
     * @param listener 削除するログリスナ。
     * @throws IllegalStateException listenerはログに追加されていない。
     */
    void removeListener(Listener listener);
}
