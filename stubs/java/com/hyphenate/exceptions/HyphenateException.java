// Stand-in for the Hyphenate IM SDK's HyphenateException (not served): a failed IM call, with the server's code.
package com.hyphenate.exceptions;

public class HyphenateException extends Exception {
    public HyphenateException(String description) {
        super(description);
    }
}
