/*
 * Decides the Expect response for one request from its Expect header, content length and version.
 * It also uses two flags set by callers: whether the request body should be awaited, and whether
 * an interim response was already sent.
 */
package jeus.servlet.engine;

import jeus.servlet.http.HttpRequest;
import jeus.servlet.http.RequestLine;

public class ExpectHeaderCheckerImpl implements ExpectHeaderChecker {

    private HttpRequest request;

    private boolean needToWaitRequestBody;

    private boolean isSendIntermediateResponse;

    public ExpectHeaderCheckerImpl(HttpRequest httpRequest) {
        this.request = httpRequest;
    }

    /**
     * Expect 조건들을 확인한다. true이면 조건대로 헤더를 보내고, false 이면 무시한다.
     */
    public boolean isExpectHeaderExisted(){
        // All three checks run, and any one of them clears the result. Expect therefore applies
        // only with a positive content length and the allowed version.
        boolean result = true;
        String value = request.getHeader("Expect"); // Expect 헤더 존재 유무 체크
        if(value==null){
            result = false;
        }

        long contentLength = request.getContentLength(); // 0>=면 false;
        // A content length of zero or below leaves no body to wait for.
        if(contentLength<=0){
            result = false;
        }

		boolean isVersionAllowed = request.getVersion().equalsIgnoreCase(RequestLine.VERSION[3]);
        if (!isVersionAllowed){
            // HTTP Version이 1.1이 아닐 경우엔 무시한다.
            result = false;
        }

        return result;
    }

    /**
     * request body를 기다리도록 할것인지 결정한다.
     */
    public void needToWaitRequestBody(boolean needToWaitRequestBody) {
        this.needToWaitRequestBody = needToWaitRequestBody;
    }

    public void sendIntermediateResponse(boolean isSendIntermediateResponse) {
        this.isSendIntermediateResponse = isSendIntermediateResponse;
    }

    public boolean needToSend100(){
        if(!isExpectHeaderExisted()){
            return false;
        }
        String value = request.getHeader("Expect"); // Expect 값이 100-continue인가?
        // Example: "Expect: 100-continue" with Content-Length 10 on the allowed version gives 100
        // only after needToWaitRequestBody(true) and before sendIntermediateResponse(true).
        return "100-continue".equalsIgnoreCase(value) && needToWaitRequestBody && !isSendIntermediateResponse;
    }

    public boolean needToSend417(){
        if(!isExpectHeaderExisted()){
            return false;
        }
        String value = request.getHeader("Expect"); // Expect 값이 100-continue인가?
        // Any other Expect value, compared ignoring case, gives 417 unless an interim response was
        // already sent. For example, "Expect: foo" with a body gives 417.
        return !"100-continue".equalsIgnoreCase(value) && !isSendIntermediateResponse;
    }


}
