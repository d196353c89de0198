package amadeus.helpsystem;

import amadeus.biz.command.Actions;
import amadeus.biz.command.CommandSequence;
import amadeus.biz.command.Subjects;
import amadeus.biz.command.impl.CommandSequenceImpl;
import amadeus.biz.command.impl.SimpleCommand;
import amadeus.biz.result.Result;
import amadeus.biz.result.ResultList;
import amadeus.biz.result.Severity;
import amadeus.biz.session.AsqlSessionRemote;
import amadeus.i18n.Language;
import amadeus.tools.velocity.VelocityProvider;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet for user help system. 
 */
public class Help extends HttpServlet {
	/** Default <code>serialVersionUID</code> identifier. */
	private static final long serialVersionUID = 1L;
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
		// Initialises the template engine with the web root on every request before any output is
		// produced.
		VelocityProvider.getInstance().init(getServletContext().getRealPath("/"));
		try {
			// get 'id' and 'lang' parameters from request
			final String identifier = request.getParameter("id");
			final String lang = request.getParameter("lang");
			// Falls back to German when no language parameter is given.
			final Language language = Language.fromString(lang == null ? "de" : lang);
			// Without an id, a plain-text message is written instead of rendering the help
			// template.
			if (identifier == null) {
				response.setContentType("text/plain");
				response.getWriter().write("Kein Bezeichner f\u00fcr Heilfetext gefunden.");
				return;
			}
			// create paramters and simple command object
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("lang", language);
			// The language travels in the command parameters so the help text is looked up in that
			// language.
			final SimpleCommand cmd = new SimpleCommand(Actions.GET, Subjects.HELP, identifier, params);
			// create asql session proxy
			final AsqlSessionRemote session = getAsqlSession();
			// create command sequence and add command
			final CommandSequence cs = new CommandSequenceImpl();
			cs.addCommand(cmd);
			// process command and get results list
			final ResultList results = session.process(cs);
			// get first result
			final Result result = results.get(0);
			// if severity is 'info', this indicates, that help text was found
			if (result.getSeverity() == Severity.INFO) {
				// param 0 of the result contains the title, param 1 the body text
				params = new HashMap<String, Object>();
				// The first result parameter is the title and the second is the body; a severity
				// other than INFO writes nothing.
				params.put("title", result.getParams()[0]);
				params.put("body", result.getParams()[1]);
				// The template itself is always rendered with German, independent of the requested
				// language.
				final String helptext = VelocityProvider.getInstance().produceOutput(Language.DE, "templates/helptext.vm", params);
				response.setContentType("text/html;charset=UTF-8");
				response.getWriter().write(helptext);
			}			
			// Only reached on success; an exception thrown earlier leaves the session open.
			session.close();
		} catch (final Exception exc) {
			// Errors are written as a stack trace into the response body.
			exc.printStackTrace(response.getWriter());
		}
	}
	
	/**
	 * Looks up the remote session through the OpenEJB local context; returns null when the lookup
	 * fails.
	 */
	private static AsqlSessionRemote getAsqlSession() {
		try {
			final Properties properties = new Properties();
			properties.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.apache.openejb.client.LocalInitialContextFactory");
			final InitialContext initialContext = new InitialContext(properties);
			final AsqlSessionRemote asql = (AsqlSessionRemote) initialContext.lookup("AsqlSessionRemote");
			// the help texts are read in the master organization (number 1), where the interpreter
			// runs HELP GET without a login
			asql.initialize(1);
			return asql;
		} catch (final NamingException exc) {
			exc.printStackTrace();
			return null;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void doPost(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
		// nothing to do here actually
	}
}
