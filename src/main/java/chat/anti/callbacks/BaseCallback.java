/*
 * Callback base whose start, finish and error hooks all do nothing unless overridden.
 */
package chat.anti.callbacks;

public abstract class BaseCallback {
    public void onStart(Object object) {
    }

    public void onFinish(Object object) {
    }

    public void onError(Object object) {
    }
}
