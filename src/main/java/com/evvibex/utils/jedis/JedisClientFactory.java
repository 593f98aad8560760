/*
 * Base type for suppliers of a Jedis command client; a subclass such as JedisSimpleClientFactory
 * reads keepInstance to choose between reusing one client and opening a new one per call.
 */
package com.evvibex.utils.jedis;

import redis.clients.jedis.JedisCommands;

/**
 * 简单工厂，用于提供jedis客户端实例
 */
public abstract class JedisClientFactory {

    /**
     * 是否保持唯一实例(单例，提高效率)
     */
    private boolean keepInstance = false;

    public boolean isKeepInstance() {
        return keepInstance;
    }

    public void setKeepInstance(boolean keepInstance) {
        this.keepInstance = keepInstance;
    }

    public abstract JedisCommands getJedisClient() throws Exception;
}
