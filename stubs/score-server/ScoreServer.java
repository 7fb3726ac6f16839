import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

/**
 * Stand-in for the game's score server, which is not rebuilt: a small HTTP server on this machine
 * that keeps the scores in memory, the best one of each player id.
 *
 * /score?uid=U&nick=N&score=S&checksum=C keeps the score when C is the CRC-32 of U, N and S, and
 * answers the player's position, a space and the number of players. /top10 answers three lines a
 * player, rank, nick and score, best first.
 */
public class ScoreServer {
  private final Map<String, String> nicks = new HashMap<>();
  private final Map<String, Integer> scores = new HashMap<>();

  public static void main(String[] args) throws IOException {
    start(Integer.parseInt(args[0]));
    System.out.println("Score server on http://localhost:" + args[0] + "/");
  }

  public static HttpServer start(int port) throws IOException {
    ScoreServer scores = new ScoreServer();
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    server.createContext("/score", exchange -> scores.score(exchange));
    server.createContext("/top10", exchange -> scores.top10(exchange));
    server.start();
    return server;
  }

  private synchronized void score(HttpExchange exchange) throws IOException {
    Map<String, String> query = new HashMap<>();
    String raw = exchange.getRequestURI().getRawQuery();
    for (String pair : (raw == null ? "" : raw).split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0)
        query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
    }
    String uid = query.get("uid"), nick = query.get("nick"), score = query.get("score");
    CRC32 crc = new CRC32();
    crc.update((uid + nick + score).getBytes(StandardCharsets.UTF_8));
    if (uid == null || nick == null || score == null || !String.valueOf(crc.getValue()).equals(query.get("checksum"))) {
      answer(exchange, 400, "bad request");
      return;
    }
    int points = Integer.parseInt(score);
    nicks.put(uid, nick);
    if (!scores.containsKey(uid) || scores.get(uid) < points)
      scores.put(uid, points);
    answer(exchange, 200, (ranking().indexOf(uid) + 1) + " " + scores.size());
  }

  private synchronized void top10(HttpExchange exchange) throws IOException {
    StringBuilder text = new StringBuilder();
    List<String> ranking = ranking();
    for (int i = 0; i < Math.min(10, ranking.size()); i++) {
      String uid = ranking.get(i);
      text.append(i + 1).append('\n').append(nicks.get(uid)).append('\n').append(scores.get(uid)).append('\n');
    }
    answer(exchange, 200, text.toString());
  }

  private List<String> ranking() {
    List<String> uids = new ArrayList<>(scores.keySet());
    uids.sort((a, b) -> scores.get(b) - scores.get(a));
    return uids;
  }

  private static void answer(HttpExchange exchange, int status, String text) throws IOException {
    byte[] body = text.getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(status, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }
}
