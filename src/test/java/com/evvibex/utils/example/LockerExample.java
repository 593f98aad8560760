/*
 * Shows one lock round trip against a single Redis server, taking host, port, key and an optional
 * password as arguments. It locks the key, prints the raw value stored under it, unlocks, and
 * prints whether the key was removed.
 */
package com.evvibex.utils.example;

import com.evvibex.utils.jedis.JedisSimpleClientFactory;
import com.evvibex.utils.locker.ILocker;
import com.evvibex.utils.locker.JedisLockerFactory;

import redis.clients.jedis.JedisCommands;

/**
 * 示例：LockerExample host port key [password]
 */
public class LockerExample {

    public static void main(String[] args) throws Exception {
        // The password is optional; with only three arguments null is passed.
        String password = args.length > 3 ? args[3] : null;
        //保持唯一实例，锁和查看共用一个客户端
        JedisSimpleClientFactory clientFactory = new JedisSimpleClientFactory(
                args[0], Integer.parseInt(args[1]), password, 0, 0, false, true);
        JedisLockerFactory lockerFactory = new JedisLockerFactory(clientFactory, 60 * 1000, 10 * 1000);
        JedisCommands client = clientFactory.getJedisClient();

        ILocker locker = lockerFactory.getLocker(args[2]);
        System.out.println("locked: " + locker.lock());
        System.out.println("value: " + client.get(args[2]));
        locker.unlock();
        // exists is true while the key is present, so the negation prints true once unlock has
        // deleted it.
        System.out.println("key gone: " + !client.exists(args[2]));
    }
}
