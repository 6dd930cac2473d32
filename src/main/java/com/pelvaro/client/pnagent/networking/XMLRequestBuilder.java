/*
 * Builds XML request bodies as char arrays from fixed tag strings and caller values: an
 * NFuseProtocol application-data request, a PNAgent resource launch request, and an AdminProtocol
 * change-password request. Each builder first escapes its text values, then sums the lengths of
 * every piece to size one array exactly, then writes the pieces in order with strCopy, which
 * returns the next free index. Passwords travel as char arrays rather than Strings, and each
 * intermediate password copy goes to Util.zeroBuffer once it has been copied into the result. All
 * methods are static and share no mutable state.
 */
package com.pelvaro.client.pnagent.networking;

import com.pelvaro.client.Util;
import com.pelvaro.client.pnagent.codec.Ctx1Codec;

public class XMLRequestBuilder {
	private static final String NFUSE_REQUEST_HEADER = "<?xml version=\"1.0\" encoding=\"utf-8\"?><!DOCTYPE NFuseProtocol SYSTEM \"NFuse.dtd\"><NFuseProtocol version=\"5.1\">";
	private static final String NFUSE_REQUEST_FOOTER = "</NFuseProtocol>";
	private static final String NFUSE_REQUEST_APPDATA_HEADER = "<RequestAppData>";
	private static final String NFUSE_REQUEST_APPDATA_FOOTER = "</RequestAppData>";
	private static final String NFUSE_REQUEST_APP_DEFAULTS = "<DesiredDetails>defaults</DesiredDetails>";
	private static final String NFUSE_REQUEST_DETAILS_ICON = "<DesiredDetails>icon</DesiredDetails>";
	private static final String NFUSE_REQUEST_LARGE_ICONS = "<DesiredIconData size=\"48\"/>";
	private static final String NFUSE_REQUEST_SUBTREE_TRAVERSAL = "<Scope traverse=\"subtree\"/>";
	private static final String NFUSE_REQUEST_ALL_SERVER_TYPES = "<ServerType>all</ServerType>";
	private static final String NFUSE_REQUEST_ALL_CLIENT_TYPES = "<ClientType>all</ClientType>";
	private static final String NFUSE_CREDENTIALS_HEADER = "<Credentials>";
	private static final String NFUSE_CREDENTIALS_FOOTER = "</Credentials>";
	private static final String NFUSE_USERNAME_HEADER = "<UserName>";
	private static final String NFUSE_USERNAME_FOOTER = "</UserName>";
	/**
	 * The encoding attribute marks the Password text as ctx1-encoded; only the two builders that
	 * call Ctx1Codec write this tag.
	 */
	private static final String NFUSE_PASSWORD_ENCODING_CTX1_HEADER = "<Password encoding=\"ctx1\">";
	private static final String NFUSE_PASSWORD_ENCODING_FOOTER = "</Password>";
	private static final String NFUSE_DOMAIN_TYPE_NT_HEADER = "<Domain type=\"NT\">";
	private static final String NFUSE_DOMAIN_FOOTER = "</Domain>";

	private static final String PNA_REQUEST_RESOURCE_HEADER = "<PNAgentResourceRequest>";
	private static final String PNA_REQUEST_RESOURCE_FOOTER = "</PNAgentResourceRequest>";
	private static final String PNA_RESOURCE_HEADER = "<Resource>";
	private static final String PNA_RESOURCE_FOOTER = "</Resource>";
	private static final String PNA_CLIENT_NAME_HEADER = "<ClientName>";
	private static final String PNA_CLIENT_NAME_FOOTER = "</ClientName>";
	private static final String PNA_CLIENT_ADDRESS_HEADER = "<ClientAddress>";
	private static final String PNA_CLIENT_ADDRESS_FOOTER = "</ClientAddress>";

	/**
	 * Used by the change-password request instead of the NFuse header, so that request has an
	 * AdminProtocol root and no DOCTYPE.
	 */
	private static final String ADMIN_PROTOCOL_HEADER = "<?xml version=\"1.0\" encoding=\"utf-8\"?><AdminProtocol version=\"1.2\">";
	private static final String ADMIN_PROTOCOL_FOOTER = "</AdminProtocol>";
	private static final String REQUEST_CHANGE_PASSWORD_HEADER = "<RequestChangePassword>";
	private static final String REQUEST_CHANGE_PASSWORD_FOOTER = "</RequestChangePassword>";
	private static final String OLD_PASSWORD_HEADER = "<OldPassword>";
	private static final String OLD_PASSWORD_FOOTER = "</OldPassword>";
	private static final String NEW_PASSWORD_HEADER = "<NewPassword>";
	private static final String NEW_PASSWORD_FOOTER = "</NewPassword>";

	/**
	 * Copies all of src into dest starting at destPos and returns the index just past it, so calls
	 * chain by passing each result into the next. dest must have src.length free slots from
	 * destPos, or System.arraycopy throws IndexOutOfBoundsException.
	 */
	private static int strCopy(char[] dest, char[] src, int destPos) {
		int length = src.length;
		System.arraycopy(src, 0, dest, destPos, length);
		return destPos + length;
	}

	/**
	 * String variant of the copy above; it copies through a temporary char array, and the same
	 * room rule applies with src.length().
	 */
	private static int strCopy(char[] dest, String src, int destPos) {
		int length = src.length();
		System.arraycopy(src.toCharArray(), 0, dest, destPos, length);
		return destPos + length;
	}

	/**
	 * Returns the entity for each of the five characters that XML treats specially, or null for
	 * any other character; both escapeXml overloads read null as "write the character unchanged".
	 */
	private static String entityFor(char c) {
		switch (c) {
		case '&': return "&amp;";
		case '<': return "&lt;";
		case '>': return "&gt;";
		case '"': return "&quot;";
		case '\'': return "&apos;";
		default: return null;
		}
	}

	/**
	 * text must not be null. Example: a&b becomes a&amp;b, which is 4 chars longer. That is why
	 * the buffer sizes below use the length after escaping.
	 */
	private static String escapeXml(String text) {
		// The capacity is only a starting size; the builder grows as entities lengthen the text.
		StringBuilder escaped = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			String entity = entityFor(text.charAt(i));
			if (entity == null)
				escaped.append(text.charAt(i));
			else
				escaped.append(entity);
		}
		return escaped.toString();
	}

	/**
	 * Char-array variant used for passwords, so no String copy of the secret is made. It makes two
	 * passes over the same input: the first adds 1 per plain character and the entity length per
	 * special one to size the result exactly, and the second fills it. Example: {'a','<','b'}
	 * gives 1 + 4 + 1 = 6 and yields a&lt;b. Both passes must map characters the same way, or pos
	 * would stop short of the array end or run past it.
	 */
	private static char[] escapeXml(char[] text) {
		int length = 0;
		for (char c : text) {
			String entity = entityFor(c);
			length += entity == null ? 1 : entity.length();
		}
		char[] escaped = new char[length];
		int pos = 0;
		for (char c : text) {
			String entity = entityFor(c);
			if (entity == null)
				escaped[pos++] = c;
			else
				pos = strCopy(escaped, entity, pos);
		}
		return escaped;
	}

	/**
	 * Builds an NFuseProtocol RequestAppData request that asks for subtree scope, default details,
	 * icon details with icon data of size 48, and all server and client types, followed by a
	 * Credentials block with the user name, the Ctx1Codec-encoded password and the NT domain.
	 * userName and domain must be non-null because escapeXml reads their length. The returned
	 * array holds the encoded password, and the caller owns it.
	 */
	public static char[] buildRequestForAppEnumEx(String userName, char[] password, String domain) {
		// The password is encoded into a char array so that the copy can be wiped
		// once it is no longer needed
		char[] passwordEncoded = Ctx1Codec.encodeArray(password);

		// Special characters in the text values are escaped for XML
		userName = escapeXml(userName);
		domain = escapeXml(domain);

		// The query is constructed from multiple predefined strings and a calculated amount of buffer is needed
		int totalMultipleOf2Buffer = NFUSE_REQUEST_HEADER.length();
		totalMultipleOf2Buffer += NFUSE_REQUEST_APPDATA_HEADER.length();
		totalMultipleOf2Buffer += NFUSE_REQUEST_SUBTREE_TRAVERSAL.length();
		totalMultipleOf2Buffer += NFUSE_REQUEST_APP_DEFAULTS.length();
		totalMultipleOf2Buffer += NFUSE_REQUEST_LARGE_ICONS.length();
		totalMultipleOf2Buffer += NFUSE_REQUEST_DETAILS_ICON.length();
		totalMultipleOf2Buffer += NFUSE_REQUEST_ALL_SERVER_TYPES.length();
		totalMultipleOf2Buffer += NFUSE_REQUEST_ALL_CLIENT_TYPES.length();
		totalMultipleOf2Buffer += NFUSE_CREDENTIALS_HEADER.length();
		totalMultipleOf2Buffer += NFUSE_USERNAME_HEADER.length();
		totalMultipleOf2Buffer += userName.length();
		totalMultipleOf2Buffer += NFUSE_USERNAME_FOOTER.length();
		totalMultipleOf2Buffer += NFUSE_PASSWORD_ENCODING_CTX1_HEADER.length();
		// This is the encoded length, not password.length, because the encoded form is what gets
		// written.
		totalMultipleOf2Buffer += passwordEncoded.length;
		totalMultipleOf2Buffer += NFUSE_PASSWORD_ENCODING_FOOTER.length();
		totalMultipleOf2Buffer += NFUSE_DOMAIN_TYPE_NT_HEADER.length();
		totalMultipleOf2Buffer += domain.length();
		totalMultipleOf2Buffer += NFUSE_DOMAIN_FOOTER.length();
		totalMultipleOf2Buffer += NFUSE_CREDENTIALS_FOOTER.length();
		totalMultipleOf2Buffer += NFUSE_REQUEST_APPDATA_FOOTER.length();
		totalMultipleOf2Buffer += NFUSE_REQUEST_FOOTER.length();

		// And finally starts the construction
		char[] xmlRequest = new char[totalMultipleOf2Buffer];
		int destPos = 0;
    	destPos = strCopy(xmlRequest, NFUSE_REQUEST_HEADER,destPos);
    	destPos = strCopy(xmlRequest, NFUSE_REQUEST_APPDATA_HEADER,destPos);
    	destPos = strCopy(xmlRequest, NFUSE_REQUEST_SUBTREE_TRAVERSAL,destPos);
    	destPos = strCopy(xmlRequest, NFUSE_REQUEST_APP_DEFAULTS,destPos);
    	destPos = strCopy(xmlRequest, NFUSE_REQUEST_LARGE_ICONS,destPos);
    	destPos = strCopy(xmlRequest, NFUSE_REQUEST_DETAILS_ICON,destPos);
    	destPos = strCopy(xmlRequest, NFUSE_REQUEST_ALL_SERVER_TYPES,destPos);
    	destPos = strCopy(xmlRequest, NFUSE_REQUEST_ALL_CLIENT_TYPES,destPos);
    	destPos = strCopy(xmlRequest, NFUSE_CREDENTIALS_HEADER,destPos);
    	destPos = strCopy(xmlRequest, NFUSE_USERNAME_HEADER,destPos);
    	destPos = strCopy(xmlRequest, userName,destPos);
    	destPos = strCopy(xmlRequest, NFUSE_USERNAME_FOOTER,destPos);
    	destPos = strCopy(xmlRequest, NFUSE_PASSWORD_ENCODING_CTX1_HEADER,destPos);
    	destPos = strCopy(xmlRequest, passwordEncoded,destPos);
    	destPos = strCopy(xmlRequest, NFUSE_PASSWORD_ENCODING_FOOTER,destPos);
    	destPos = strCopy(xmlRequest, NFUSE_DOMAIN_TYPE_NT_HEADER,destPos);
    	destPos = strCopy(xmlRequest, domain,destPos);
    	destPos = strCopy(xmlRequest, NFUSE_DOMAIN_FOOTER,destPos);
    	destPos = strCopy(xmlRequest, NFUSE_CREDENTIALS_FOOTER,destPos);
    	destPos = strCopy(xmlRequest, NFUSE_REQUEST_APPDATA_FOOTER,destPos);
    	// The returned position is dropped; when the sum above matches the writes, it equals
    	// xmlRequest.length.
    	strCopy(xmlRequest, NFUSE_REQUEST_FOOTER,destPos);

    	// We destroy our copy of the password
    	Util.zeroBuffer(passwordEncoded);

    	return xmlRequest;
	}

	/**
	 * Builds a PNAgentResourceRequest naming the resource to launch and the client's name and
	 * address, followed by the same Credentials block as the enumeration request. There is no XML
	 * declaration; the resource request element is the root. Every String argument must be
	 * non-null because each one is escaped first.
	 */
	public static char[] buildRequestForAppLaunchEx(String resourceName, String userName, char[] password,
			String domain, String clientName, String clientAddress) {

		// The password is encoded into a char array so that the copy can be wiped
		// once it is no longer needed
		char[] passwordEncoded  = Ctx1Codec.encodeArray(password);

		// Special characters in the resource name and the other text values are escaped for XML
		String outputString = escapeXml(resourceName);
		userName = escapeXml(userName);
		domain = escapeXml(domain);
		clientName = escapeXml(clientName);
		clientAddress = escapeXml(clientAddress);

		// The query is constructed from multiple predefined strings and a calculated amount of buffer is needed
		int totalBuffer = PNA_REQUEST_RESOURCE_HEADER.length();
		totalBuffer += PNA_RESOURCE_HEADER.length();
		totalBuffer += outputString.length();
		totalBuffer += PNA_RESOURCE_FOOTER.length();
		totalBuffer += PNA_CLIENT_NAME_HEADER.length();
		totalBuffer += clientName.length();
		totalBuffer += PNA_CLIENT_NAME_FOOTER.length();
		totalBuffer += PNA_CLIENT_ADDRESS_HEADER.length();
		totalBuffer += clientAddress.length();
		totalBuffer += PNA_CLIENT_ADDRESS_FOOTER.length();
		totalBuffer += NFUSE_CREDENTIALS_HEADER.length();
		totalBuffer += NFUSE_USERNAME_HEADER.length();
		totalBuffer += userName.length();
		totalBuffer += NFUSE_USERNAME_FOOTER.length();
		totalBuffer += NFUSE_PASSWORD_ENCODING_CTX1_HEADER.length();
		totalBuffer += passwordEncoded.length;
		totalBuffer += NFUSE_PASSWORD_ENCODING_FOOTER.length();
		totalBuffer += NFUSE_DOMAIN_TYPE_NT_HEADER.length();
		totalBuffer += domain.length();
		totalBuffer += NFUSE_DOMAIN_FOOTER.length();
		totalBuffer += NFUSE_CREDENTIALS_FOOTER.length();
		totalBuffer += PNA_REQUEST_RESOURCE_FOOTER.length();

		// And finally starts the construction
		char[] xmlRequest = new char[totalBuffer];
		int destPos = 0;
    	destPos = strCopy(xmlRequest, PNA_REQUEST_RESOURCE_HEADER,destPos);
    	destPos = strCopy(xmlRequest, PNA_RESOURCE_HEADER,destPos);
    	destPos = strCopy(xmlRequest, outputString,destPos);
    	destPos = strCopy(xmlRequest, PNA_RESOURCE_FOOTER,destPos);
    	destPos = strCopy(xmlRequest, PNA_CLIENT_NAME_HEADER,destPos);
    	destPos = strCopy(xmlRequest, clientName,destPos);
    	destPos = strCopy(xmlRequest, PNA_CLIENT_NAME_FOOTER,destPos);
    	destPos = strCopy(xmlRequest, PNA_CLIENT_ADDRESS_HEADER,destPos);
    	destPos = strCopy(xmlRequest, clientAddress,destPos);
    	destPos = strCopy(xmlRequest, PNA_CLIENT_ADDRESS_FOOTER,destPos);
    	destPos = strCopy(xmlRequest, NFUSE_CREDENTIALS_HEADER,destPos);
    	destPos = strCopy(xmlRequest, NFUSE_USERNAME_HEADER,destPos);
    	destPos = strCopy(xmlRequest, userName,destPos);
    	destPos = strCopy(xmlRequest, NFUSE_USERNAME_FOOTER,destPos);
    	destPos = strCopy(xmlRequest, NFUSE_PASSWORD_ENCODING_CTX1_HEADER,destPos);
    	destPos = strCopy(xmlRequest, passwordEncoded,destPos);
    	destPos = strCopy(xmlRequest, NFUSE_PASSWORD_ENCODING_FOOTER,destPos);
    	destPos = strCopy(xmlRequest, NFUSE_DOMAIN_TYPE_NT_HEADER,destPos);
    	destPos = strCopy(xmlRequest, domain,destPos);
    	destPos = strCopy(xmlRequest, NFUSE_DOMAIN_FOOTER,destPos);
    	destPos = strCopy(xmlRequest, NFUSE_CREDENTIALS_FOOTER,destPos);
    	strCopy(xmlRequest, PNA_REQUEST_RESOURCE_FOOTER,destPos);

    	// We destroy our copy of the password
    	Util.zeroBuffer(passwordEncoded);

    	return xmlRequest;
	}

	/**
	 * Builds an AdminProtocol RequestChangePassword request. Unlike the other two builders, it
	 * writes the old and new passwords as XML-escaped text instead of ctx1-encoding them, and it
	 * puts UserName and Domain directly inside the request element with no Credentials wrapper.
	 * The returned array holds both passwords in readable form, and the caller owns it.
	 */
	public static char[] buildChangePasswordRequest(String username, String domain, char[] oldPassword, char[] newPassword) {

		// Special characters in the text values are escaped for XML
		username = escapeXml(username);
		domain = escapeXml(domain);
		// Escaping produces new arrays sized for the entities, so a password containing & or <
		// still fits. For example, p&1 becomes p&amp;1, which is 7 characters.
		char[] oldPasswordEscaped = escapeXml(oldPassword);
		char[] newPasswordEscaped = escapeXml(newPassword);

		// The query is constructed from multiple predefined strings and a calculated amount of buffer is needed
		int totalBufferNeeded = ADMIN_PROTOCOL_HEADER.length();
		totalBufferNeeded += REQUEST_CHANGE_PASSWORD_HEADER.length();
		totalBufferNeeded += NFUSE_USERNAME_HEADER.length();
		totalBufferNeeded += username.length();
		totalBufferNeeded += NFUSE_USERNAME_FOOTER.length();
		totalBufferNeeded += NFUSE_DOMAIN_TYPE_NT_HEADER.length();
		totalBufferNeeded += domain.length();
		totalBufferNeeded += NFUSE_DOMAIN_FOOTER.length();
		totalBufferNeeded += OLD_PASSWORD_HEADER.length();
		totalBufferNeeded += oldPasswordEscaped.length;
		totalBufferNeeded += OLD_PASSWORD_FOOTER.length();
		totalBufferNeeded += NEW_PASSWORD_HEADER.length();
		totalBufferNeeded += newPasswordEscaped.length;
		totalBufferNeeded += NEW_PASSWORD_FOOTER.length();
		totalBufferNeeded += REQUEST_CHANGE_PASSWORD_FOOTER.length();
		totalBufferNeeded += ADMIN_PROTOCOL_FOOTER.length();

		// And finally starts the construction
		char[] xmlRequest = new char[totalBufferNeeded];

		int destPos = 0;
    	destPos = strCopy(xmlRequest, ADMIN_PROTOCOL_HEADER, destPos);
    	destPos = strCopy(xmlRequest, REQUEST_CHANGE_PASSWORD_HEADER, destPos);
    	destPos = strCopy(xmlRequest, NFUSE_USERNAME_HEADER, destPos);
    	destPos = strCopy(xmlRequest, username, destPos);
    	destPos = strCopy(xmlRequest, NFUSE_USERNAME_FOOTER, destPos);
    	destPos = strCopy(xmlRequest, NFUSE_DOMAIN_TYPE_NT_HEADER, destPos);
    	destPos = strCopy(xmlRequest, domain, destPos);
    	destPos = strCopy(xmlRequest, NFUSE_DOMAIN_FOOTER, destPos);
    	destPos = strCopy(xmlRequest, OLD_PASSWORD_HEADER, destPos);
    	destPos = strCopy(xmlRequest, oldPasswordEscaped, destPos);
    	destPos = strCopy(xmlRequest, OLD_PASSWORD_FOOTER, destPos);
    	destPos = strCopy(xmlRequest, NEW_PASSWORD_HEADER, destPos);
    	destPos = strCopy(xmlRequest, newPasswordEscaped, destPos);
    	destPos = strCopy(xmlRequest, NEW_PASSWORD_FOOTER, destPos);
    	destPos = strCopy(xmlRequest, REQUEST_CHANGE_PASSWORD_FOOTER, destPos);
    	strCopy(xmlRequest, ADMIN_PROTOCOL_FOOTER, destPos);

    	// We destroy our copies of the passwords
    	Util.zeroBuffer(oldPasswordEscaped);
    	Util.zeroBuffer(newPasswordEscaped);

    	return xmlRequest;
	}
}
