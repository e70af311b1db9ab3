/*
 * Builds ISyncData; each with-method returns an ISyncDataBuilder so header and decryption options
 * chain before build.
 */
package com.renvovia.hushpuppy.sync;

import java.io.IOException;

interface ISyncDataBuilder {

    public ISyncDataBuilder withHeader(final boolean headerEnabled);

    public ISyncDataBuilder withDecryption(final boolean decryptionEnabled);

    public ISyncData build() throws IOException, HeaderException;

}
