/*
 * Builds ICAStack instances from a connection profile. makeStack first validates the destination
 * address and, when SSL is enabled, that the relevant host names are not dotted quads; each such
 * failure shows a dialog and is then thrown. It then resolves the virtual drivers of the
 * winstation driver and picks the protocol drivers as the case-insensitive intersection of those
 * listed for the transport and winstation sections. Built-in defaults apply only to ICA 3.0 and
 * TCP/IP. Driver-list errors throw without a dialog, while ICAStack construction errors are shown
 * and rethrown.
 */
package com.pelvaro.client.session;

import com.pelvaro.client.Util;
import com.pelvaro.client.icaprofile.ProfileSupport;
import com.pelvaro.client.icaprofile.ReadableICAProfile;
import com.pelvaro.client.module.UIModule;
import com.pelvaro.client.module.UserInterface;
import com.pelvaro.client.module.td.AutoReconnector;
import com.pelvaro.client.util.LocalizableException;

import java.util.Vector;

public class StackFactory {
	/**
	 * Used only when neither section lists ProtocolSupport and the transport is TCP/IP.
	 */
	private final static String[] STANDARD_PROTOCOL_DRIVERS = {"RFrame","Encrypt"};

	private final static String[] STANDARD_VIRTUAL_DRIVERS_ESSENTIAL = {"Thinwire3.0"};

	private final static String[] STANDARD_VIRTUAL_DRIVERS = {"Audio","CDM","ClientPrinter","Clipboard","TWI","ZLC","ZLFont", "CTL", "SpeedBrowse", "SSPI", "XMCG", "CFLIC", "CFCSP1"};

	/**
	 * Filled by the static block: essential names first, flagged true, then the others, flagged
	 * false.
	 */
	private final static DriverID[] STANDARD_VIRTUAL_DRIVER_IDS = new DriverID[STANDARD_VIRTUAL_DRIVERS_ESSENTIAL.length+STANDARD_VIRTUAL_DRIVERS.length];

	static {
		int i = 0;
		for (int j=0; j<STANDARD_VIRTUAL_DRIVERS_ESSENTIAL.length; j++) {
			STANDARD_VIRTUAL_DRIVER_IDS[i++] = new DriverID(STANDARD_VIRTUAL_DRIVERS_ESSENTIAL[j],true);
		}
		for (int j=0; j<STANDARD_VIRTUAL_DRIVERS.length; j++) {
			STANDARD_VIRTUAL_DRIVER_IDS[i++] = new DriverID(STANDARD_VIRTUAL_DRIVERS[j],false);
		}
	}    

	protected StackFactory() {
	}

	/**
	 * Creates a new ICAStack instance according to the given ICAProfile
	 */
	public static ICAStack makeStack(ReadableICAProfile profile, Display display, AutoReconnector reconnector) throws LocalizableException, ConnectCancelledException
	{
		// Runs before any driver lookup, so a missing address fails before driver errors can
		// arise.
		validateParameters(profile, display);

		// Built-in virtual drivers exist only for the name ICA 3.0, so other names must list their
		// own.
		String wdName = profile.getStringProperty("WinStationDriver", "ICA 3.0");
		DriverID[] vdIDs = getVirtualDrivers(profile, wdName);
		return makeStackInternal(profile, wdName, vdIDs, display, reconnector);
	}

	
	private static void validateParameters(ReadableICAProfile profile, Display display) throws StackException
	{
		// Validate the Destination Address
		String destAddress = profile.getStringProperty("Address", null);
		// A missing address and an empty address are both rejected.
		if (destAddress == null || destAddress.length() == 0)
		{
			StackException e = new NoDetailsStackException(null, null, "ENG_ADDRESS_NOT_SPECIFIED");
			display.dialogs.showExceptionDialog(e);
			throw e;
		}
		
		// Validate the SSL specific parameters
		boolean sslEnabled = profile.getBooleanProperty("SSLEnable", false);
		if (sslEnabled) validateSSLParameters(profile, display);
	}
	

	private static void validateSSLParameters(ReadableICAProfile profile, Display display) throws StackException
	{
		// SSL addresses must be FQDNs, not IP addresses
		String proxyHost = profile.getStringProperty("SSLProxyHost", null);
 
		// An explicit SSL proxy host is the only thing checked; browser addresses and Address are
		// then skipped.
		if (proxyHost != null)
		{
			if (proxyHost != null && Util.isDottedQuad(proxyHost))
			{
				StackException e = new NoDetailsStackException(null, null, "ENG_SSL_ADDRESS_NOT_FQDN");
				display.dialogs.showExceptionDialog(e);
				throw e;
			}
		}
		else
		{
			String[] addresses = ProfileSupport.getArrayFromProfile(profile, "HttpBrowserAddress", 15);
			boolean isDefault = false;
			// Falls back to the user WFClient section when the profile array is null, zero-length
			// or all-null.
			if (isEmpty(addresses))
			{
				addresses = ProfileSupport.getArrayFromProfile(profile, "user", "WFClient", "HttpBrowserAddress", 15);
			}
			if (!isEmpty(addresses))
			{
				// The first entry that is neither empty nor a dotted quad decides. Any name other
				// than "!" accepts the profile at once, without Address being checked. "!" sets
				// isDefault. For example, a dotted quad followed by "!" reaches the Address check.
				for (int count = 0 ; count < addresses.length ; count++)
				{
					String browserAddress = addresses[count];
					if (Util.isEmpty(browserAddress) || Util.isDottedQuad(browserAddress))
					{
						continue;
					}
					else if (!browserAddress.equals("!"))
					{
						return;
					}
					else
					{
						isDefault = true;
						break;
					}
				}
				// Reached when every entry was empty or a dotted quad.
				if (!isDefault)
				{
					// Error - no browser address is a FQDN
					StackException e = new NoDetailsStackException(null, null, "ENG_SSL_ADDRESS_NOT_FQDN");
					display.dialogs.showExceptionDialog(e);
					throw e;
				}
			}
			
			// Also reached when no browser addresses exist in either section.
			String destAddress = profile.getStringProperty("Address", null);
			if (Util.isDottedQuad(destAddress))
			{
				StackException e = new NoDetailsStackException(null, null, "ENG_SSL_ADDRESS_NOT_FQDN");
				display.dialogs.showExceptionDialog(e);
				throw e;
			}
		}
	}


	/**
	 * True for null, zero-length, or arrays whose entries are all null; empty strings count as
	 * present.
	 */
	private static boolean isEmpty(String[] address)
	{
		boolean isEmpty = false;
		if (address == null || address.length == 0) isEmpty = true;
		else
		{
			for (int count = 0 ; count < address.length ; count++)
			{
				if (address[count] != null)
				{
					return false; 
				}
			}
			isEmpty = true;
		}
		return isEmpty;
	}

	
	/**
	 * Makes a stack with the given virtual drivers and a user interface module created from the profile.
	 **/
	protected final static ICAStack makeStackInternal (
			ReadableICAProfile profile,
			String wdName,
			DriverID[] vdIDs,
			Display display,
			AutoReconnector reconnector) throws LocalizableException, ConnectCancelledException
	{
		UIModule ui = new UIModule(profile);
		return makeStackInternal(profile, wdName, vdIDs, ui, display, reconnector);
	}
	

	/**
	 * Makes a stack with the given virtual drivers and user interface, using the profile's protocol drivers
	 * or the default ones.
	 **/
	protected final static ICAStack makeStackInternal (
			ReadableICAProfile profile,
			String wdName,
			DriverID[] vdIDs,
			UserInterface ui,
			Display display,
			AutoReconnector reconnector) throws LocalizableException, ConnectCancelledException
	{
		String tdName = profile.getStringProperty("TransportDriver", "TCP/IP");

		String[] pdTransport = getProtocolDrivers(profile, tdName);
		String[] pdWinstation = getProtocolDrivers(profile, wdName);

		// A null section list means that section sets no constraint; the result is null only when
		// both lists are null.
		String[] pdNames = intersect(pdTransport, pdWinstation);

		// Both sections listed drivers but none are shared. Each name is followed by ", ", so
		// {"RFrame","Encrypt"} prints as "{ RFrame, Encrypt,  }".
		if (pdNames != null && pdNames.length == 0)
		{
			String pdTransportNames = null;
			String pdWinstationNames = null;
			int i;
			if (pdTransport != null)
			{
				pdTransportNames = "{ ";
				for (i = 0; i < pdTransport.length ; i++)
					pdTransportNames += pdTransport[i] + ", ";
				pdTransportNames += " }";
			}
			if (pdWinstation !=null )
			{
				pdWinstationNames = "{ ";
				for (i = 0; i < pdWinstation.length ; i++)
					pdWinstationNames += pdWinstation[i] + ", ";
				pdWinstationNames += " }";
			}
			String message = 
				"The list of protocol drivers requested [" + pdTransportNames +
				"] is incompatible with the list of protocol drivers available [" + pdWinstationNames + "].";

			throw new StackException(message, null, StackException.EXC_FATAL_STACK);
		}

		// Neither section lists protocol drivers.
		if (pdNames == null)
		{
			if ("TCP/IP".equalsIgnoreCase(tdName))
			{
				pdNames = STANDARD_PROTOCOL_DRIVERS; // <<--- default protocol drivers
			}
			else
			{
				throw new StackException("Null list of protocol drivers with non-default transport driver", null, StackException.EXC_FATAL_STACK);
			}
		}


		try
		{
			return new ICAStack(tdName, wdName, pdNames, vdIDs, ui, profile, display, reconnector);
		}
		catch (LocalizableException e)
		{
			// Shows the failure to the user before passing it to the caller.
			display.dialogs.showExceptionDialog(e);
			throw e;
		}
	}

	private static String[] getProtocolDrivers(ReadableICAProfile profile, String section)
	{
		// Reads the comma-separated ProtocolSupport key of the given section, with "global" also
		// passed to the lookup.
		return ProfileSupport.getArrayFromCommaSeparatedKeyFromProfile(profile, "global", section, "ProtocolSupport");
	}


	private static DriverID[] getVirtualDrivers(ReadableICAProfile profile, String winstationDriver) throws StackException
	{
		DriverID[] defaultDrivers;
		String[] defaultNames = ProfileSupport.getArrayFromCommaSeparatedKeyFromProfile(profile, "global", winstationDriver, "VirtualDriver");
		if (defaultNames == null)
		{
			if ("ICA 3.0".equalsIgnoreCase(winstationDriver))
			{
				// The shared static array is returned uncopied when no SDK drivers are listed.
				defaultDrivers = STANDARD_VIRTUAL_DRIVER_IDS;
			}
			else
			{
				throw new StackException("Null list of virtual drivers with non-default winstation driver", null, StackException.EXC_FATAL_STACK);
			}
		}
		else
		{
			defaultDrivers = new DriverID[defaultNames.length];
			for (int i = 0 ; i < defaultNames.length ; i++)
			{
				// Drivers listed in the profile are all flagged true, unlike the non-essential
				// built-in ones.
				defaultDrivers[i] = new DriverID(defaultNames[i],true);
			}
		}

		// SDK drivers are appended after the defaults, also flagged true; for example, one default
		// and two extras give three entries in that order.
		String[] extraNames = ProfileSupport.getArrayFromCommaSeparatedKeyFromProfile(profile, "global", winstationDriver, "SDKVirtualDrivers");
		if (extraNames != null)
		{
			int noVDs = defaultDrivers.length + extraNames.length;
			DriverID[] allVDs = new DriverID[noVDs];
			System.arraycopy(defaultDrivers, 0, allVDs, 0, defaultDrivers.length);
			int i = defaultDrivers.length;
			for (int j = 0 ; j < extraNames.length ; j++)
			{
				allVDs[i] = new DriverID(extraNames[j],true);
				i++;
			}
			defaultDrivers = allVDs;
		}
		return defaultDrivers;
	}


	/**
	 * A null list yields the other list unchanged. Otherwise matches keep list1's spelling and
	 * order, and a name matching several entries repeats: {"A"} against {"a","A"} gives {"A","A"}.
	 */
	private static String[] intersect(String[] list1, String[] list2)
	{
		if (list1 == null) return list2;
		if (list2 == null) return list1;
		int length1 = list1.length;
		int length2 = list2.length;
		// simple nested-loop intersection; the result may contain duplicates
		Vector v = new Vector(Math.max(length1, length2));
		for (int i = 0 ; i < length1 ; i++)
		{
			String s = list1[i];
			for (int j = 0 ; j < length2 ; j++)
			{
				if (s.equalsIgnoreCase(list2[j]))
				{
					v.addElement(s);
				}
			}
		}
		String[] retval = new String[v.size()];
		v.copyInto(retval);
		return retval;
	}

}
