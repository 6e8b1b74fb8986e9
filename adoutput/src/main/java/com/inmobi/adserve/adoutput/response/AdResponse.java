/*
 * Holds a finished ad response made of body bytes, content type, HTTP-style status code, charset
 * and headers. Callers get a Builder from newBuilder, set values in any order, then call build,
 * which copies the builder's current values into the final fields. Lombok generates toString,
 * equals and hashCode from every field.
 */
package com.inmobi.adserve.adoutput.response;

import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableMap;

import java.nio.charset.Charset;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@ToString
@EqualsAndHashCode
public final class AdResponse {

    private final byte[] outputBytes;
    @Getter
    private final String contentType;
    @Getter
    private final int statusCode;
    @Getter
    private final Charset charset;
    @Getter
    private final ImmutableMap<String, String> headerMap;

    public static Builder newBuilder() {

        return new Builder();
    }

    /**
     * The header map is frozen here, so headers added to the same builder afterwards only show up
     * in later builds.
     */
    private AdResponse(final Builder builder) {

        this.outputBytes = builder.outputBytes;
        this.charset = builder.charset;
        this.contentType = builder.contentType;
        this.statusCode = builder.statusCode;
        this.headerMap = builder.headerMapBuilder.build();
    }

    public byte[] getOutputBytes() {

        return outputBytes;
    }

    public static final class Builder {

        private byte[] outputBytes;
        private String contentType;
        private Charset charset;
        /**
         * The status stays 200 unless setStatusCode is called.
         */
        private int statusCode = 200;
        private final ImmutableMap.Builder<String, String> headerMapBuilder = new ImmutableMap.Builder<>();

        private Builder() {

        }

        public Builder setOutputBytes(final byte [] outputBytes) {

            this.outputBytes = outputBytes;
            return this;
        }

        public Builder setContentType( final String contentType ) {

            this.contentType = contentType;
            return this;
        }

        public Builder setCharset( final Charset charset ) {

            this.charset = charset;
            return this;
        }

        public Builder setStatusCode ( final int statusCode ) {

            this.statusCode = statusCode;
            return this;
        }

        /**
         * Sets the body bytes and the charset together as UTF-8, replacing any earlier
         * setOutputBytes or setCharset. Calling setCharset afterwards changes only the charset,
         * not the bytes.
         */
        public Builder setOutputString( final String outputString ) {

             this.outputBytes = outputString.getBytes(Charsets.UTF_8);
             this.charset = Charsets.UTF_8;
             return this;
        }

        /**
         * Putting the same key twice makes build throw, because ImmutableMap rejects duplicate
         * keys, and Guava rejects a null key or value at put.
         */
        public Builder setHeader( final String key, final String value ) {
            this.headerMapBuilder.put(key, value);
            return this;
        }

        public AdResponse build() {

            return new AdResponse(this);
        }
    }

}
