/*
 * Tests the connection helpers. These cover single-node connects with and without a password (a
 * wrong password must throw), cluster connects from one seed node and from a semicolon list, and
 * host:port parsing. Data written through one cluster client is read back through the other.
 */
package com.evvibex.utils.jedis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.JedisCluster;

public class JedissonUtilsTest {

    @Test
    public void connectWithAndWithoutPassword() throws Exception {
        assertEquals("PONG", JedissonUtils.connect("127.0.0.1", 6379, null).ping());
        assertEquals("PONG", JedissonUtils.connect("127.0.0.1", 6380, "evvibex").ping());
        assertThrows(Exception.class, () -> JedissonUtils.connect("127.0.0.1", 6380, "wrong"));
    }

    @Test
    public void connectClusterFromNodeAndNodeList() throws Exception {
        JedisCluster one = JedissonUtils.connectCluster("127.0.0.1", 7000, null);
        // The empty entry between two semicolons is part of the input, so the list parser must
        // skip it rather than fail.
        JedisCluster list = JedissonUtils.connectCluster("127.0.0.1:7000;127.0.0.1:7001;;127.0.0.1:7002", null);
        //hash tag a、b、c 分别落在三个节点上
        for (String tag : new String[]{"a", "b", "c"}) {
            // Redis cluster hashes only the text inside braces, so each key's slot depends on its
            // tag alone.
            String key = "evvibex:test:cluster:{" + tag + "}";
            one.set(key, tag);
            // Reading through the other client shows that both connections reach the same cluster
            // data.
            assertEquals(tag, list.get(key));
            list.del(key);
        }

        HostAndPort hp = JedissonUtils.parseHostAndPort("127.0.0.1:7001");
        assertEquals("127.0.0.1", hp.getHost());
        assertEquals(7001, hp.getPort());
    }
}
