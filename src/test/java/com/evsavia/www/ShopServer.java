package com.evsavia.www;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/** The shop's host on this machine (the test JVM's hosts file points www.shop.example here). */
class ShopServer implements AutoCloseable {
  /**
   * Written by the server's handler thread while the test thread reads it, hence the copy-on-write
   * list.
   */
  final List<String> requests = new CopyOnWriteArrayList<>();
  private final HttpServer server;

  /** Answers every request with the given status and body; records "path?body" of each. */
  ShopServer(final int status, final byte[] body) throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
    server.createContext("/", exchange -> {
      ByteArrayOutputStream posted = new ByteArrayOutputStream();
      try (InputStream in = exchange.getRequestBody()) {
        in.transferTo(posted);
      }
      requests.add(exchange.getRequestURI().getPath() + "?"
          + URLDecoder.decode(posted.toString(StandardCharsets.UTF_8), StandardCharsets.UTF_8));
      // A length of -1 tells HttpServer the response has no body, which is the case for answering.
      exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
  }

  static ShopServer answering(int status) throws IOException {
    return new ShopServer(status, new byte[0]);
  }

  /** Waits up to five seconds for the first request. */
  String awaitRequest() throws InterruptedException {
    long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
    while (requests.isEmpty() && System.nanoTime() < end) {
      Thread.sleep(20);
    }
    return requests.isEmpty() ? null : requests.get(0);
  }

  @Override
  public void close() {
    server.stop(0);
  }
}
