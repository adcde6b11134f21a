// Stand-in for the TIM API, which no registry serves: only what WorldlineTimModule uses.
package com.six.timapi.constants;

public enum Guides {
    RETAIL, GASTRO
}
