/*
 * Stand-in: the thread factory that SessionTokenStore names under emoji2's package, which emoji2
 * 1.4.0 does not ship under that name. It names each thread as given.
 */
package androidx.emoji2.text;

import java.util.concurrent.ThreadFactory;

public final class a_2 implements ThreadFactory {
    private final String name;

    public a_2(String name) {
        this.name = name;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        return new Thread(runnable, name);
    }
}
