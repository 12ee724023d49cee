package app.net.intercept;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Sink;
import okio.Okio;

import java.io.IOException;
import java.net.ProtocolException;

import okhttp3.internal.connection.RealConnection;
import okhttp3.internal.connection.StreamAllocation;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.http.RealInterceptorChain;

import okhttp3.internal.http.HttpMethod;

import okhttp3.internal.Util;

/** Writes the request through the codec and reads the response. */
public final class CallInterceptor implements Interceptor {
  public final boolean forWebSocket;

  public CallInterceptor(boolean forWebSocket) {
    this.forWebSocket = forWebSocket;
  }

  @Override
  public Response intercept(Interceptor.Chain chain) throws IOException {
    RealInterceptorChain realChain = (RealInterceptorChain) chain;
    okhttp3.internal.http.HttpCodec httpCodec = realChain.httpStream();
    StreamAllocation streamAllocation = realChain.streamAllocation();
    RealConnection connection = (RealConnection) realChain.connection();
    Request request = realChain.request();

    // Begin the request.
    long sentRequestMillis = System.currentTimeMillis();

    // Headers go out first. The body, if any, is written only after the 100-continue check below.
    httpCodec.writeRequestHeaders(request);

    Response.Builder responseBuilder = null;
    if (HttpMethod.permitsRequestBody(request.method())
        && request.body() != null) {
      // If there's a "Expect: 100-continue" header on the request, wait for a "HTTP/1.1 100
      // Continue" response before transmitting the request body. If we don't get that, return
      // what we did get (such as a 4xx response) without ever transmitting the request body.

      if ("100-continue".equalsIgnoreCase(request.headers().get("Expect"))) {
        // Flushing lets the server see the headers before this call blocks waiting for its interim
        // response.
        httpCodec.flushRequest();
        responseBuilder = httpCodec.readResponseHeaders(true);
      }

      if (responseBuilder == null) {
        // Write the request body if the "Expect: 100-continue" expectation was met.
        long contentLength = request.body().contentLength();
        CountingSink requestBodyOut =
            new CountingSink(httpCodec.createRequestBody(request, contentLength));
        BufferedSink bufferedRequestBody =
            Okio.buffer(requestBodyOut);
        request.body().writeTo(bufferedRequestBody);
        bufferedRequestBody.close();
      } else if (!connection.isMultiplexed()) {
        // The expectation wasn't met: allow no new streams on a non-multiplexed connection.
        streamAllocation.noNewStreams();
      }
    }

    // Runs even when the body was skipped, so the request is finished before the final headers are
    // read.
    httpCodec.finishRequest();
    // Still null unless an early response was read while waiting for 100-continue.
    if (responseBuilder == null) {
      responseBuilder = httpCodec.readResponseHeaders(false);
    }

    responseBuilder.request(request);
    responseBuilder.handshake(streamAllocation.connection().handshake());
    responseBuilder.sentRequestAtMillis(sentRequestMillis);
    // Taken after the headers arrive, so the span from sentRequestAtMillis includes the server's
    // response time.
    responseBuilder.receivedResponseAtMillis(System.currentTimeMillis());
    Response response = responseBuilder.build();
    int code = response.code();
    // Only one unsolicited 100 is skipped. A second one would be returned as the response.
    if (code == 100) {
      // server sent a 100-continue even though we did not request one.
      // try again to read the actual response
      responseBuilder = httpCodec.readResponseHeaders(false);

      responseBuilder.request(request);
      responseBuilder.handshake(streamAllocation.connection().handshake());
      responseBuilder.sentRequestAtMillis(sentRequestMillis);
      responseBuilder.receivedResponseAtMillis(System.currentTimeMillis());
      response = responseBuilder.build();

      code = response.code();
    }

    Response.Builder bodyBuilder = response.newBuilder();
    bodyBuilder.body(forWebSocket && code == 101
        // Connection is upgrading; it gets an empty body instead of the codec's.
        ? Util.EMPTY_RESPONSE
        : httpCodec.openResponseBody(response));
    response = bodyBuilder.build();

    // A "close" from either the request or the response stops this connection from taking new
    // streams.
    if ("close".equalsIgnoreCase(response.request().headers().get("Connection"))
        || "close".equalsIgnoreCase(response.headers().get("Connection"))) {
      streamAllocation.noNewStreams();
    }

    // 204 and 205 responses must carry no body. A length of zero or below passes this check.
    if ((code == 204 || code == 205) && response.body().contentLength() > 0) {
      throw new ProtocolException(
          "HTTP " + code + " had non-zero Content-Length: " + response.body().contentLength());
    }

    return response;
  }

  /**
   * Counts bytes handed to the delegate. The count is added only after the delegate write returns,
   * so a write that throws is not counted.
   */
  public static final class CountingSink extends ForwardingSink {
    public long bytesWritten;

    public CountingSink(Sink delegate) {
      super(delegate);
    }

    @Override
    public void write(Buffer source, long byteCount) throws IOException {
      super.write(source, byteCount);
      bytesWritten += byteCount;
    }
  }
}
