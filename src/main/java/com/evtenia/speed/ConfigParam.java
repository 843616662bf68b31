package com.evtenia.speed;

// Keys of PZNetworkConfig's values, by ordinal; PARAMS_COUNT counts them and stays last.
public enum ConfigParam {
    LOCAL_CACHE_SIZE,
    CONCURRENCY,
    CONNECT_TIMEOUT,
    READ_TIMEOUT,
    PARAMS_COUNT
}
