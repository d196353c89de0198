/*
 * Holds one shared Velocity engine and renders templates into strings. init must run first: it
 * loads velocity.properties from the classpath, points the file resource loader at the template
 * folder below the given application path and starts the engine, setting isInitialized only on
 * success. produceOutput then adds the provider itself, the language, a default translator and a
 * form state to the context. It merges the named template as UTF-8 and returns the text. It
 * returns a short message when the engine is not ready, and null when rendering fails.
 */
package amadeus.tools.velocity;

import amadeus.i18n.Language;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

public final class VelocityProvider {

	private static final VelocityProvider INSTANCE = new VelocityProvider();

	/**
	 * Liefert die einzige Instanz dieser Klasse.
	 *
	 * @return Instanz
	 */
	public static VelocityProvider getInstance() {

		return INSTANCE;
	}

	public abstract static class ContextVariables {
		public static final String TRL = "trl";
		public static final String ISACTIVEFORM = "isactiveform";
	}

	private final VelocityEngine engine = new VelocityEngine();

	/**
	 * Volatile, so a thread calling produceOutput sees the flag set by the thread that ran init.
	 * It stays false after a failed init, so a later init call tries again.
	 */
	private volatile boolean isInitialized = false;

	private VelocityProvider() {
		super();
	}

	/**
	 * Initialisiert die VelocityEngine.
	 *
	 * @param sPath appRealPath
	 */
	public void init(String sPath) {

		if (isInitialized) {
			return;
		}
		final Properties config = new Properties();
		InputStream is = null;
		try {
			// Looks next to this class first, then through the context class loader using the full
			// package path.
			if (getClass().getResource("velocity.properties") != null) {
				is = getClass().getResourceAsStream("velocity.properties");
			} else {
				is = Thread.currentThread().getContextClassLoader()
						.getResourceAsStream("amadeus/tools/velocity/velocity.properties");
			}
			config.load(is);
		} catch (final IOException exc) {
			exc.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}
		String path = sPath;
		// sPath must be non-empty, since its last character is read. A path that already ends in /
		// or \ gets no extra separator, e.g. "/srv/app" becomes "/srv/app/".
		final String lastChar = path.substring(path.length() - 1, path.length());
		if (!"/".equals(lastChar) && !"\\".equals(lastChar)) {
			path += "/";
		}
		final File f = new File(path + "WEB-INF/classes/amadeus/tools/velocity/");
		// An exploded web application keeps the templates under WEB-INF/classes, and that folder
		// is used when it exists.
		if (f.exists()) {
			config.put("file.resource.loader.path", path + "WEB-INF/classes/amadeus/tools/velocity/");
		} else if (!new File(path + "amadeus/tools/velocity/").exists() && "file".equals(getClass().getResource("velocity.properties").getProtocol())) {
			// a web application whose classes lie outside it (Jetty run from the sources): the
			// folder of velocity.properties
			config.put("file.resource.loader.path", new File(getClass().getResource("velocity.properties").getPath()).getParent() + "/");
		} else {
			// Otherwise the package folder directly below the path is used.
			config.put("file.resource.loader.path", path + "amadeus/tools/velocity/");
		}
		
		config.put("runtime.log.logsystem.class", VelocityLogger.class.getName());
		
		final Thread currentThread = Thread.currentThread();
		final ClassLoader savedLoader = currentThread.getContextClassLoader();
		try {
			// Classes named in the configuration, such as VelocityLogger, resolve against this
			// class's loader while the engine starts. The previous loader is restored in finally
			// whatever happens.
			currentThread.setContextClassLoader(getClass().getClassLoader());
			engine.init(config);
			isInitialized = true;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		} finally {
			currentThread.setContextClassLoader(savedLoader);
		}
	}

	/**
	 * Liefert den von Velocity produzierten Html-Code.
	 *
	 * @param templateFile Filename für den Html-Template-File
	 * @param context      Map mit VO-Daten, vorbereitet aus dem servlet
	 * @return produzierter Html
	 */
	public String produceOutput(Language language, String templateFile, Map<String, Object> context) {

		if (null == engine) {
			return "Engine is null";
		}

		if (!isInitialized) {
			return "Engine not initialized";
		}

		// A map passed in is filled in place, so the caller's context also receives the added
		// entries.
		Map<String, Object> mergedContext = context;

		if (mergedContext == null) {
			mergedContext = new Hashtable<String, Object>();
		}

		// put tools into context for velocity
		mergedContext.put("tools", this);
		mergedContext.put("language", language);
		// language must not be null, since toString is called on it.
		mergedContext.put("lang", language.toString());
		// Entries the caller already set win, and only absent ones get defaults. Here the default
		// is a Translator with no prefix, shared through its registry.
		if (mergedContext.get(ContextVariables.TRL) == null) {
			mergedContext.put(ContextVariables.TRL, Translator.getInstance(null, language));
		}
		if (mergedContext.get(ContextVariables.ISACTIVEFORM) == null) {
			mergedContext.put(ContextVariables.ISACTIVEFORM, "CONFIRMED");
		}

		final VelocityContext velocityContext = new VelocityContext(mergedContext);

		try {
			// The template name is resolved against the resource loader path set in init, and the
			// file is read as UTF-8.
			final Template velocityTemplate = engine.getTemplate(templateFile, StandardCharsets.UTF_8.name());
			final StringWriter writer = new StringWriter();
			velocityTemplate.merge(velocityContext, writer);
			return writer.toString();
		} catch (final Exception exc) {
			exc.printStackTrace();
		}
		// Reached only when loading or merging throws: the stack trace is printed and null
		// returned.
		return null;
	}
}
