package jeus.servlet.property;

/** The web engine's settings that a context may override; each defaults to its system property. */
public class WebProperties {
    public Property ALLOW_CONTENT_LENGTH_AND_TRANSFER_ENCODING_SIMULTANEOUSLY =
            new Property(Boolean.getBoolean("jeus.servlet.allowContentLengthAndTransferEncodingSimultaneously"));
}
