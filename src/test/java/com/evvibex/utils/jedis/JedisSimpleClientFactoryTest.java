/*
 * Checks that a factory built with the last flag true hands out the same client on every call and
 * authenticates to the password-protected server on 6380, while the three-argument form returns a
 * new client on each call.
 */
package com.evvibex.utils.jedis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import redis.clients.jedis.Jedis;

public class JedisSimpleClientFactoryTest {

    @Test
    public void keepInstanceOrNot() throws Exception {
        JedisClientFactory kept = new JedisSimpleClientFactory("127.0.0.1", 6380, "evvibex", 0, 0, false, true);
        assertSame(kept.getJedisClient(), kept.getJedisClient());
        assertEquals("PONG", ((Jedis) kept.getJedisClient()).ping());

        JedisClientFactory fresh = new JedisSimpleClientFactory("127.0.0.1", 6379, null);
        assertNotSame(fresh.getJedisClient(), fresh.getJedisClient());
    }
}
