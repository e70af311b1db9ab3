package com.renvovia.hushpuppy.sync;

import java.io.IOException;

/**
 * Each with* call returns a builder, so options can be chained before build().
 */
interface ISyncDataBuilder {

    public ISyncDataBuilder withCompression(final boolean compressionEnabled);

    public ISyncDataBuilder withValidation(final boolean validationEnabled);

    public ISyncData build() throws IOException, HeaderException;

}
