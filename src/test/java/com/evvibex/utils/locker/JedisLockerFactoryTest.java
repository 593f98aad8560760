/*
 * Tests that lockers from JedisLockerFactory create and delete their key in Redis, and that one
 * factory holding a single kept client can serve many threads. Eight tasks each lock and unlock
 * their own key 200 times. Any refused lock makes that task return false and the test fail.
 */
package com.evvibex.utils.locker;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import com.evvibex.utils.jedis.JedisSimpleClientFactory;
import com.evvibex.utils.jedis.JedissonUtils;

import org.junit.Test;

import redis.clients.jedis.Jedis;

public class JedisLockerFactoryTest {

    @Test
    public void getLockerLocksTheKey() throws Exception {
        String key = "evvibex:test:factory";
        Jedis client = JedissonUtils.connect("127.0.0.1", 6379, null);
        // The three-argument client factory returns a new client per call, as
        // JedisSimpleClientFactoryTest shows.
        LockerFactory factory = new JedisLockerFactory(new JedisSimpleClientFactory("127.0.0.1", 6379, null), 60 * 1000, 200);

        ILocker locker = factory.getLocker(key);
        assertTrue(locker.lock());
        assertTrue(client.exists(key));
        locker.unlock();
        assertFalse(client.exists(key));
    }

    @Test
    public void lockersSharingKeptClientInThreads() throws Exception {
        // The last client-factory flag is true, so one client is shared by all eight threads at
        // once.
        LockerFactory factory = new JedisLockerFactory(new JedisSimpleClientFactory("127.0.0.1", 6379, null, 0, 0, false, true), 60 * 1000, 1000);
        ExecutorService pool = Executors.newFixedThreadPool(8);
        List<Future<Boolean>> results = new ArrayList<>();
        for (int t = 0; t < 8; t++) {
            // Each task has its own key, so the threads never compete for the same lock.
            String key = "evvibex:test:factory:" + t;
            results.add(pool.submit(() -> {
                for (int i = 0; i < 200; i++) {
                    // A new locker is taken from the shared factory on every iteration.
                    ILocker locker = factory.getLocker(key);
                    if (!locker.lock()) {
                        return false;
                    }
                    locker.unlock();
                }
                return true;
            }));
        }
        for (Future<Boolean> r : results) {
            // get() also rethrows any exception a task threw, wrapped in ExecutionException, so
            // errors fail the test as well as false results.
            assertTrue(r.get());
        }
    }
}
