/*
 * Serves the ABIS web pages: a login form, or a date-range report for a logged-in user, with
 * either one wrapped into the index.vm page template. GET is handled exactly like POST. A request
 * first handles a login or logout parameter, then renders the report if a user is in the HTTP
 * session and the login form otherwise. Across requests the HTTP session holds the user, the
 * remote ASQL session, the chosen language and the last report range, which the report and the
 * refresh link read back. Remote beans are found by JNDI lookup through the OpenEJB local context
 * factory.
 */
package amadeus.web.abis;

import amadeus.authentication.GlobalUser;
import amadeus.biz.command.Actions;
import amadeus.biz.command.CommandSequence;
import amadeus.biz.command.Subjects;
import amadeus.biz.command.impl.CommandSequenceImpl;
import amadeus.biz.command.impl.SimpleCommand;
import amadeus.biz.result.ResultList;
import amadeus.biz.result.Severity;
import amadeus.biz.session.AsqlAuthenticatorRemote;
import amadeus.biz.session.AsqlSessionRemote;
import amadeus.branch.reporting.abis.ChildOrganizationReportData;
import amadeus.i18n.Language;
import amadeus.tools.velocity.VelocityProvider;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AbisController extends HttpServlet {
	private static final long serialVersionUID = 1L;

	public AbisController() {
		
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doPost(request, response);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// The template engine is initialised on every request with the web application's root
		// path, before any template is rendered.
		VelocityProvider.getInstance().init(getServletContext().getRealPath("/"));
		Language language = getLanguage(request);
		Map<String, Object> params = new HashMap<String, Object>();
		// An empty body means no page has been rendered yet; the branches below use this to decide
		// whether the login form is still needed.
		String body = "";
		
		params.put("title", "ABIS - Amadeus Business Information System");
		
		if (request.getParameter("login") != null) {
			// Returns "" on success, after storing the user in the session, so the block below
			// goes on to render the report; on failure it returns the form with an error message.
			body = login(language, request, response);
		}
		else if (request.getParameter("logout") != null) {
			// Logout only acts when a user is stored; without one, the request falls through and
			// shows the login form.
			GlobalUser user = (GlobalUser) request.getSession().getAttribute("user");
			if (user != null) {
				request.getSession().removeAttribute("user");
				AsqlSessionRemote userSess = (AsqlSessionRemote) request.getSession().getAttribute("asqlsess");
				request.getSession().removeAttribute("asqlsess");
				if (userSess != null) {
					// The remote session is removed from the HTTP session first and then closed
					// under its own lock; a failure to close is printed and ignored, so the
					// redirect still happens.
					synchronized (userSess) {
						try {
							userSess.close();
						}
						catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				response.sendRedirect("/amadeus/abis");
				return;
			}
		}
		
		GlobalUser user = (GlobalUser) request.getSession().getAttribute("user");
		if (user != null) {
			if (request.getParameter("login") != null) {
				response.sendRedirect("/amadeus/abis");
			}

			params.put("username", user.getName());
			
			body = report(language, request, response);
		}
		else if (body.isEmpty()) {
			body = login(language, request, response);
		}
		
		params.put("body", body);
		
		String text = VelocityProvider.getInstance().produceOutput(language, "templates/abis/index.vm", params);
		
		// These three headers, with Expires set to 0, tell browsers and proxies not to cache the
		// page.
		response.setHeader("Pragma", "no-cache");
		response.setHeader("Cache-Control", "no-cache");
		response.setDateHeader("Expires", 0);
		
		response.getWriter().write(text);
	}
	
	/**
	 * Resolves a language from the request parameter, the session or the Accept-Language header,
	 * but callers always receive Language.DE; the lasting effect is that a language parameter is
	 * stored in the session.
	 */
	private Language getLanguage(HttpServletRequest request) {
		Language language = null;
		if (request.getParameter("language") != null) {
			language = Language.fromString(request.getParameter("language"));
			request.getSession().setAttribute("language", language);
		}
		else if ((request.getSession().getAttribute("language") == null)) {
			String acceptLang = request.getHeader("Accept-Language");
			if (acceptLang == null) {
				acceptLang = "";
			}
			else if (acceptLang.length() >= 2) {
				// For example, a header of "de-DE,de;q=0.9" is cut to "de"; a value shorter than
				// two characters is kept as it is.
				acceptLang = acceptLang.substring(0, 2);
			}
			language = Language.fromString(acceptLang);
		}
		else {
			language = (Language) request.getSession().getAttribute("language");
		}
		return Language.DE;
	}
	
	/**
	 * Under the HTTP session's lock, reuses the stored remote session if a ping succeeds and looks
	 * up a new one otherwise. A null stored value makes ping throw, which also triggers the new
	 * lookup. The result is written back on every call.
	 */
	private AsqlSessionRemote getSess(HttpServletRequest request) {
		synchronized (request.getSession()) {
			AsqlSessionRemote userSess = (AsqlSessionRemote) request.getSession().getAttribute("asqlsess");
			if (userSess == null) {
				userSess = getAsqlSession();
			}
			try {
				userSess.ping();
			}
			catch (Exception exc) {
				userSess = getAsqlSession();
			}
			request.getSession().setAttribute("asqlsess", userSess);
			return userSess;
		}
	}
	
	private String login(Language language, HttpServletRequest request, HttpServletResponse response) {
		String loginMessage = null;
		if (request.getParameter("login") != null) {
			String username = request.getParameter("username");
			String password = request.getParameter("password");
			
			AsqlAuthenticatorRemote auth = getAsqlAuthenticator();
			if (auth != null) {
				GlobalUser user = auth.authenticateGlobalUser(username, password);
				if (user != null) {
					// a new session id at login: an id handed out before it does not become a logged-in one
					request.changeSessionId();
					// The remote session is initialised with the new session id, which report
					// later passes in its commands.
					getSess(request).initialize(request.getSession().getId(), language, user);
					request.getSession().setAttribute("user", user);
					return "";
				}
			}
			
			if (loginMessage == null) {
				// One message covers both a failed authenticator lookup and rejected credentials.
				loginMessage = "Benutzername und/oder Passwort stimmen nicht!";
			}	
		}
		
		Map<String, Object> params = new HashMap<String, Object>();
		// Only the username is echoed back into the form; the password is not.
		params.put("username", request.getParameter("username") == null ? "" : request.getParameter("username"));
		if (loginMessage != null) {
			params.put("message", loginMessage);
		}
		
		String login = VelocityProvider.getInstance().produceOutput(language, "templates/abis/login.vm", params);
		
		return login;
	}
	
	private String report(Language language, HttpServletRequest request, HttpServletResponse response) {
		int orgId = 0;
		try {
			// A missing or non-numeric org parameter makes parseInt throw and leaves orgId at 0,
			// which selects the report without an organization id.
			orgId = Integer.parseInt(request.getParameter("org"));
		}
		catch (NumberFormatException e) {
		}
		
		// A new formatter is created for each call, since SimpleDateFormat instances keep mutable
		// state.
		DateFormat df = new SimpleDateFormat("dd.MM.yyyy");
		
		Date dateUntil = (Date) request.getSession().getAttribute("dateuntil");
		if (dateUntil == null) {
			try {
				// Formatting and then parsing drops the time of day, so the default end is
				// midnight at the start of today.
				dateUntil = df.parse(df.format(new Date()));
			} catch (ParseException e) {
				dateUntil = new Date();
			}
		}
		
		Date dateFrom = (Date) request.getSession().getAttribute("datefrom");
		if (dateFrom == null) {
			try {
				// Starts 24 * 3600 * 1000 = 86,400,000 ms before the end and is truncated to
				// midnight the same way, so the default range covers one day.
				dateFrom = df.parse(df.format(dateUntil.getTime() - 24l * 3600l * 1000l));
			} catch (ParseException e) {
				dateFrom = new Date();
			}
			System.out.println(dateUntil);
		}
		
		// Request parameters override the stored range; an unparsable value is ignored and the
		// previous date is kept.
		if (request.getParameter("datefrom") != null) {
			String dateStr = request.getParameter("datefrom");
			try {
				dateFrom = df.parse(dateStr);
			} catch (ParseException e) {
			}
		}
		
		if (request.getParameter("dateuntil") != null) {
			String dateStr = request.getParameter("dateuntil");
			try {
				dateUntil = df.parse(dateStr);
			} catch (ParseException e) {
			}
		}
		
		// A reversed range is swapped, so the start never lies after the end.
		if (dateUntil.getTime() - dateFrom.getTime() < 0) {
			Date d = dateFrom;
			dateFrom = dateUntil;
			dateUntil = d;
		}
		
		// The range is stored so the next request and the automatic refresh reuse it.
		request.getSession().setAttribute("datefrom", dateFrom);
		request.getSession().setAttribute("dateuntil", dateUntil);
		
		Hashtable<String, Object> params = new Hashtable<String, Object>();
		
		params.put("datefrom", df.format(dateFrom));
		params.put("dateuntil", df.format(dateUntil));
		
		// Both branches send one REPORT command with the dates. Only the org-id branch adds an
		// "orgid" entry, and the result is passed to the template as "orgreport" or
		// "journalreport".
		if (orgId == 0) {
			Map<String, Object> p = new HashMap<String, Object>();
			p.put("datefrom", dateFrom);
			p.put("dateuntil", dateUntil);

			SimpleCommand command = new SimpleCommand(Actions.REPORT, Subjects.WEB, request.getSession().getId(), p);
			
			CommandSequence cs = new CommandSequenceImpl();
			cs.addCommand(command);
			ResultList results = getSess(request).process(cs);
			
			// Only an INFO severity counts as success; the report is taken as the first parameter
			// of the first result.
			if (results.getSeverity() == Severity.INFO) {
				ChildOrganizationReportData report = (ChildOrganizationReportData) results.get(0).getParams()[0];
				params.put("orgreport", report);
			}
			else {
				params.put("failure", "Fehler!");
			}
		}
		else {
			Map<String, Object> p = new HashMap<String, Object>();
			p.put("orgid", orgId);
			p.put("datefrom", dateFrom);
			p.put("dateuntil", dateUntil);

			SimpleCommand command = new SimpleCommand(Actions.REPORT, Subjects.WEB, request.getSession().getId(), p);
			
			CommandSequence cs = new CommandSequenceImpl();
			cs.addCommand(command);
			ResultList results = getSess(request).process(cs);
			
			if (results.getSeverity() == Severity.INFO) {
				ChildOrganizationReportData report = (ChildOrganizationReportData) results.get(0).getParams()[0];
				params.put("journalreport", report);
			}
			else {
				params.put("failure", "Fehler!");
			}
		}
		
		// The page reloads every 60 seconds with the current range in its address; the address has
		// no org parameter, so a refresh shows the orgId 0 report.
		response.setHeader("Refresh", "60; URL=/amadeus/abis?datefrom=" + params.get("datefrom") + "&dateuntil=" + params.get("dateuntil"));
		
		return VelocityProvider.getInstance().produceOutput(language, "templates/abis/report.vm", params);
	}
	
	/**
	 * A fresh JNDI context is built on each call; on a NamingException the trace is printed and
	 * null is returned, which login treats as a failed login.
	 */
	private AsqlAuthenticatorRemote getAsqlAuthenticator() {
		try {
			Properties properties = new Properties();
			properties.setProperty("java.naming.factory.initial", "org.apache.openejb.client.LocalInitialContextFactory");
			InitialContext initialContext = new InitialContext(properties);
			AsqlAuthenticatorRemote auth = (AsqlAuthenticatorRemote) initialContext.lookup("AsqlAuthenticatorRemote");
			
			return auth;
		}
		catch (NamingException exc) {
			exc.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Looks up the remote ASQL session the same way; a null result makes the ping in getSess
	 * throw, which leads to another lookup.
	 */
	private AsqlSessionRemote getAsqlSession() {
		try {
			Properties properties = new Properties();
			properties.setProperty("java.naming.factory.initial", "org.apache.openejb.client.LocalInitialContextFactory");
			InitialContext initialContext = new InitialContext(properties);
			AsqlSessionRemote asql = (AsqlSessionRemote) initialContext.lookup("AsqlSessionRemote");
			
			return asql;
		}
		catch (NamingException exc) {
			exc.printStackTrace();
		}
		return null;
	}



}
