package app.net.intercept;

import io.Sink;

import java.io.IOException;
import java.net.ProtocolException;

import http.Request;
import http.Response;
import http.ResponseBody;

import stream.StreamResetException;

/** Encodes HTTP requests and decodes HTTP responses. */
public interface HttpCodec {

  /** Returns a sink where the request body can be written. */
  Sink createRequestBody(Request request, long contentLength);

  /** Writes the request headers. */
  void writeRequestHeaders(Request request) throws IOException;

  /** Finishes writing the request. */
  void finishRequest();

  /** Flushes the request before waiting for a 100-continue response. */
  void flushRequest();

  /** Returns the body of the given response. */
  ResponseBody openResponseBody(Response response);

  /** Reads response headers; with expectContinue it may return null. */
  Response.Builder readResponseHeaders(boolean expectContinue)
      throws ProtocolException, StreamResetException;

  /** Cancels this stream. */
  void cancel();
}
