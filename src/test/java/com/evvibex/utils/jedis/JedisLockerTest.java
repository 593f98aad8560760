/*
 * Integration tests for JedisLocker against a local Redis on 6379 and a cluster on 7000 and 7001.
 * They check several behaviours: the stored value is a future millisecond time with a TTL, and one
 * locker may lock twice but needs two unlocks before the key goes. A second locker is refused
 * while the key is held, and a stored time already past is taken over. Unlocking after expiry
 * leaves another owner's value in place.
 */
package com.evvibex.utils.jedis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Executors;

import org.junit.Test;

import redis.clients.jedis.JedisCommands;

public class JedisLockerTest {

    //在另一个线程里加锁再释放，返回是否拿到锁
    private static boolean lockInOtherThread(JedisLocker locker) throws Exception {
        // The attempt runs on a new single thread, so it comes from a thread other than the
        // test's; get() blocks until that thread returns.
        return Executors.newSingleThreadExecutor().submit(() -> {
            boolean got = locker.lock();
            locker.unlock();
            return got;
        }).get();
    }

    @Test
    public void lockReenterUnlockAndTakeOver() throws Exception {
        String key = "evvibex:test:locker";
        JedisCommands client = JedissonUtils.connect("127.0.0.1", 6379, null);
        // Clears any key left by an earlier run, so the first lock does not start out refused.
        client.del(key);
        JedisLocker locker = new JedisLocker(client, key, 60 * 1000, 200);
        JedisLocker other = new JedisLocker("127.0.0.1", 6379, null, key, 60 * 1000, 200);

        assertTrue(locker.lock());
        assertTrue(Long.parseLong(client.get(key)) > System.currentTimeMillis());
        assertTrue(client.pttl(key) > 0);
        // Locking again on the same locker while it is held succeeds, and the key survives the
        // first unlock below, so the holds are counted.
        assertTrue(locker.lock());
        assertFalse(lockInOtherThread(other));
        locker.unlock();
        assertTrue(client.exists(key));
        locker.unlock();
        assertFalse(client.exists(key));
        assertTrue(lockInOtherThread(other));
        assertFalse(client.exists(key));

        //存储的时间已过期，锁被接管
        client.set(key, "1");
        assertTrue(locker.lock());
        assertTrue(Long.parseLong(client.get(key)) > System.currentTimeMillis());
        locker.unlock();
        assertFalse(client.exists(key));
    }

    @Test
    public void unlockAfterExpiryKeepsOtherOwnersLock() throws Exception {
        String key = "evvibex:test:locker:expired";
        JedisCommands client = JedissonUtils.connect("127.0.0.1", 6379, null);
        client.del(key);
        JedisLocker locker = new JedisLocker(client, key, 100, 200);

        assertTrue(locker.lock());
        // 150 ms is longer than the 100 ms lifetime given to this locker, so the lock has expired
        // before the value is replaced.
        Thread.sleep(150);
        //锁已过期，被另一进程接管后，原持有者释放不能删掉对方的锁
        String otherValue = String.valueOf(System.currentTimeMillis() + 60 * 1000);
        // getSet replaces the stored time in the way a taking-over process would.
        client.getSet(key, otherValue);
        locker.unlock();
        assertEquals(otherValue, client.get(key));
        client.del(key);
    }

    @Test
    public void lockOnCluster() throws Exception {
        String key = "evvibex:test:locker:cluster";
        // The cluster locker is built from a semicolon-separated node list, while the checking
        // client connects through one seed node.
        JedisLocker locker = new JedisLocker("127.0.0.1:7000;127.0.0.1:7001", null, key, 60 * 1000, 200);
        JedisCommands client = JedissonUtils.connectCluster("127.0.0.1", 7000, null);

        assertTrue(locker.lock());
        assertTrue(client.exists(key));
        locker.unlock();
        assertFalse(client.exists(key));
    }
}
