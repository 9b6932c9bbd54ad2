/*
 * Represents one parsed HTTP request whose request line and header map are fixed at construction,
 * while body bytes are added afterwards through appendBodyBuffer. Request-line getters delegate to
 * the request line, and the header getters convert stored values to Strings, with the
 * content-length and transfer-encoding checks built on top of them.
 */
package jeus.servlet.http;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import jeus.io.buffer.Buffer;
import jeus.servlet.ServletLoggers;
import jeus.servlet.logger.message.JeusMessage_WebContainer0;
import jeus.servlet.util.ByteString;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;

public class HttpRequest implements HttpMessage {
	protected final RequestLine requestLine;

	protected final CaseInsensitiveHeaderNameMap<ByteString> headerMap;

	private static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.listener");

	private Buffer bodyBuffer;

	/**
	 * Shares the source's request line and header map instances; the body buffer is not carried
	 * over.
	 */
	protected HttpRequest(final HttpRequest httpRequest) {
		this(httpRequest.requestLine, httpRequest.headerMap);
	}

	public HttpRequest(final RequestLine requestLine, final CaseInsensitiveHeaderNameMap<ByteString> headerMap) {
		this.requestLine = requestLine;
		this.headerMap = headerMap;
	}

	public String getMethod() {
		return requestLine.getMethod();
	}

	public String getRequestUri() {
		return requestLine.getRequestUri();
	}

	public String getQueryString() {
		return requestLine.getQueryString();
	}

	public String getVersion() {
		return requestLine.getVersion();
	}

	/**
	 * Returns -1 when no content-length value is stored, throws a 400 error when several are, and
	 * otherwise parses the single value, so a non-numeric value raises NumberFormatException.
	 */
	public long getContentLength() {
		final List<String> value = getHeaderList("content-length");
		if (value == null || value.size() == 0) {
			return -1;
		} else if (value.size() > 1) {
			throw new HttpRequestReaderException(JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1055, new Object[]{Integer.valueOf(value.size())}), 400);
		}
		return Long.parseLong(value.get(0));
	}

	public boolean hasTransferEncodingHeader() {
		final String value = getHeader("transfer-encoding");
		if (value == null) {
			return false;
		}
		return true;
	}

	/**
	 * Only the first transfer-encoding value is compared, exactly and case-sensitively, so
	 * "Chunked" or "gzip, chunked" yields false.
	 */
	public boolean isChunked() {
		final String value = getHeader("transfer-encoding");
		if (value == null) {
			return false;
		}
		return "chunked".equals(value);
	}

	public String getHeader(final String name) {
		final List<ByteString> values = headerMap.get(name);
		if (values == null || values.isEmpty()) {
			return null;
		}
		return values.get(0).toString();
	}

	public List<String> getHeaderList(final String name) {
		final List<ByteString> values = headerMap.get(name);
		if (values == null || values.isEmpty()) {
			return Collections.emptyList();
		}
		final List<String> valueList = new ArrayList<>();
		for (final ByteString mb : values) {
			valueList.add(mb.toString());
		}
		return valueList;
	}

	public Enumeration<String> getHeaders(final String name) {
		final List<String> valueList = getHeaderList(name);
		return Collections.enumeration(valueList);
	}

	public Enumeration<String> getHeaderNames() {
		return Collections.enumeration(headerMap.keySet());
	}

	/**
	 * Null or empty buffers are skipped; the first non-empty one is kept as is and each later one
	 * is appended, with the result of append replacing the held buffer.
	 */
	protected void appendBodyBuffer(final Buffer buffer) {
		if (buffer == null || !buffer.hasRemaining()) {
			return;
		}

		if (bodyBuffer == null) {
			bodyBuffer = buffer;
			return;
		}

		bodyBuffer = bodyBuffer.append(buffer);
	}

	public Buffer getBodyBuffer() {
		return bodyBuffer;
	}
}
