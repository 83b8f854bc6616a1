package tasks;

import android.app.Activity;

/**
 * Mode 0 finishes the activity it holds once a launch is done. Mode 7 ends the app with the
 * reason it holds.
 */
public final class ActionRunnable implements Runnable {
    public final int mode;
    public final Object target;

    public ActionRunnable(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                ((Activity) target).finish();
                break;
            case 7:
                throw new RuntimeException((String) target);
            // Any other mode does nothing.
            default:
                break;
        }
    }
}
