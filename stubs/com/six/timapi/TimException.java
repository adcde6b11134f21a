// Stand-in for the TIM API, which no registry serves: only what WorldlineTimModule uses.
package com.six.timapi;

import com.six.timapi.constants.ResultCode;

/** A failed request: the terminal's result code and message, or the link's. */
public class TimException extends Exception {
    private final ResultCode resultCode;
    private final String errorMessage;

    public TimException(ResultCode resultCode, String errorMessage) {
        super(resultCode + ": " + errorMessage);
        this.resultCode = resultCode;
        this.errorMessage = errorMessage;
    }

    public ResultCode getResultCode() {
        return resultCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
