/*
 * Creates a new JedisLocker for each key, taking a client from the configured JedisClientFactory
 * and the configured expiry and wait times. Reentrancy still spans these separate lockers, since
 * JedisLocker tracks holders in static per-key maps. With keepInstance set on the client factory,
 * all lockers share one client, which JedisLocker synchronizes on.
 */
package com.evvibex.utils.locker;

import com.evvibex.utils.jedis.JedisClientFactory;
import com.evvibex.utils.jedis.JedisLocker;

/**
 * JedisClientFactory 锁的简单工厂
 */
public class JedisLockerFactory extends LockerFactory{

    public JedisLockerFactory() {
    }

    /**
     * expireMsecs is how long a Redis lock lives; timeoutMsecs is how long lock() keeps retrying.
     */
    public JedisLockerFactory(JedisClientFactory jedisClientFactory,
                              int expireMsecs,int timeoutMsecs
    ) {
        this();
        this.jedisClientFactory = jedisClientFactory;
        this.expireMsecs = expireMsecs;
        this.timeoutMsecs = timeoutMsecs;
    }

    @Override
    public ILocker getLocker(String lockKey) throws Exception {
        // The client factory is null after the no-argument constructor, so it must be set before
        // this call or it throws NullPointerException.
        return new JedisLocker(getJedisClientFactory().getJedisClient(), lockKey, expireMsecs, timeoutMsecs);
    }

    private JedisClientFactory jedisClientFactory=null;

    private int expireMsecs = 60 * 1000;    //锁超时 默认为1分钟
    private int timeoutMsecs = 10 * 1000;   //锁等待 默认为10秒

    public int getExpireMsecs() {
        return expireMsecs;
    }

    public void setExpireMsecs(int expireMsecs) {
        this.expireMsecs = expireMsecs;
    }

    public int getTimeoutMsecs() {
        return timeoutMsecs;
    }

    public void setTimeoutMsecs(int timeoutMsecs) {
        this.timeoutMsecs = timeoutMsecs;
    }

    public JedisClientFactory getJedisClientFactory() {
        return jedisClientFactory;
    }

    public void setJedisClientFactory(JedisClientFactory jedisClientFactory) {
        this.jedisClientFactory = jedisClientFactory;
    }
}
