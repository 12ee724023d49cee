package app.net.intercept;

import okio.Sink;

import java.io.IOException;
import java.net.ProtocolException;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okhttp3.internal.http2.StreamResetException;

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
