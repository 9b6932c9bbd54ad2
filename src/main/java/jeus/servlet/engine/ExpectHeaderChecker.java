/*
 * Contract for deciding whether a request's Expect header is answered with 100 Continue, with 417,
 * or ignored.
 */
package jeus.servlet.engine;

public interface ExpectHeaderChecker {
    boolean isExpectHeaderExisted();

    void needToWaitRequestBody(boolean needToWaitRequestBody);

    void sendIntermediateResponse(boolean isSendIntermediateResponse);

    boolean needToSend100();

    boolean needToSend417();

}
