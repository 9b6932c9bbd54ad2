/*
 * Holds four read limits for a request, set through the Builder and copied into the policy by
 * build, after which they cannot change. Readers such as RequestLineReader query a limit for each
 * request and skip the check when the value is negative.
 */
package jeus.servlet.http;

/** The limits a request is read under; a negative limit is no limit. */
public class HttpParsingPolicy {
    private final int maxHeaderCount;
    private final int maxHeaderSize;
    private final int maxQueryStringSize;
    private final long maxPostSize;

    /**
     * Copies the builder's values at build time, so later builder calls do not change a policy
     * that is already built.
     */
    private HttpParsingPolicy(Builder builder) {
        maxHeaderCount = builder.maxHeaderCount;
        maxHeaderSize = builder.maxHeaderSize;
        maxQueryStringSize = builder.maxQueryStringSize;
        maxPostSize = builder.maxPostSize;
    }

    public int maxHeaderCount() {
        return maxHeaderCount;
    }

    public int maxHeaderSize() {
        return maxHeaderSize;
    }

    public int maxQueryStringSize() {
        return maxQueryStringSize;
    }

    public long maxPostSize() {
        return maxPostSize;
    }

    public static class Builder {
        /**
         * Every limit starts at -1, so a limit that is never set stays unlimited. A limit of 0 is
         * still enforced: for example, maxQueryStringSize 0 rejects any query string that is not
         * empty.
         */
        private int maxHeaderCount = -1;
        private int maxHeaderSize = -1;
        private int maxQueryStringSize = -1;
        private long maxPostSize = -1;

        public Builder maxHeaderCount(int maxHeaderCount) {
            this.maxHeaderCount = maxHeaderCount;
            return this;
        }

        public Builder maxHeaderSize(int maxHeaderSize) {
            this.maxHeaderSize = maxHeaderSize;
            return this;
        }

        public Builder maxQueryStringSize(int maxQueryStringSize) {
            this.maxQueryStringSize = maxQueryStringSize;
            return this;
        }

        public Builder maxPostSize(long maxPostSize) {
            this.maxPostSize = maxPostSize;
            return this;
        }

        public HttpParsingPolicy build() {
            return new HttpParsingPolicy(this);
        }
    }
}
