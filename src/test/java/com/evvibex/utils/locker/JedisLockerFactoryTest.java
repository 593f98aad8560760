package com.evvibex.utils.locker;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evvibex.utils.jedis.JedisSimpleClientFactory;
import com.evvibex.utils.jedis.JedissonUtils;

import org.junit.Test;

import redis.clients.jedis.Jedis;

public class JedisLockerFactoryTest {

    @Test
    public void getLockerLocksTheKey() throws Exception {
        String key = "evvibex:test:factory";
        Jedis client = JedissonUtils.connect("127.0.0.1", 6379, null);
        LockerFactory factory = new JedisLockerFactory(new JedisSimpleClientFactory("127.0.0.1", 6379, null), 60 * 1000, 200);

        ILocker locker = factory.getLocker(key);
        assertTrue(locker.lock());
        assertTrue(client.exists(key));
        locker.unlock();
        assertFalse(client.exists(key));
    }
}
