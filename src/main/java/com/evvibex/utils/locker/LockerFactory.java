/*
 * Abstract source of ILocker instances, each looked up by key.
 */
package com.evvibex.utils.locker;

/**
 * 可重入锁获取接口
 */
public abstract class LockerFactory {
    public abstract ILocker getLocker(String key) throws Exception;
}
