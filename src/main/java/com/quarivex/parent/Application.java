/*
 * Holds no state: the constructor takes a string and a character sequence and keeps neither.
 */
package com.quarivex.parent;

class Application {
    public Application(String s, CharSequence subSequence) {
    }
}
