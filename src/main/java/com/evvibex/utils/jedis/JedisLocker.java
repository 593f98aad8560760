/*
 * Implements a reentrant distributed lock in two layers: a JVM-wide static table records which
 * thread holds each key and how many times it re-entered, so only the outermost lock and unlock
 * reach Redis. In Redis the lock is a key holding an absolute expiry timestamp, written with SET
 * NX PX; if the key already holds a timestamp in the past, it is taken over with GETSET, provided
 * the old value still matches what was read. Failed attempts sleep a random 30 to 69 ms and retry
 * until timeoutMsecs is used up. Release deletes the key only while it still holds this instance's
 * own timestamp.
 */
package com.evvibex.utils.jedis;

import com.evvibex.utils.locker.ILocker;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import redis.clients.jedis.JedisCommands;

/**
 * 基于redis的分布式锁 包括同一jvm实例锁判断
 */
public class JedisLocker implements ILocker {

    /**
     * May be shared with other lockers, so every Redis call below synchronizes on it.
     */
    private JedisCommands client;

    //获取锁的重试频率
    private static final int ACQUIRY_RESOLUTION_MILLIS_MIN = 30;
    private static final int ACQUIRY_RESOLUTION_MILLIS_MAX = 70;

    private String lockKey;
    private int expireMsecs = 60 * 1000;    //锁超时 默认为1分钟
    private int timeoutMsecs = 10 * 1000;   //锁等待 默认为10秒

    /**
     * Set only when this instance won the key in Redis; an instance that got in only through
     * thread reentrancy keeps it false and never deletes the key.
     */
    private volatile boolean locked = false;
    private String lockValue;   //自己写入的锁值

    public JedisLocker(String host, int port, String password, String lockKey, int expireMsecs, int timeoutMsecs) throws IOException {
        this(JedissonUtils.connect(host, port, password), lockKey, expireMsecs, timeoutMsecs);
    }

    /**
     * nodes is a semicolon-separated host:port list, parsed by JedissonUtils.connectCluster.
     */
    public JedisLocker(String nodes, String password, String lockKey, int expireMsecs, int timeoutMsecs) throws IOException {
        this(JedissonUtils.connectCluster(nodes, password), lockKey, expireMsecs, timeoutMsecs);
    }

    public JedisLocker(JedisCommands client,
                       String lockKey, int expireMsecs, int timeoutMsecs) throws IOException {
        this.client = client;
        this.lockKey = lockKey;
        this.expireMsecs = expireMsecs;
        this.timeoutMsecs = timeoutMsecs;
    }

    /**
     * Keeps the field defaults of 60 s expiry and 10 s wait.
     */
    public JedisLocker(JedisCommands client,
                       String lockKey) throws IOException {
        this.client = client;
        this.lockKey = lockKey;
    }

    private Random random = new Random();

    /**
     * Returns a value in [min, max): with 30 and 70, nextDouble()*40 truncates to 0..39, giving
     * 30..69.
     */
    protected int getRandomInt(int min,int max){
        return min+(int)(random.nextDouble()*(max-min));
    }

    //使用redis来获取锁
    protected synchronized boolean lockRedis() {
        // Wait budget in ms, reduced by each sleep; with timeoutMsecs 0 the loop still makes one
        // attempt before the budget goes negative.
        int timeout = timeoutMsecs;

        while (timeout >= 0) {
            // For example, now = 1000 and expireMsecs = 60000 stores "61001".
            long expires = System.currentTimeMillis() + expireMsecs + 1;
            String expiresStr = String.valueOf(expires);

            if (setNX(lockKey, expiresStr)) {
                lockValue = expiresStr;
                locked = true;
                return true;
            }
            // If the key vanished after the failed SET, this is null and the loop just sleeps and
            // retries.
            String currentValueStr = get(lockKey);
            // A past timestamp means the holder's expiry has passed while the key still exists,
            // since its Redis TTL runs one second longer; a non-numeric value makes parseLong
            // throw NumberFormatException.
            if (currentValueStr != null && Long.parseLong(currentValueStr) < System.currentTimeMillis()) {

                String oldValueStr = getSet(lockKey, expiresStr);
                // If another contender swapped first, the returned value differs from the one
                // read, so this attempt loses and keeps waiting.
                if (oldValueStr != null && oldValueStr.equals(currentValueStr)) {
                    lockValue = expiresStr;
                    locked = true;
                    return true;
                }
            }
            int iSleep = getRandomInt(ACQUIRY_RESOLUTION_MILLIS_MIN,ACQUIRY_RESOLUTION_MILLIS_MAX);
            timeout -= iSleep;

            try {
                Thread.sleep(iSleep);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    //释放redis上的锁
    protected synchronized void unlockRedis() {
        if(locked) {
            //锁已过期被他人取得时不删
            if(lockValue.equals(get(lockKey))) {
                deleteKey(lockKey);
            }
            locked = false;
        }
    }

    //clear key
    private synchronized void deleteKey(String key) {
        synchronized (client) {
            client.del(key);
        }
    }

    //redis -- getSet
    private synchronized String getSet(String key, String value) {
        synchronized (client) {
            return client.getSet(key, value);
        }
    }

    //redis -- get
    private String get(String key) {
        synchronized (client) {
            return client.get(key);
        }
    }

    //redis -- setNx
    private synchronized boolean setNX(String key, String value) {

        //使用原子操作，过期单位为毫秒(PX)；客户端可能被多个锁共用，按客户端同步
        synchronized (client) {
            // The reply is "OK" only when the key was absent. TTL is expireMsecs + 1000, e.g.
            // 61000 ms for 60000, so Redis drops an abandoned key only after the stale-timestamp
            // takeover has become possible.
            return "OK".equals(client.set(key, value, "NX", "PX", expireMsecs + 1000));
        }
    }


    //=================================================
    //jvm变量锁，判断同一线程id！


    private static Object MapLocker=new Object();
    /**
     * Static, so shared by every JedisLocker in the JVM and keyed only by lock key; LockedBy holds
     * the owner thread id and LockedDeep counts re-entries beyond the first hold, both guarded by
     * MapLocker.
     */
    private static Map<String,String> LockedBy=new HashMap<>();
    private static Map<String,Integer> LockedDeep=new HashMap<>();

    /**
     * Positive, so unlock's c <= 0 test fails and Redis is left alone when the current thread does
     * not own the key.
     */
    static final int INVALID_COUNT=Integer.MAX_VALUE;

    protected static String currentThreadId(){
        return "" + Thread.currentThread().getId();
    }

    /**
     * 尝试获取锁，同一线程获取锁深度自动加1
     * @return 成功返回true, 否则false
     */
    protected static boolean tryLock(String key){
        String cid=currentThreadId();

        synchronized (MapLocker){

            if(LockedBy.containsKey(key)){
                String byId=LockedBy.get(key);
                if(cid.equals(byId)){
                    // A key held by another thread, or not held at all, falls through to false,
                    // sending the caller to Redis.
                    int c=LockedDeep.get(key);
                    LockedDeep.put(key,c+1);

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * 尝试释放锁，同一线程释放锁深度--
     * 返回深度，如果大于0，表示仍不需要释放Redis锁
     * @return 成功返回锁深度, 否则返回 INVALID_COUNT
     */
    protected static int tryUnlock(String key){
        String cid=currentThreadId();

        synchronized (MapLocker){

            if(LockedBy.containsKey(key)){
                String byId=LockedBy.get(key);
                if(cid.equals(byId)){
                    int c=LockedDeep.get(key);
                    LockedDeep.put(key,c-1);

                    // c is the depth before decrement, so 0 means this was the outermost unlock
                    // and the entries are dropped.
                    if(c<=0){
                        LockedBy.remove(key);
                        LockedDeep.remove(key);
                    }

                    return c;
                }
            }
        }

        return INVALID_COUNT;
    }

    /**
     * Called after a Redis win; depth 0 means a single hold, and any earlier entry for the key is
     * overwritten.
     */
    protected static void LockedByMe(String key){
        String cid=currentThreadId();

        synchronized (MapLocker) {
            LockedBy.put(key, cid);
            LockedDeep.put(key, 0);
        }
    }

    //=================================================

    /**
     * 获取分布式锁
     * @return 获取成功返回 true, 否则返回 false
     */
    @Override
    public synchronized boolean lock() {

        // The same thread re-enters without Redis, even when the hold came from another locker for
        // the same key.
        if(tryLock(lockKey)){
            return true;
        }

        boolean ret = lockRedis();
        if(ret) {
            LockedByMe(lockKey);
        }

        return ret;

    }

    /**
     * 释放分布式锁
     */
    @Override
    public synchronized void unlock() {
        // Trace: lock, lock gives depth 1; unlock returns 1 and keeps the Redis key; the next
        // unlock returns 0 and releases it.
        int c = tryUnlock(lockKey);
        if(c<=0) {
            unlockRedis();
        }

    }
}
