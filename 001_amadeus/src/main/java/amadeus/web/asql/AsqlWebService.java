/*
 * Answers GET and POST requests with XML built from ASQL statements, taken either from the "asql"
 * parameter or from a numbered macro that a remote session expands. The statement text is split on
 * semicolons, and execute hands it to parseCommands, which turns each part into a Command through
 * the ANTLR lexer and parser and adds it to a CommandSequence. A remote session then processes
 * that sequence, and the resulting Document is marshalled to the response. getAsqlSession fetches
 * every session anew through JNDI and initializes it with one fixed organization number, and each
 * caller closes the session when done.
 */
package amadeus.web.asql;

import amadeus.biz.asql.ASQLLexer;
import amadeus.biz.asql.ASQLParser;
import amadeus.biz.command.Command;
import amadeus.biz.command.CommandFactory;
import amadeus.biz.command.CommandSequence;
import amadeus.biz.command.impl.CommandSequenceImpl;
import amadeus.biz.result.ResultList;
import amadeus.biz.session.AsqlSessionRemote;
import amadeus.biz.session.ServerCleanUpManager;
import amadeus.jaxb.ConvenienceObjectFactory;
import amadeus.jaxb.MarshallerRegistry;
import amadeus.jaxb.model.Dataset;
import amadeus.jaxb.model.Document;
import amadeus.jaxb.model.Section;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.ServerErrorException;
import javax.ws.rs.core.Response;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CharStream;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.RecognitionException;
import org.apache.commons.lang.StringUtils;

public class AsqlWebService extends HttpServlet {

  private static final long                      serialVersionUID        = 1L;
  /**
   * Passed to initialize on every session that getAsqlSession returns.
   */
  private static final int                       DEFAULT_ORGANIZATION_NUMBER = 2571;
  private final ConvenienceObjectFactory         factory                 = ConvenienceObjectFactory.INSTANCE;
  private static final String                    ENCODING;
  /**
   * Splits the incoming statement text, and parseCommands appends it again to each statement.
   */
  private static final String                    DELIMITER               = ";";

  static {
    // Runs once, when the class is loaded, before any request is served.
    ServerCleanUpManager.cleanUp();
    ENCODING = StandardCharsets.UTF_8.name();
  }

  @Override
  protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException,
      IOException {
    // Must come before any getParameter call, because the request encoding only affects parameters
    // that are read after it is set.
    request.setCharacterEncoding(ENCODING);
    response.setContentType("text/xml;charset=" + ENCODING);

    // These three headers keep clients and proxies from caching the XML, and Expires 0 is the
    // epoch, so the reply counts as already expired.
    response.setHeader("Pragma", "no-cache");
    response.setHeader("Cache-Control", "no-cache");
    response.setDateHeader("Expires", 0);

    // When a macro parameter is present, the asql parameter is never read.
    String macro = request.getParameter("macro");
    if (macro != null) {
      // This screen already carries the error message, so every path where the macro cannot be
      // resolved sends it back unchanged.
      Document screen = factory.createDocument("screen");
      Section section = factory.createSection();
      screen.getSection().add(section);
      Dataset dataset = factory.createDataset();
      section.getDataset().add(dataset);

      dataset.setError("This macro is not valid!");

      // For example "12,a,b" gives macro number 12 and arguments ["a", "b"], while "x,a" fails to
      // parse and returns the error screen.
      String[] params = macro.split(",");
      int macroNumber = 0;
      try {
        macroNumber = Integer.valueOf(params[0]);
      } catch (NumberFormatException exc) {
        try {
          getDocumentMarshaller().marshal(screen, response.getWriter());
        } catch (JAXBException e) {
          e.printStackTrace();
        }
        return;
      }

      // A macro number of zero gets the same error screen as a non-numeric one.
      if (macroNumber == 0) { // no macro number back to the client
        try {
          getDocumentMarshaller().marshal(screen, response.getWriter());
        } catch (JAXBException e) {
          e.printStackTrace();
        }
        return;
      }
      // Drops the macro number and keeps only its arguments, so "12" alone leaves an empty array.
      params = Arrays.copyOfRange(params, 1, params.length);
      
      AsqlSessionRemote asqlSession = getAsqlSession();
      // With no session, the request fails with status 503 instead of an XML reply.
      if (null == asqlSession)
          throw new ServerErrorException("Can't get a ASQL Session", Response.Status.SERVICE_UNAVAILABLE);

      String m;
      try {
        m = asqlSession.getMacro(macroNumber, params);
      } finally {
        asqlSession.close();
      }
      if (m == null) {
        try {
          getDocumentMarshaller().marshal(screen, response.getWriter());
        } catch (JAXBException e) {
          e.printStackTrace();
        }
        return;
      }

      try {
        // The macro text is run through the same path as a direct asql parameter.
        getDocumentMarshaller().marshal(execute(m), response.getWriter());
      } catch (JAXBException e) {
        e.printStackTrace();
      }
      return;
    }

    String asql = request.getParameter("asql");
    if (asql != null) {
      try {
        Document document = execute(asql);
        // If execute returns null, nothing is written, and the response body stays empty.
        if (null != document)
            getDocumentMarshaller().marshal(document, response.getWriter());
      } catch (JAXBException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * The marshaller comes from a shared registry keyed by the Document class.
   */
  private Marshaller getDocumentMarshaller() throws JAXBException {
    return MarshallerRegistry.getInstance().getMarshaller(Document.class);
  }

  /**
   * All statements are parsed before any session is fetched, so a RecognitionException returns
   * null without ever opening a session. A missing session also returns null. The finally block
   * closes the session on every path where one was obtained.
   */
  private Document execute(final String asql) throws IOException {
    // String.split drops trailing empty strings, so "a;b;" yields ["a", "b"].
    List<String> sequence = Arrays.asList(asql.split(DELIMITER));

    CommandSequence commandSequence = new CommandSequenceImpl();
    AsqlSessionRemote asqlSession = null;
    ResultList resultSet = null;
    try {
      parseCommands(sequence, commandSequence);

      asqlSession = getAsqlSession();
      if (null == asqlSession)
          return null;

      // Holding the session object's monitor serializes process calls made on that same instance.
      synchronized (asqlSession) {
        resultSet = asqlSession.process(commandSequence);
      }
      return resultSet.getDocument();
    } catch (RecognitionException exc) {
      exc.printStackTrace();
      return null;
    } finally {
        if (null != asqlSession)
          asqlSession.close();
    }
  }

  @Override
  protected void doPost(final HttpServletRequest request, final HttpServletResponse response)
      throws ServletException, IOException {
    doGet(request, response);
  }

  /**
   * Each part is trimmed, and the delimiter removed by split is put back, so " show x " becomes
   * "show x;". A statement with syntax errors is skipped and the rest still run. A
   * RecognitionException thrown by the parser stops the loop and propagates to execute.
   */
  private void parseCommands(final List<String> sequence, CommandSequence commandSequence)
      throws RecognitionException {
    for (int i = 0; i < sequence.size(); i++) {
      CharStream cs = new ANTLRStringStream(StringUtils.trimToEmpty(sequence.get(i)) + DELIMITER);
      ASQLLexer lexer = new ASQLLexer(cs);

      CommonTokenStream tokens = new CommonTokenStream();
      tokens.setTokenSource(lexer);

      ASQLParser parser = new ASQLParser(tokens);
      // asql is the parser's entry rule. After it runs, the parser's getters hold the action,
      // subject, id, params, device id and XML that it found.
      parser.asql();

      if (parser.getNumberOfSyntaxErrors() == 0) {
        Command cmd = CommandFactory.getInstance()
            .getCommand(parser.getAction(), parser.getSubject(), parser.getId(), parser.getParams(),
                parser.getDeviceId(), parser.getXml());
        commandSequence.addCommand(cmd);
      }
    }
  }

  /**
   * Each call creates a new InitialContext and looks up a new reference. If NamingException is
   * thrown, the stack trace is printed and null is returned.
   */
  public AsqlSessionRemote getAsqlSession() {
      try {
        Properties properties = new Properties();
        String clazz = "org.apache.openejb.core.LocalInitialContextFactory";
        try {
          // The OpenEJB local context factory is only set when its class can be loaded, and
          // otherwise the default JNDI environment is used.
          if (null != Class.forName(clazz))
              properties.setProperty("java.naming.factory.initial", clazz);
        } catch (ClassNotFoundException e) {
          e.printStackTrace();
        }
        InitialContext initialContext = new InitialContext(properties);
        AsqlSessionRemote asql = (AsqlSessionRemote) initialContext.lookup("AsqlSessionRemote");
        asql.initialize(DEFAULT_ORGANIZATION_NUMBER);
        return asql;
      } catch (NamingException exc) {
        exc.printStackTrace();
        return null;
      }
  }

}
