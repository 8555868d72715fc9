/*
 * Exercises AbstractLog's listener chain and parent propagation with random steps: each may add or
 * remove one of two listeners on a root TestLog, pick the root or a descendant, and log a random
 * message, priority and throwable. The listeners and TestLog.logImpl check every argument against
 * the expect_ fields and count calls. Each step then asserts that each listener fired once per
 * registration and that logImpl ran exactly once. After the random phase, the loop only removes
 * listeners until none remain.
 */
package pcms2.framework.log;

import java.util.Random;

import junit.framework.TestCase;

/**
 * AbstractLogの試験を行う。<br>
 * ログ注視の変更を行いたいとき。<br>
 * ログメッセージをメソッド経由で記録するとき。<br>
 */
public class AbstractLogTest extends TestCase {
    /**
     * Random steps before the draining phase.
     */
    static final int TEST_COUNT = 10000;

    /**
     * テストを初期化する。
     *
     * @param s テストの名前。
     */
    public AbstractLogTest(final String s) {
        super(s);
    }

    /**
     * リスナシステムをテストする。
     */
    public void testListeners() {
        Random r = new Random();

        // After TEST_COUNT only cases 0 and 1 are drawn, so the loop drains both counts to zero;
        // in the random phase, cases 4 and 5 change nothing.
        for(int i = 0; i < TEST_COUNT || count_0 > 0 || count_1 > 0; ++i) {
            switch(i < TEST_COUNT ? r.nextInt(6) : r.nextInt(2)) {
            case 0:
                if(count_0 > 0) {
                    log.removeListener(listener_0);
                    --count_0;
                }
                break;
            case 1:
                if(count_1 > 0) {
                    log.removeListener(listener_1);
                    --count_1;
                }
                break;
            case 2:
                log.addListener(listener_0); ++count_0; break;
            case 3:
                log.addListener(listener_1); ++count_1; break;
            }
            // Only the first step starts from null; later ones start from the previous target.
            if(null == expect_log) expect_log = log;            
            // Half the time the target moves one level deeper, building chains such as
            // testA.testC.testA before a reset to the root.
            switch(r.nextInt(6)) {
            case 0: expect_log = expect_log.identify("testA"); break;
            case 1: expect_log = expect_log.identify("testB"); break;
            case 2: expect_log = expect_log.identify("testC"); break;
            default: expect_log = log; break;
            }
            switch(r.nextInt(3)) {
            // These literals are interned, so the assertSame checks prove that the same reference
            // was passed through.
            case 0: expect_message = "MSG # 0"; break;
            case 1: expect_message = "MSG # 1"; break;
            case 2: expect_message = "MSG # 2"; break;
            }
            actual_count[0] = 0;
            actual_count[1] = 0;
            actual_count_log = 0;
            if(r.nextBoolean()) {
                expect_t = null;
                switch(r.nextInt(8)) {
                case 0: expect_priority = Log.FAIL; expect_log.fail(expect_message); break;
                case 1: expect_priority = Log.FATAL; expect_log.fatal(expect_message); break;
                case 2: expect_priority = Log.ERROR; expect_log.error(expect_message); break;
                case 3: expect_priority = Log.WARNING; expect_log.warning(expect_message); break;
                case 4: expect_priority = Log.GLOBAL; expect_log.global(expect_message); break;
                case 5: expect_priority = Log.INFO; expect_log.info(expect_message); break;
                case 6: expect_priority = Log.CONFIG; expect_log.config(expect_message); break;
                case 7: expect_priority = Log.DEBUG; expect_log.debug(expect_message); break;
                }
            } else {
                switch(r.nextInt(4)) {
                // null is also sent through the two-argument methods.
                case 0: expect_t = null; break;
                case 1: expect_t = new Exception(); break;
                case 2: expect_t = new Throwable(); break;
                case 3: expect_t = new Error(); break;
                }
                switch(r.nextInt(8)) {
                case 0: expect_priority = Log.FAIL; expect_log.fail(expect_message, expect_t); break;
                case 1: expect_priority = Log.FATAL; expect_log.fatal(expect_message, expect_t); break;
                case 2: expect_priority = Log.ERROR; expect_log.error(expect_message, expect_t); break;
                case 3: expect_priority = Log.WARNING; expect_log.warning(expect_message, expect_t); break;
                case 4: expect_priority = Log.GLOBAL; expect_log.global(expect_message, expect_t); break;
                case 5: expect_priority = Log.INFO; expect_log.info(expect_message, expect_t); break;
                case 6: expect_priority = Log.CONFIG; expect_log.config(expect_message, expect_t); break;
                case 7: expect_priority = Log.DEBUG; expect_log.debug(expect_message, expect_t); break;
                }
            }
            // The listeners sit only on the root while the call may target a descendant, so these
            // checks prove upward propagation and that a listener added twice fires twice.
            assertEquals(actual_count[0], count_0);
            assertEquals(actual_count[1], count_1);
            // logImpl runs only on the receiving log, never on ancestors.
            assertEquals(actual_count_log, 1);
        }
    }
    /**
     * Keeps the default isEnabled, so every priority reaches the listeners.
     */
    Log log = new TestLog();
    Log.Listener listener_0 = new TestListener(0);
    Log.Listener listener_1 = new TestListener(1);
    // メインログにADDされたリスナの数。
    int count_0;
    int count_1;
    Log expect_log;
    int expect_priority;
    String expect_message;
    Throwable expect_t;    
    int actual_count_log;
    /**
     * Calls per listener, indexed by TestListener.index.
     */
    int[] actual_count = new int[2];
    // リスナのテストクラスを指定する。
    class TestListener implements Log.Listener {
        int index;
        public TestListener(int index) {
            this.index = index;
        }
        /**
         * 期待する実際値と引数が等しいかのテスト。
         */
        @Override
        public void logRecorded(final Log log, int priority, String message, Throwable t) {
            // The source must be the log that was called, even when the root does the notifying.
            assertSame(log, expect_log);
            // 優先度のテストを行う。
            assertEquals(priority, expect_priority);
            assertSame(message, expect_message);
            assertSame(t, expect_t);
            ++actual_count[index];
        }
    }

    // ログのテストクラスを指定する。
    class TestLog extends AbstractLog {
        /**
         * テストを初期化する。
         */
        public TestLog() {
         }
         /**
          * テストを初期化する。
          *
          * @param id 他の生成済みインスタンスにより初期化されるログの名前。
          * @param parent 他の生成済みインスタンスにより初期化されるログの親。
          */
        public TestLog(final String id, final AbstractLog parent) {
            super(id, parent);
        }
        /**
         * テストを実施する。
         *
         * @param priority 優先度。詳細はLogの説明を参照のこと。
         * @param message ログメッセージ。
         * @param t 例外。
         */
        @Override
        protected void logImpl(int priority, String message, Throwable t) {
            assertSame(this, expect_log);
            assertEquals(priority, expect_priority);
            assertSame(message, expect_message);
            assertSame(t, expect_t);
            ++actual_count_log;
        }

        @Override
        protected Log identifyImpl(String id) {
            // Passing this as parent links the child into the chain that log walks upward.
            return new TestLog(id, this);
        }
    }
}
