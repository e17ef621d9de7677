/*
 * Stand-in for the Xiaomi MiPush SDK's LoggerInterface, written from the app's calls
 * (MyApplication installs one through Logger.setLogger). The SDK is not served by any registry
 * this build can reach.
 *
 * What it does: the hook through which the push stand-in (MiPushClient) reports what it does.
 */
package com.xiaomi.channel.commonutils.logger;

public interface LoggerInterface {

    void log(String content);

    void log(String content, Throwable t);
}
