package com.pelvaro.client;

import com.pelvaro.client.icaprofile.ReadableICAProfile;

import java.io.InputStream;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * Client-specific Localization functionality. Contains no translatable strings
 * -- only Localization helper constants & utilities.
 * 
 * Supported languages besides English (en):
 * <ul>
 * <li>French -- fr
 * <li>Spanish -- es
 * <li>German -- de
 * <li>Japanese -- ja
 * </ul>
 * 
 * Resource bundles are loaded from /&lt;name&gt;_&lt;lang&gt;.properties.
 */
public final class Localization {
	private static Locale storedLocale = null;
	private static boolean fullyConfiguredLocale = false;

	private Localization() {
		// no-op
	}

	private static ResourceBundle getBundle(String prefix) {

		// separate EN from everything else...
		ResourceBundle bundle = null;

		String lang;

		if (storedLocale != null) {
			lang = storedLocale.getLanguage();
		} else {
			lang = "en";
		}

		// Any other language maps to English, so only five bundle files are ever looked up.
		if (!"fr".equals(lang) && // french
				!"es".equals(lang) && // spanish
				!"de".equals(lang) && // german
				!"ja".equals(lang)) { // japanese
			lang = "en"; // default to English (en)
		}

		// The leading slash makes the lookup start at the classpath root; for example, French
		// engine strings come from /EngineStrings_fr.properties.
		final String name = "/" + prefix + "_" + lang + ".properties";
		try (InputStream ios = Localization.class.getResourceAsStream(name)) {
			// A missing resource gives a null stream, the constructor then throws, and the bundle
			// stays null.
			bundle = new PropertyResourceBundle(ios);

		} catch (Exception ohWell) {
		}

		return bundle;
	}

	/** Resource Packaging */
	public static ResourceBundle Messages;

	public static void initResourceBundle() {
		// Unlike the others, this needs no locale and reloads on every call; with no locale set,
		// it loads English.
		Messages = getBundle("EngineStrings");
	}

	/** BrowseResource Packaging */
	public static ResourceBundle BrowseMessages;

	public static void initBrowseResourceBundle() {
		if (storedLocale == null) {
			throw new IllegalStateException("Cannot configure resources before "
					+ "locale has been set");
		}
		// Loaded once; a later change of locale does not reload it.
		if (BrowseMessages == null)
			BrowseMessages = getBundle("BrowseStrings");
	}

	/** ConfigResource Packaging */
	public static ResourceBundle ConfigMessages;

	public static void initConfigResourceBundle() {
		if (storedLocale == null) {
			throw new IllegalStateException("Cannot configure resources before "
					+ "locale has been set");
		}
		if (ConfigMessages == null) {
			ConfigMessages = getBundle("ConfigStrings");
		}
	}


	public static ResourceBundle ConnCenterMessages;

	public static void initConnCenterResourceBundle() {
		if (storedLocale == null) {
			throw new IllegalStateException("Cannot configure resources before "
					+ "locale has been set");
		}
		if (ConnCenterMessages == null) {
			ConnCenterMessages = getBundle("ConnectionCenter");
		}
	}


	/**
	 * Returns the system default locale if its language is supported, English
	 * otherwise.
	 */
	private static Locale getDefaultLocale() {
		final Locale temp = Locale.getDefault();
		Locale ret = temp;
		// For a supported language, the default locale is kept unchanged.
		if (temp.getLanguage().equals(Locale.JAPANESE.getLanguage())
				|| temp.getLanguage().equals(Locale.FRENCH.getLanguage())
				|| temp.getLanguage().equals(Locale.GERMAN.getLanguage())
				|| temp.getLanguage().equals(new Locale("es", "", "").getLanguage())) {
		} else {
			ret = new Locale("en", "");
		}
		return ret;
	}

	/**
	 * Selects an available locale based on the given language; unsupported
	 * languages fall back to English, and null falls back to the default
	 * locale.
	 * 
	 * @param locale language code, or null
	 */
	public static void configureLocale(String locale) {
		if (locale == null) {
			storedLocale = getDefaultLocale();
		} else {
			String language;
			if ("fr".equals(locale) || //french
					"es".equals(locale) || //spanish
					"de".equals(locale) || //german
					"ja".equals(locale)) { //japanese
				language = locale;
			} else {
				language = "en";
			}
			storedLocale = new Locale(language, "");
		}

		// The JVM default locale changes only when Platform.isSuitable() holds.
		if (Platform.isSuitable()) {
			Locale.setDefault(storedLocale);
		}
	}

	/**
	 * Configure the locale once. Uses the "language" property of the profile,
	 * if available, and the default locale otherwise. Later calls return the
	 * already configured locale.
	 * 
	 * @param profile An ICAProfile instance, or null if one is not available
	 * @return Locale. Will never be null.
	 */
	public static Locale configureLocale(ReadableICAProfile profile) {
		// After the first call, the profile argument is ignored.
		if (fullyConfiguredLocale) {
			return storedLocale;
		}

		String tempLocale = null;

		if (profile != null) {
			tempLocale = profile.getStringProperty("language", null);
		}

		if (tempLocale != null) {
			// The profile's language is stored without filtering; an unsupported one still loads
			// the English bundles.
			storedLocale = new Locale(tempLocale, "");

			if (Platform.isSuitable()) {
				Locale.setDefault(storedLocale);
			}
		} else {
			storedLocale = getDefaultLocale();
		}

		if (storedLocale == null)
			storedLocale = getDefaultLocale();

		fullyConfiguredLocale = true;

		return storedLocale;
	}

	/**
	 * Returns the stored Locale, or null if no locale has been configured yet.
	 */
	public static Locale getLocale() {
		return storedLocale;
	}

	public final static String getUsableLanguage() {
		String language;
		if (storedLocale == null) {
			throw new IllegalStateException("Cannot get the usable language before "
					+ "locale has been set");
		}

		language = storedLocale.getLanguage();

		if (!"fr".equals(language) && //french
				!"es".equals(language) && //spanish
				!"de".equals(language) && //german
				!"ja".equals(language)) { //japanese
			language = "en";
		}

		return language;
	}

	public final static boolean isJapanese() {
		// Requires a configured locale, because getLocale() returns null before one is set.
		Locale l = getLocale();
		String japan = Locale.JAPANESE.getLanguage();
		return japan.equalsIgnoreCase(l.getLanguage());
	}

	public final static boolean isKorean() {
		// Reads the JVM default locale rather than the stored one.
		Locale l = Locale.getDefault();
		String korea = Locale.KOREAN.getLanguage();
		return korea.equalsIgnoreCase(l.getLanguage());
	}

}
