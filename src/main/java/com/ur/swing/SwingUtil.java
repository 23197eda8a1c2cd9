package com.ur.swing;

import java.awt.EventQueue;
import java.lang.reflect.InvocationTargetException;

public final class SwingUtil {

    private SwingUtil() {
    }

    /**
     * Runs the runnable on the Swing event thread and waits for it; at once when already there.
     * What the runnable throws is thrown again here.
     */
    public static void invokeAndWait(Runnable runnable) {
        if (EventQueue.isDispatchThread()) {
            runnable.run();
            return;
        }
        try {
            EventQueue.invokeAndWait(runnable);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof Error)
                throw (Error) e.getCause();
            throw (RuntimeException) e.getCause();
        }
    }
}
