package calrolin.ir.qamus.util;

/**
 * Callback for handling result of callable functions.
 */
public interface ResultCallback<T> {

    /**
     * called when an callable functions executed successfully.
     *
     * @param data data passed to callback
     * @param message some message
     */
    void onSuccess(T data, String message);

    /**
     * called when an error occurred while running a callable functions.
     *
     * @param throwable the throwable thrown while running the function
     * @param message a message
     */
    void onError(Throwable throwable, String message);
}
