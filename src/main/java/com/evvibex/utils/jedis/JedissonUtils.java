/*
 * Static helpers that open either a single Jedis connection, authenticated when a password is
 * given, or a JedisCluster seeded from one address or a semicolon-separated node list. Each
 * variant replaces timeouts and attempt counts of 0 or less with the public static defaults, and a
 * null pool config with a new JedisPoolConfig. The short overloads pass zeros and null to fall
 * through to those defaults.
 */
package com.evvibex.utils.jedis;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPoolConfig;

/**
 * jedisson的redis连接操作
 */
public class JedissonUtils {

    /**
     * Public and mutable; each connect call reads them at call time, so changing them affects
     * later connections.
     */
    public static int SO_TIMEOUT = 3000;
    public static int CONNECTION_TIMEOUT = 15000;
    public static int MAX_ATTEMPTS = 5;

    public static Jedis connect(String host, int port, String password) throws IOException {
        // Zeros select the default timeouts; SSL is off.
        return connect(host, port, password, 0, 0, false);
    }

    public static Jedis connect(String host, int port, String password, int connectionTimeout, int soTimeout, boolean ssl) throws IOException {

        if(connectionTimeout <= 0) {
            connectionTimeout = CONNECTION_TIMEOUT;
        }
        if(soTimeout <= 0) {
            soTimeout = SO_TIMEOUT;
        }

        Jedis jedis = new Jedis(host, port, connectionTimeout, soTimeout, ssl);

        // A null or empty password skips AUTH; any reply other than "OK" raises IOException.
        if (!isEmpty(password)) {
            String r = jedis.auth(password);
            if (!("OK".equals(r))) {
                throw new IOException("Redis authorize error!");
            }
        }
        return jedis;
    }

    public static JedisCluster connectCluster(String host, int port, String password) throws IOException {
        return connectCluster(host, port, password, 0, 0, 0, null);
    }

    public static JedisCluster connectCluster(String host, int port, String password,
                                              int connectionTimeout, int soTimeout, int maxAttempts,
                                              JedisPoolConfig conf
    ) throws IOException {
        if(conf==null) {
            conf = new JedisPoolConfig();
        }

        if(connectionTimeout <= 0) {
            connectionTimeout = CONNECTION_TIMEOUT;
        }
        if(soTimeout <= 0) {
            soTimeout = SO_TIMEOUT;
        }
        if(maxAttempts <= 0) {
            maxAttempts = MAX_ATTEMPTS;
        }

        HostAndPort addr=new HostAndPort(host, port);
        JedisCluster jedis = null;
        // An empty password picks the JedisCluster constructor without a password.
        if (isEmpty(password)) {
            jedis = new JedisCluster(addr, connectionTimeout, soTimeout, maxAttempts, conf);
        } else {
            jedis = new JedisCluster(addr, connectionTimeout, soTimeout, maxAttempts, password, conf);
        }

        return jedis;
    }

    public static JedisCluster connectCluster(String nodes, String password) throws IOException {
        return connectCluster(nodes,password, 0, 0, 0, null);
    }

    public static JedisCluster connectCluster(String nodes, String password,
                                              int connectionTimeout, int soTimeout, int maxAttempts,
                                              JedisPoolConfig conf
    ) throws IOException {
        if(conf==null) {
            conf = new JedisPoolConfig();
        }

        if(connectionTimeout <= 0) {
            connectionTimeout = CONNECTION_TIMEOUT;
        }
        if(soTimeout <= 0) {
            soTimeout = SO_TIMEOUT;
        }
        if(maxAttempts <= 0) {
            maxAttempts = MAX_ATTEMPTS;
        }

        // For example "hostA:7000;hostB:7001" gives two nodes; entries of four characters or fewer
        // are skipped, and repeated host:port pairs collapse in the set.
        String[] nodeAry = nodes.split(";");
        Set<HostAndPort> nodesSet=new HashSet<HostAndPort>();
        for(int i=0;i<nodeAry.length;i++){
            if(!isEmpty(nodeAry[i]) && nodeAry[i].length()>4){
                nodesSet.add(parseHostAndPort(nodeAry[i]));
            }
        }

        JedisCluster jedis = null;
        if (isEmpty(password)) {
            jedis = new JedisCluster(nodesSet, connectionTimeout, soTimeout, maxAttempts, conf);
        } else {
            jedis = new JedisCluster(nodesSet, connectionTimeout, soTimeout, maxAttempts, password, conf);
        }

        return jedis;
    }

    public static HostAndPort parseHostAndPort(String node){
        // "hostA:7000" gives host hostA, port 7000; a missing port becomes 0, and a non-numeric
        // one throws NumberFormatException.
        String[] hp = node.split(":");
        String host = hp.length > 0 ? hp[0] : "";
        int port = hp.length > 1 ? Integer.parseInt(hp[1]) : 0;
        return new HostAndPort(host, port);
    }

    private static boolean isEmpty(Object o) {
        // Concatenating with "" tests the value's string form, so null and any object printing as
        // empty count as empty.
        return o == null || "".equals("" + o);
    }
}
