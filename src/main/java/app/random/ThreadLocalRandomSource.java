package app.random;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import lc.m_2;

public final class ThreadLocalRandomSource extends pc.a_2 {
    @Override
    public Random d() {
        // Each thread gets its own generator, so the returned Random must not be handed to other
        // threads.
        ThreadLocalRandom current = ThreadLocalRandom.current();
        m_2.d(current, "current(...)");
        return current;
    }

}
