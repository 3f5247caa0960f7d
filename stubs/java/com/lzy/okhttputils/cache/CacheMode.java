// Stand-in for lzy okhttputils 1.x (not served): the cache modes the app sets.
package com.lzy.okhttputils.cache;

public enum CacheMode {
    DEFAULT
}
