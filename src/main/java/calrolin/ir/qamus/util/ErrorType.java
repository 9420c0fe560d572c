/*
 * Classifies a Throwable into a category and maps each category to a localised error message
 * string. Each category lists the exact exception classes it matches. The no-space case matches on
 * the exception's message text instead of its class.
 */
package calrolin.ir.qamus.util;

import android.content.Context;

import org.apache.commons.lang3.ArrayUtils;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.TimeoutException;

import calrolin.ir.almonjed.R;

public enum ErrorType {

    UNKNOWN_ERROR(Exception.class),
    NETWORK_ERROR(UnknownHostException.class),
    CONNECTION_TIME_OUT_ERROR(TimeoutException.class, SocketTimeoutException.class),
    /**
     * This lists no classes, so it can only be returned by the message check in fromError.
     */
    NO_SPACE_LEFT_ON_DEVICE_ERROR();

    private Class<? extends Throwable>[] errors;

    ErrorType(Class<? extends Throwable>... errors) {
        this.errors = errors;
    }

    public static ErrorType fromError(Throwable throwable) {
        // This check runs first and covers any IOException whose message contains "space" in any
        // case, whatever its concrete class.
        if (throwable instanceof IOException && throwable.getMessage() != null
                && throwable.getMessage().toLowerCase().contains("space")) {
            return NO_SPACE_LEFT_ON_DEVICE_ERROR;
        }
        for (ErrorType errorType : ErrorType.values()) {
            // The match uses the exact runtime class, not instanceof. A subclass of a listed
            // exception, or any unlisted class, falls through to UNKNOWN_ERROR.
            if (ArrayUtils.contains(errorType.errors, throwable.getClass())) {
                return errorType;
            }
        }
        return UNKNOWN_ERROR;
    }

    public String getMessage(Context context) {
        // UNKNOWN_ERROR has no case in the switch, so it keeps this default message.
        int id = R.string.error_message_unknown;
        switch (this) {
            case NETWORK_ERROR:
                id = R.string.error_message_network;
                break;
            case CONNECTION_TIME_OUT_ERROR:
                id = R.string.error_message_connection_time_out;
                break;
            case NO_SPACE_LEFT_ON_DEVICE_ERROR:
                id = R.string.error_message_no_space_left_on_device;
                break;
        }
        return context.getString(id);
    }

}
