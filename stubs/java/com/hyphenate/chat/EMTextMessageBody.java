// Stand-in for the Hyphenate IM SDK's EMTextMessageBody (not served): a text message's text.
package com.hyphenate.chat;

/**
 * Unlike the SDK, no EMMessageBody superclass.
 */
public class EMTextMessageBody {
    private String message;

    public EMTextMessageBody(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
