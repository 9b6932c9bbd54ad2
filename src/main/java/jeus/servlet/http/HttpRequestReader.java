/*
 * Incremental parser that turns bytes arriving over successive process calls into an HTTP request,
 * remembering its position in the State field. Each call resumes at the stored state: request
 * line, headers, then a Content-Length body, a chunked body with optional trailers, or nothing.
 * The sub-readers keep their own partial progress, and reset returns everything to IDLE once a
 * request finishes or parsing fails, so the reader can start on the next request.
 */
package jeus.servlet.http;

import java.io.IOException;

import jeus.io.buffer.Buffer;
import jeus.io.handler.ParseResult;
import jeus.servlet.ServletLoggers;
import jeus.servlet.engine.ExpectHeaderChecker;
import jeus.servlet.engine.ExpectHeaderCheckerImpl;
import jeus.servlet.logger.message.JeusMessage_WebContainer0;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.servlet.property.PropertyUtil;
import jeus.servlet.property.WebProperties;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;

public class HttpRequestReader {
	public static final int HEADER_BUFFER_SIZE = 1024;

	private static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.listener");

	private final HttpParsingPolicy policy;

	private final RequestLineReader requestLineReader;

	private final HeaderReader headerReader;

	private ChunkedBodyReader chunkedBodyReader;

	private RequestLine requestLine;

	private HttpRequest request;

	private TrailerReader trailerReader;

	/**
	 * Body bytes still expected under Content-Length; processBody lowers it and the body is
	 * complete when it reaches zero.
	 */
	private long remainingContent;

	private boolean chunkEnd;

	private ExpectHeaderChecker expectHeaderChecker;

	public static enum State {
		IDLE, REQUEST_LINE, HEADER, CHUNKED_BODY, FIRST_BODY, BODY, TRAILER
	}

	State state = State.IDLE;

	public HttpRequestReader(final HttpParsingPolicy policy) {
		this.policy = policy;
		this.requestLineReader = new RequestLineReader(policy);
		this.headerReader = new HeaderReader(policy);
		this.chunkedBodyReader = new ChunkedBodyReader();
		this.trailerReader = new TrailerReader(policy);
	}

	public HttpParsingPolicy getHttpParsingPolicy() {
		return policy;
	}

	/**
	 * Underflow means more bytes are needed and the next call resumes in the same state; done
	 * carries the request once headers finish and, on later calls, body slices, chunks or
	 * trailers. Every failure resets the reader first, wrapping errors other than
	 * HttpRequestReaderException in IOException.
	 */
	public ParseResult process(final Buffer buffer) throws IOException {
		try {
			if (state == State.IDLE) {
				state = State.REQUEST_LINE;
			}

			if (state == State.REQUEST_LINE) {
				final jeus.servlet.util.ParseResult result = requestLineReader.process(buffer);
				if (result.getResult() == jeus.servlet.util.ParseResult.Result.UNDERFLOW) {
					return ParseResult.underflow(result.getValue());
				}
				requestLine = (RequestLine) result.getMessage();
				state = State.HEADER;
			}

			if (state == State.HEADER) {
				final jeus.servlet.util.ParseResult result = headerReader.process(buffer);
				if (result.getResult() == jeus.servlet.util.ParseResult.Result.UNDERFLOW) {
					return ParseResult.underflow(result.getValue());
				}
				request = new HttpRequest(requestLine, (CaseInsensitiveHeaderNameMap) result.getMessage());

				expectHeaderChecker = new ExpectHeaderCheckerImpl(request);

				final long contentLength = request.getContentLength();
				final WebProperties properties = PropertyUtil.getContextPropertiesFromCurrentThread();
				// Transfer-Encoding together with a positive Content-Length is rejected with 400
				// unless the context property permits both.
				if (request.hasTransferEncodingHeader() && contentLength > 0 && !(Boolean) properties.ALLOW_CONTENT_LENGTH_AND_TRANSFER_ENCODING_SIMULTANEOUSLY.value) {
					throw new HttpRequestReaderException(JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1054), 400);
				}

				// A chunked request is returned right after its headers, leaving CHUNKED_BODY for
				// later calls; without a positive length the request is complete, and the finally
				// block resets the reader after the return value is built.
				if (request.isChunked()) {
					state = State.CHUNKED_BODY;
					return ParseResult.done(request);
				} else if (contentLength <= 0) {
					try {
						return ParseResult.done(request);
					} finally {
						reset();
					}
				}

				final long maxPostSize = policy.maxPostSize();
				// A limit of -1 disables the check; otherwise a length of 2048 against a limit of
				// 1024, for example, fails with 413.
				if (maxPostSize > -1 && contentLength > maxPostSize) {
					throw new HttpRequestReaderException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3809, new Object[]{Long.valueOf(contentLength), Long.valueOf(maxPostSize)}), 413);
				}

				remainingContent = contentLength;
				state = State.FIRST_BODY;

				// With an Expect header and no body bytes yet, hand the request over before reading the body
				if (expectHeaderChecker.isExpectHeaderExisted()) {
					// With body bytes already present, parsing falls through to FIRST_BODY in this
					// same call.
					if (!buffer.hasRemaining()) {
						expectHeaderChecker.needToWaitRequestBody(true);
						return ParseResult.done(request);
					} else {
						expectHeaderChecker.needToWaitRequestBody(false);
					}
				}
			}

			// The first body slice goes into the request itself, while later BODY calls return
			// each slice as a separate message.
			if (state == State.FIRST_BODY) {
				final jeus.servlet.util.ParseResult result = processBody(buffer);
				final HttpBody body = (HttpBody) result.getMessage();
				request.appendBodyBuffer(body.getBuffer());
				state = State.BODY;

				if (remainingContent <= 0) {
					try {
						return ParseResult.done(request);
					} finally {
						reset();
					}
				}
				return ParseResult.done(request);
			} else if (state == State.CHUNKED_BODY) {
				final jeus.servlet.util.ParseResult result = processChunk(buffer, request);
				if (result.getResult() == jeus.servlet.util.ParseResult.Result.UNDERFLOW) {
					return ParseResult.underflow(result.getValue());
				}

				// After the last chunk, trailers are read only when a Trailer header was sent;
				// otherwise the reader returns to IDLE.
				if (chunkEnd) {
					if (request.getHeader("Trailer") != null) {
						state = State.TRAILER;
					} else {
						reset();
					}
				}
				return ParseResult.done(result.getMessage());
			} else if (state == State.TRAILER) {
				final jeus.servlet.util.ParseResult result = trailerReader.process(buffer);
				if (result.getResult() == jeus.servlet.util.ParseResult.Result.UNDERFLOW) {
					return ParseResult.underflow(result.getValue());
				}
				reset();
				return ParseResult.done(result.getMessage());
			} else if (state == State.BODY) {
				final jeus.servlet.util.ParseResult result = processBody(buffer);
				if (remainingContent <= 0) {
					try {
						return ParseResult.done(result.getMessage());
					} finally {
						reset();
					}
				}
				return ParseResult.done(result.getMessage());
			}
		} catch (HttpRequestReaderException e) {
			reset();
			throw e;
		} catch (Exception e) {
			reset();
			throw new IOException(e);
		}
		return ParseResult.done(null);
	}

	/**
	 * Takes no more than remainingContent bytes so data after the body stays in the buffer: with
	 * 300 remaining and 500 readable, a 300-byte slice is returned and the position moves 300
	 * ahead.
	 */
	private jeus.servlet.util.ParseResult processBody(final Buffer buffer) {
		final int remain = (int) Math.min(buffer.remaining(), remainingContent);
		final Buffer newBuffer = buffer.slice(buffer.position(), buffer.position() + remain);
		buffer.position(buffer.position() + remain);
		remainingContent -= remain;
		return jeus.servlet.util.ParseResult.ok(new HttpBody(newBuffer));
	}

	/**
	 * Collects every complete chunk in the buffer until underflow or a zero-size chunk. When
	 * nothing was collected, underflow is passed on and a zero-size chunk is returned as is;
	 * otherwise the joined data comes back as one HttpChunk, with chunkEnd already set if the last
	 * chunk was seen.
	 */
	private jeus.servlet.util.ParseResult processChunk(final Buffer buffer, final HttpRequest request) {
		Buffer chunkBuffer = null;
		boolean noMoreChunk = false;
		while (buffer.hasRemaining() && !noMoreChunk) {
			final jeus.servlet.util.ParseResult result = chunkedBodyReader.process(buffer, request);

			if (result.getResult() == jeus.servlet.util.ParseResult.Result.UNDERFLOW) {
				noMoreChunk = true;

				if (chunkBuffer == null) {
					return jeus.servlet.util.ParseResult.underflow(result.getValue());
				}
			} else {
				final HttpChunk chunk = (HttpChunk) result.getMessage();

				if (chunk.size() == 0) {
					noMoreChunk = true;
					chunkEnd = true;

					if (chunkBuffer == null) {
						return jeus.servlet.util.ParseResult.ok(chunk);
					}
				} else {
					if (chunkBuffer == null) {
						chunkBuffer = chunk.getBuffer();
					} else {
						chunkBuffer = chunkBuffer.append(chunk.getBuffer());
					}
				}
			}
		}
		return jeus.servlet.util.ParseResult.ok(new HttpChunk(chunkBuffer));
	}

	public void reset() {
		state = State.IDLE;

		remainingContent = 0;
		chunkEnd = false;

		request = null;
		requestLine = null;

		requestLineReader.reset();
		headerReader.reset();
		chunkedBodyReader.reset();

		expectHeaderChecker = null;
	}

	public ExpectHeaderChecker getExpectHeaderChecker() {
		return expectHeaderChecker;
	}

	public State getState() {
		return state;
	}
}
