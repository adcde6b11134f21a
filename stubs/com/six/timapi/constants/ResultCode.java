// Stand-in for the TIM API, which no registry serves: only what WorldlineTimModule uses.
package com.six.timapi.constants;

public enum ResultCode {
    NOT_CONNECTED, CONNECTION_FAILED, CONNECTION_LOST, INVALID_STATE, INVALID_REQUEST, UNKNOWN_REFERENCE, USER_CANCEL, SYSTEM_ERROR
}
