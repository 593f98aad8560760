/*
 * Opens single-node Jedis connections from stored host, port, password, timeouts and ssl flag.
 * getJedisClient returns the cached connection when keepInstance is set and one exists; otherwise
 * it connects again and caches the new one, replacing the old reference.
 */
package com.evvibex.utils.jedis;

import redis.clients.jedis.JedisCommands;

/**
 * 简单工厂，用于提供jedis客户端实例(可直接继承)
 */
public class JedisSimpleClientFactory extends JedisClientFactory {

    public JedisSimpleClientFactory(){
    }

    public JedisSimpleClientFactory(String host,int port,String password,
                                    int connectionTimeout,int soTimeout,boolean ssl,
                                    boolean keepInstance
    ){
        this();
        this.setKeepInstance(keepInstance);
        // The no-argument constructor leaves host null and port 0, so these fields must be set
        // before connecting.
        this.host=host;
        this.port=port;
        this.password=password;

        this.connectionTimeout=connectionTimeout;
        this.soTimeout=soTimeout;
        this.ssl=ssl;
    }

    public JedisSimpleClientFactory(String host,int port,String password
    ){
        this();
        this.host=host;
        this.port=port;
        this.password=password;
    }

    private JedisCommands instance = null;

    private String host;
    private int port;

    private String password;

    @Override
    public JedisCommands getJedisClient() throws Exception {
        // With keepInstance false, every call opens a new connection and instance only ever holds
        // the latest one.
        if (instance != null && isKeepInstance()) {
            return instance;
        }
        instance = JedissonUtils.connect(host, port, password, connectionTimeout, soTimeout, ssl);
        return instance;
    }

    /**
     * Copied from JedissonUtils defaults when the object is built; values of 0 or less are swapped
     * for the current defaults inside connect.
     */
    private int connectionTimeout = JedissonUtils.CONNECTION_TIMEOUT;
    private int soTimeout = JedissonUtils.SO_TIMEOUT;
    private boolean ssl;

}
