/*
 * Checked exception that carries a message about an invalid sync file header.
 */
package com.renvovia.hushpuppy.sync;

final class HeaderException extends Exception {

    private static final long serialVersionUID = 1L;

    HeaderException(String str) {
        super(str);
    }
}
