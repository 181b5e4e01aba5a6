package com.dranotia.android.skep.worker.util;

import java.util.ArrayList;

/**
 * The app's own record of the screens moved to since SplashActivity made the stack, by class name.
 */
public class ActivityStackManager {
    private static ActivityStackManager mInstance;

    private ArrayList<String> stack;

    public static ActivityStackManager getInstance() {
        if (mInstance == null) {
            synchronized (ActivityStackManager.class) {
                if (mInstance == null) {
                    mInstance = new ActivityStackManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * Starts a new, empty stack (SplashActivity, on every launch).
     */
    public synchronized void makeStack() {
        stack = new ArrayList<>();
    }

    public synchronized void addStack(String className) {
        if (stack == null) makeStack();
        stack.add(className);
    }

    /**
     * Removes the newest entry, if any.
     */
    public synchronized void popStack() {
        if (stack != null && !stack.isEmpty()) stack.remove(stack.size() - 1);
    }

    /**
     * False until makeStack has run in this process, that is when no launch went through Splash.
     */
    public synchronized boolean hasStack() {
        return stack != null;
    }
}
