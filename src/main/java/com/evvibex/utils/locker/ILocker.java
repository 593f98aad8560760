package com.evvibex.utils.locker;

/**
 * 可重入锁接口
 */
public interface ILocker {

    /**
     * 获取锁
     * @return 成功返回 true, 否则返回 false
     */
    boolean lock();

    /**
     * 释放锁
     */
    void unlock();
}
