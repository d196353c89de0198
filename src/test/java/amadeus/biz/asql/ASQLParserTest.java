/*
 * Checks how the ASQL grammar turns one command line into an action, subject, id, device id, XML
 * payload and parameter map, and that malformed lines are counted as syntax errors instead of
 * being thrown. Each case runs the lexer and parser through parse and then reads what the parser's
 * actions stored.
 */
package amadeus.biz.asql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import amadeus.biz.command.Actions;
import amadeus.biz.command.Subjects;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.RecognitionException;
import org.junit.Test;

public class ASQLParserTest {

  /**
   * The token source is set after the stream is built and the start rule asql runs once. The
   * parser itself is returned because the tests read its collected fields and error count.
   */
  private static ASQLParser parse(String command) throws RecognitionException {
    CommonTokenStream tokens = new CommonTokenStream();
    tokens.setTokenSource(new ASQLLexer(new ANTLRStringStream(command)));
    ASQLParser parser = new ASQLParser(tokens);
    parser.asql();
    return parser;
  }

  @Test
  public void authenticationCommands() throws RecognitionException {
    ASQLParser p = parse("register acf T1 org 1 tan 123456 name \"Bar 1\";");
    assertEquals(0, p.getNumberOfSyntaxErrors());
    assertEquals(Actions.REGISTER, p.getAction());
    assertEquals(Subjects.ACF, p.getSubject());
    assertEquals("T1", p.getId());
    assertEquals("1", p.getParams().get("org"));
    assertEquals("123456", p.getParams().get("tan"));
    // Quoted values keep their quotes in the parameter map.
    assertEquals("\"Bar 1\"", p.getParams().get("name"));

    p = parse("login user admin pass secret;");
    assertEquals(Actions.LOGIN, p.getAction());
    assertEquals(Subjects.USER, p.getSubject());
    assertEquals("admin", p.getId());
    assertEquals("secret", p.getParams().get("pass"));
  }

  @Test
  public void commandsWrittenByTheServer() throws RecognitionException {
    // The update id form maps to SET on ARTICLE; there is no separate update action.
    ASQLParser p = parse("update id 5 onhold \"on\";");
    assertEquals(Actions.SET, p.getAction());
    assertEquals(Subjects.ARTICLE, p.getSubject());
    assertEquals("5", p.getId());
    assertEquals("\"on\"", p.getParams().get("onhold"));

    p = parse("cancel last from table 7;");
    assertEquals(Actions.CANCEL, p.getAction());
    assertEquals("last", p.getId());
    assertEquals("7", p.getParams().get("table"));

    // Upper-case keywords parse too. The bare flag CLOSETABLES is stored under the lower-case key
    // with the value Y, and date takes the word after it.
    p = parse("CLOSE BUSINESS DATE nextday CLOSETABLES;");
    assertEquals(Subjects.BUSINESS, p.getSubject());
    assertEquals("nextday", p.getParams().get("date"));
    assertEquals("Y", p.getParams().get("closetables"));

    p = parse("book plu 2x12;");
    assertEquals(Actions.OPEN, p.getAction());
    assertEquals(Subjects.ARTICLE, p.getSubject());
    assertEquals("2x12", p.getId());
    assertEquals("Y", p.getParams().get("plu"));

    // Both the combined key article mec and the single key article get Y here.
    p = parse("plu search cola article mec;");
    assertEquals(Actions.OPEN, p.getAction());
    assertEquals(Subjects.ARTICLE, p.getSubject());
    assertEquals("cola", p.getId());
    assertEquals("Y", p.getParams().get("search"));
    assertEquals("Y", p.getParams().get("article mec"));
    assertEquals("Y", p.getParams().get("article"));

    p = parse("plu mec 1;");
    assertEquals("1", p.getId());
    assertEquals("Y", p.getParams().get("mec"));
    assertEquals("Y", p.getParams().get("plu"));
    assertEquals("3", parse("book plu 12 finance 3;").getParams().get("finance"));

    // The number after the function id goes to the positional key p1.
    p = parse("FUNC 12 5;");
    assertEquals(Subjects.FUNCTION, p.getSubject());
    assertEquals("12", p.getId());
    assertEquals("5", p.getParams().get("p1"));

    // The text after set xml is kept unchanged in getXml and leaves the subject UNKNOWN.
    p = parse("set xml PHg+;");
    assertEquals(Actions.SET, p.getAction());
    assertEquals(Subjects.UNKNOWN, p.getSubject());
    assertEquals("PHg+", p.getXml());

    p = parse("set output xml;");
    assertEquals(Subjects.OUTPUT, p.getSubject());
    assertEquals("xml", p.getParams().get("mode"));

    // A leading d 3: prefix sets the device id without changing how the rest of the command
    // parses.
    p = parse("d 3: table 12;");
    assertEquals("3", p.getDeviceId());
    assertEquals(Subjects.TABLE, p.getSubject());
    assertEquals("12", p.getId());
  }

  @Test
  public void syntaxErrorsAreCounted() throws RecognitionException {
    // Each of these lines yields one counted error rather than an exception: one has an unknown
    // word, and the other lacks its closing semicolon.
    assertEquals(1, parse("hello world;").getNumberOfSyntaxErrors());
    assertEquals(1, parse("show organization").getNumberOfSyntaxErrors());
    ASQLParser p = parse("ping;");
    assertEquals(0, p.getNumberOfSyntaxErrors());
    assertNull(p.getId());
  }
}
