package amadeus.asql.server;

public enum OutputMode {
   TEXT,
   XML,
   CSV,
   HTML,
   JSON
}
