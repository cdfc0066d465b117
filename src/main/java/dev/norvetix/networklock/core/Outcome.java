/*
 * Maps every token-check result to one of five player-facing reject codes, each with a short id
 * and a message key. Several failure reasons share one code, so a player only learns a coarse
 * category. Backends build kick text from a code through backendMessage, and fromKickText reads
 * that text back to choose the configured message, so both sides depend on the same BUILT_IN_TEXT
 * and ids.
 */
package dev.norvetix.networklock.core;

/**
 * The result of checking a forwarding token. Each failure reason maps to a
 * reject code; the player only ever sees a generic instruction plus that code.
 */
public enum Outcome {

    /** The token is valid. */
    OK(null),
    /** No token: the player reached the backend without going through the proxy. */
    MISSING(RejectCode.NOT_THROUGH_PROXY),
    /** More than one token header was sent. */
    MULTIPLE(RejectCode.INVALID),
    /** The token is not in the expected format. */
    MALFORMED(RejectCode.INVALID),
    /** Signed with a key id or key that is not configured as trusted. */
    UNKNOWN_PROXY(RejectCode.INVALID),
    /** The signature does not match. */
    BAD_SIGNATURE(RejectCode.INVALID),
    /** Signed for a different backend server. */
    WRONG_TARGET(RejectCode.INVALID),
    /** Older than the allowed age. */
    EXPIRED(RejectCode.EXPIRED),
    /** Issued more than the allowed skew in the future. */
    NOT_YET_VALID(RejectCode.EXPIRED),
    /** Its nonce was already used (a recording replayed). */
    REPLAYED(RejectCode.REPLAYED),
    /** The replay cache is full; new tokens cannot be recorded, so all are refused. */
    REPLAY_CACHE_FULL(RejectCode.UNAVAILABLE),
    /** The plugin could not validate it (for example started in lockdown). */
    LOCKDOWN(RejectCode.UNAVAILABLE),
    /** Token checking itself failed — this is a defect, not an attack. */
    INTERNAL_ERROR(RejectCode.UNAVAILABLE);

    /**
     * Null only for OK; every failure constant carries a code.
     */
    private final RejectCode code;

    Outcome(RejectCode code) {
        this.code = code;
    }

    /**
     * Returns null for OK, so callers must rule out success before reading an id or message key
     * from the result.
     */
    public RejectCode code() {
        return code;
    }

    /** Reason codes shown to players. */
    public enum RejectCode {
        /**
         * Ids must stay distinct and match exactly what backendMessage appends, because
         * fromKickText matches on the whole bracketed id at the end of the text.
         */
        NOT_THROUGH_PROXY("NL-01", "authentication-failed"),
        INVALID("NL-02", "authentication-failed"),
        EXPIRED("NL-03", "authentication-timeout"),
        REPLAYED("NL-04", "authentication-failed"),
        UNAVAILABLE("NL-05", "security-error");

        /** The fixed sentence every backend rejection starts with. */
        public static final String BUILT_IN_TEXT =
                "Unable to verify your connection. Please join through the network.";

        private final String id;
        private final String messageKey;

        RejectCode(String id, String messageKey) {
            this.id = id;
            this.messageKey = messageKey;
        }

        public String id() {
            return id;
        }

        public String messageKey() {
            return messageKey;
        }

        /**
         * The exact text custom backend listeners are told to set as their kick message.
         */
        public String backendMessage() {
            // For EXPIRED this yields the fixed sentence followed by " [NL-03]", which is the only
            // shape fromKickText accepts.
            return BUILT_IN_TEXT + " [" + id + "]";
        }

        /**
         * Recognises a rejection produced by this plugin in the plain text of a backend's
         * kick message, so it can be translated into the configured message on the way out.
         *
         * <p>The fixed sentence and the code are both required: matching the code alone
         * would let any plugin on the backend force every kick message to be replaced by
         * appending {@code [NL-04]}, turning them all into "authentication failed".
         */
        public static RejectCode fromKickText(String plain) {
            // Null input, or text lacking the bracket prefix, cannot match any code, so the loop
            // is skipped.
            if (plain == null || !plain.contains("[NL-")) {
                return null;
            }
            // The suffix must be the complete bracketed id, so text ending in "[NL-040]" matches
            // nothing. Text ending in "[NL-02]" returns INVALID only if it also starts with the
            // fixed sentence.
            for (RejectCode code : values()) {
                if (plain.endsWith("[" + code.id + "]")
                        && plain.startsWith(BUILT_IN_TEXT)) {
                    return code;
                }
            }
            // Any other text, including an unknown id after the fixed sentence, gives null and the
            // kick is left as it is.
            return null;
        }
    }
}
