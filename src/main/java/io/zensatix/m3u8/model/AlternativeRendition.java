package io.zensatix.m3u8.model;

import j$.util.Optional;

import java.util.List;

/**
 * One alternative rendition of an HLS playlist; absent attributes are empty Optionals.
 */
public interface AlternativeRendition {
    static Builder builder() {
        return new Builder();
    };

    MediaType type();
    String groupId();
    String name();
    Optional<String> uri();

    Optional<String> language();

    Optional<String> assocLanguage();

    Optional<Boolean> defaultRendition();

    Optional<Boolean> autoSelect();

    Optional<Boolean> forced();

    Optional<String> inStreamId();

    List<String> characteristics();

    Optional<String> stableRenditionId();

    Optional<Channels> channels();

    /**
     * Adds nothing; all building logic comes from AlternativeRenditionBuilder.
     */
    class Builder extends AlternativeRenditionBuilder {
    }
}
