/*
 * ASQL: one command of the terminal language, ended by ';'.
 *
 *   command  : [ 'd' <device> ':' ] head argument* ';'
 *   head     : action [ subject ] | subject
 *   argument : word | number | #variable | "quoted text"
 *
 * The action is a name of Actions (or update, book, init), the subject a name of Subjects (or
 * plu, func; plu also gives plu=Y). A head of a subject alone opens it ("table 5;").
 * Arguments: a known key followed by a value gives key=value, a known key followed by nothing
 * or by another key gives key=Y; of an article with no id yet, a key that names what the id lists
 * or books ("plu mec 1;") gives key=Y and the id; a pair of two words ("article mec") gives both,
 * a triple ("search tender mec") all three; a key of two words ("for id 12") takes the value after it;
 * "id <value>" and the first free value give the id; "xml <value>" gives the xml; further free
 * values are p1, p2, ... Keys are stored in lower case, values as written (quotes kept).
 * "set output <mode>;" gives mode=<mode>. A few subjects read a key under another name (finance:
 * id is the accountid, fax the addinfo; article: for is the tabledataid), read a flag with a value
 * (monitor: article is the tabledata id) or name their free values (room: room, guest).
 * Examples: "use acf ACF1 tan 123456;", "login user admin pass secret;", "table 12;",
 * "book plu 12;", "update id 5 price 3.50;", "cancel last from table 7;", "func 12 5;",
 * "close business date nextday closetables;", "set output xml;", "set xml <base64>;",
 * "finance 3 amount 5.00 id 1234;", "room hotel 2 \"12\" \"R7\";", "d 3: show table;",
 * "import 1 mode messages csv <base64>;", "status monitor zone workzone table 7 article 16;".
 */
grammar ASQL;

options {
  language = Java;
}

@header {
package amadeus.biz.asql;

import amadeus.biz.command.Actions;
import amadeus.biz.command.Subjects;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
}

@lexer::header {
package amadeus.biz.asql;
}

@members {
  /** Keys that take the value following them, if it is no key itself. */
  private static final Set<String> KEYS = new HashSet<String>(Arrays.asList(
    "accountid", "acf", "addinfo", "amount", "balance", "businessdate", "cat", "code", "count",
    "countdigit", "coursecompilation", "csv", "customer", "date", "datefrom", "dateuntil", "description",
    "detail", "detailcat", "drawer", "event", "file", "finance", "financecat", "for", "for id", "from",
    "grosscat", "guest", "ip", "isinactive", "lang", "mec", "mecgroup", "menu", "mode", "name", "onhold",
    "org", "orgid", "pass", "passwort",
    "plu", "price", "pricelevel", "printer", "qrcode", "reason", "room", "seller", "site", "situation",
    "sortorder", "storenumber", "subtotal", "subtotalid", "table", "tabledataid", "tabledataids",
    "tablename", "tan", "target", "tender", "time", "tipnumber", "to", "type", "user", "vatnumber",
    "version", "vnr", "voucher", "vtype", "waiter", "weight", "zcount", "zone"));

  /** Keys that never take a value. */
  private static final Set<String> FLAGS = new HashSet<String>(Arrays.asList(
    "article", "cancelimmidate", "cancelplutd", "closetables", "extendedinfo", "hotel", "ignoreclaim",
    "search", "separate", "text", "update"));

  /** Flags that a subject reads with a value, e.g. "status monitor zone workzone article 16". */
  private static final Set<String> VALUED = new HashSet<String>(Arrays.asList("MONITOR.article"));

  /** Two or three words read as one key, e.g. "article mec", "search tender mec". */
  private static final Set<String> PAIRS = new HashSet<String>(Arrays.asList("article mec", "mec mecgroup", "search tender",
    "search tender mec"));

  /** Keys that the article handler reads as key=Y for the id that follows, e.g. "plu mec 1". */
  private static final Set<String> LISTS = new HashSet<String>(Arrays.asList("cat", "detailcat", "finance",
    "financecat", "grosscat", "mec", "mecgroup", "menu", "pricelevel", "seller", "sortorder", "tender", "waiter"));

  /** Keys that a subject reads under another name, e.g. "finance 3 id 1234" gives accountid. */
  private static final Map<String, String> ALIASES = new HashMap<String, String>();

  /** Names of the free values after the id, where a subject reads them by name. */
  private static final Map<Subjects, String[]> VALUES = new HashMap<Subjects, String[]>();

  static {
    ALIASES.put("FINANCE.id", "accountid");
    ALIASES.put("FINANCE.fax", "addinfo");
    ALIASES.put("ARTICLE.for", "tabledataid");
    VALUES.put(Subjects.ROOM, new String[] { "room", "guest" });
  }

  private Actions action = Actions.UNKNOWN;
  private Subjects subject = Subjects.UNKNOWN;
  private String id = null;
  private Map<String, Object> params = new HashMap<String, Object>();
  private String deviceId = null;
  private String xml = null;
  private final List<String> arguments = new ArrayList<String>();

  public Actions getAction() { return action; }
  public Subjects getSubject() { return subject; }
  public String getId() { return id; }
  public Map<String, Object> getParams() { return params; }
  public String getDeviceId() { return deviceId; }
  public String getXml() { return xml; }

  private static Actions toAction(String word) {
    String w = word.toLowerCase();
    if (w.equals("update")) return Actions.SET;
    if (w.equals("book")) return Actions.OPEN;
    if (w.equals("init") || w.equals("start")) return Actions.INITIALIZE;
    return Actions.fromString(w);
  }

  private static Subjects toSubject(String word) {
    String w = word.toLowerCase();
    if (w.equals("plu")) return Subjects.ARTICLE;
    if (w.equals("func")) return Subjects.FUNCTION;
    return Subjects.fromString(w);
  }

  /** "plu" names the article by its PLU number: the article handler reads plu=Y. */
  private void setSubject(String word) {
    subject = toSubject(word);
    if (word.equalsIgnoreCase("plu"))
      params.put("plu", "Y");
  }

  private boolean isAction(Token t) { return t.getType() == TEXT && toAction(t.getText()) != Actions.UNKNOWN; }

  private boolean isSubject(Token t) { return t.getType() == TEXT && toSubject(t.getText()) != Subjects.UNKNOWN; }

  private boolean isDevice() {
    return "d".equalsIgnoreCase(input.LT(1).getText()) && input.LT(2).getType() == TEXT && input.LT(2).getText().matches("[0-9]+:");
  }

  /** The subject of a command that names its action only. */
  private static Subjects defaultSubject(String word) {
    String w = word.toLowerCase();
    if (w.equals("update") || w.equals("book") || w.equals("cancel")) return Subjects.ARTICLE;
    if (w.equals("print")) return Subjects.BILL;
    if (w.equals("init")) return Subjects.WAITER;
    if (w.equals("start")) return Subjects.TERMINAL;
    if (w.equals("login")) return Subjects.USER;
    if (w.equals("register") || w.equals("confirm")) return Subjects.ACF;
    return Subjects.UNKNOWN;
  }

  private static boolean isKey(String word) {
    String w = word.toLowerCase();
    return KEYS.contains(w) || FLAGS.contains(w) || w.equals("id") || w.equals("xml");
  }

  /** Sorts the arguments into id, params and xml. */
  private void readArguments() {
    int p = 0;
    if (subject == Subjects.OUTPUT && arguments.size() == 1) {
      params.put("mode", arguments.get(0).toLowerCase());
      return;
    }
    for (int i = 0; i < arguments.size(); i++) {
      String word = arguments.get(i);
      String key = word.toLowerCase();
      if (ALIASES.containsKey(subject.name() + "." + key))
        key = ALIASES.get(subject.name() + "." + key);
      String next = i + 1 < arguments.size() ? arguments.get(i + 1) : null;
      if (next != null && PAIRS.contains(key + " " + next.toLowerCase())) {
        params.put(key, "Y");
        while (i + 1 < arguments.size() && PAIRS.contains(key + " " + arguments.get(i + 1).toLowerCase())) {
          key += " " + arguments.get(++i).toLowerCase();
          params.put(key, "Y");
        }
      } else if (next != null && KEYS.contains(word.toLowerCase() + " " + next.toLowerCase()) && i + 2 < arguments.size()) {
        params.put(word.toLowerCase() + " " + next.toLowerCase(), arguments.get(i + 2));
        i += 2;
      } else if (FLAGS.contains(key) && !VALUED.contains(subject.name() + "." + key)) {
        params.put(key, "Y");
      } else if (isKey(key) && next != null && !isKey(next) && !(id == null && subject == Subjects.ARTICLE && LISTS.contains(key))) {
        params.put(key, next);
        if (key.equals("id"))
          id = next;
        else if (key.equals("xml"))
          xml = next;
        i++;
      } else if (isKey(key)) {
        params.put(key, "Y");
      } else if (id == null) {
        id = word;
      } else if (VALUES.containsKey(subject) && p < VALUES.get(subject).length) {
        params.put(VALUES.get(subject)[p++], word);
      } else {
        params.put("p" + (++p), word);
      }
    }
  }
}

asql
  : device? head ( a=( TEXT | STRING ) { arguments.add($a.text); } )* ';' EOF
    { readArguments(); }
  ;

device
  : {isDevice()}?=> TEXT n=TEXT { deviceId = $n.text.substring(0, $n.text.length() - 1); }
  ;

head
  : {isAction(input.LT(1))}?=> a=TEXT { action = toAction($a.text); subject = defaultSubject($a.text); }
    ( {isSubject(input.LT(1))}?=> s=TEXT { setSubject($s.text); } )?
  | {isSubject(input.LT(1))}?=> s=TEXT { setSubject($s.text); action = Actions.OPEN; }
  ;

STRING : '"' ( ~'"' )* '"' ;

TEXT : ( ~( ' ' | '\t' | '\r' | '\n' | ';' | '"' ) )+ ;

WS : ( ' ' | '\t' | '\r' | '\n' )+ { skip(); } ;
