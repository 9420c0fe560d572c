/*
 * Immutable outcome of an operation. It holds either success data or a failure throwable, plus an
 * optional message. Factory methods are the only way to build one, and each sets the success flag
 * its caller later checks.
 */
package calrolin.ir.qamus.util;

import android.content.Context;

/**
 * Holds result of an action that returns some data as response.
 */
public class Result<T> {

    private T data;

    private Throwable throwable;

    private String message;

    private boolean success;

    /**
     * The private constructor forces callers through the factories, so the success flag is always
     * set deliberately.
     */
    private Result() {
    }

    public static <T> Result<T> success(T result) {
        // A success built this way has a null message.
        return success(result, null);
    }

    public static <T> Result<T> success(T result, String message) {
        Result<T> response = new Result<>();
        response.success = true;
        response.data = result;
        response.message = message;
        return response;
    }

    public static <T> Result<T> failure(Throwable throwable, Context context) {
        Result<T> response = new Result<>();
        response.success = false;
        response.throwable = throwable;
        // The message is the localised text for the throwable's ErrorType, so a Context is
        // required.
        response.message = ErrorType.fromError(throwable).getMessage(context);
        return response;
    }

    /**
     * A failure built this way has a null throwable, so error handlers must tolerate a null
     * getThrowable.
     */
    public static <T> Result<T> failure(String message) {
        Result<T> response = new Result<>();
        response.success = false;
        response.message = message;
        return response;
    }

    public boolean isSuccess() {
        return success;
    }

    public T getData() {
        return data;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public String getMessage() {
        return message;
    }
}
