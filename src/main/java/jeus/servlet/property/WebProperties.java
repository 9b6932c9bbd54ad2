package jeus.servlet.property;

/** The web engine's settings that a context may override. */
public class WebProperties {
    public Property ALLOW_CONTENT_LENGTH_AND_TRANSFER_ENCODING_SIMULTANEOUSLY =
            new Property("jeus.servlet.allowContentLengthAndTransferEncodingSimultaneously", Boolean.FALSE);
}
