/*
 * Holds one generic server reply: two integer codes, a message and a guid, set once in the
 * constructor and read through getters by callers of API's APIGeneric-typed calls.
 */
package com.quarivex.parent;

class APIGeneric {
    private final int code;
    private final int rcode;
    private final String message;
    private final String guid;

    public APIGeneric(int code, int rcode, String message, String guid)
    {
        this.code = code;
        this.rcode = rcode;
        this.message = message;
        this.guid = guid;
    }

    public int getCode()
    {
        return this.code;
    }

    public String getGuid()
    {
        return this.guid;
    }

    public String getMessage()
    {
        return this.message;
    }

    public int getRCode()
    {
        return this.rcode;
    }
}
