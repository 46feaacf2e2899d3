package com.draribex.plugin.manifest.DASH.parser;

import java.io.IOException;

/**
 * Thrown when a manifest or a date in it can't be parsed.
 */
public class ParserException extends IOException {

    public ParserException(String message, Throwable cause) {
        super(message, cause);
    }

    public static ParserException createForMalformedManifest(String message, Throwable cause) {
        return new ParserException(message, cause);
    }
}
