/*
 * Sits between a lower write stream and an upper consumer and applies a byte-chaining XOR cipher,
 * keyed by a one-byte random seed, in both directions. Before stream mode, each incoming packet
 * starts with a command byte: 0 passes the data up, 1 decrypts it first, 2 sends the seed and
 * turns encryption on, and 6 or 7 switch to stream mode with encryption off or on. Outgoing
 * headered data gets a 0 or 1 prefix byte, while stream-mode data is sent bare. The two chaining
 * bytes carry state across calls, so packets must pass through in order.
 */
package com.pelvaro.client.module.pd.encrypt;

import com.pelvaro.client.module.pd.ProtocolDriver;
import com.pelvaro.client.module.pd.ProtocolDriverParameters;
import com.pelvaro.client.util.OffsetableOutputStream;

import java.net.ProtocolException;
import java.util.Random;

/*******************************************************************
 *
 * 	Non terminal protocol driver component that implements the
 *	proprietary basic encryption algorithm. 
 *
 *******************************************************************/
final public class EncryptProtocolDriver extends ProtocolDriver 
{
	/**
	 * Room for the command byte that writeBytes puts at offset-1 in headered mode.
	 */
	private static final int MAX_PREFIX_SIZE = 1; // 1 command byte
	private static final int MAX_SUFFIX_SIZE = 0;
	private static final int ENCRYPTION_LEVEL = 1;
	private static final String MODULE_NAME = "Encryption";
	private static final String VERSION = "PDCRYPT1";
	private static final String DBG_PRE = "EncryptProtDriver>  ";
	private static final ProtocolDriverParameters MODULE_PARAMETERS =
		new ProtocolDriverParameters(
			MODULE_NAME,
			MAX_PREFIX_SIZE,
			1,
			VERSION,
			11);

	private final static boolean DEFAULT_ENABLED = false;
	// state vars
	private boolean gbStreamMode 	= false;
	private boolean gbEncryptOn 	= false;
	// chaining state for the XOR cipher
	private byte gSeed = (byte)(new Random()).nextInt();
	/**
	 * Each holds the previous ciphertext byte for its direction, so chaining continues across
	 * packets; both restart at seed OR 0x43 when the driver is enabled.
	 */
	private byte lastReceivedByte  = (byte)(gSeed | 0x43);
	private byte lastWrittenByte =   (byte)(gSeed | 0x43);

	public EncryptProtocolDriver() 
	{
		super(DEFAULT_ENABLED, MODULE_PARAMETERS);
	} 

	/**
	 * Works backwards so that cipher[i-1] is still ciphertext when byte i is restored as
	 * cipher[i]^cipher[i-1]^seed. Example: seed 0x10, lastReceivedByte 0x53, cipher 0x20 gives
	 * 0x20^0x53^0x10 = 0x63. Expects i_len of at least 1.
	 */
	private final void unencrypt(byte[] i_data, int i_off, int i_len)
	 {
		int last_i = i_off + i_len - 1;
		// Saved before the loop overwrites it, because it chains into the next packet.
		byte e_b = i_data[last_i];
		byte sd = gSeed;
		
		for (int i = last_i; i > i_off; --i)
			i_data[i] ^= i_data[i-1] ^ sd;
		
		i_data[i_off] ^= lastReceivedByte ^ sd;
		lastReceivedByte = e_b;
	}

	/**
	 * Works forwards so that data[i-1] is already ciphertext when it is mixed into byte i.
	 * Example: seed 0x10, lastWrittenByte 0x53, plaintext 0x63 gives 0x63^0x53^0x10 = 0x20, which
	 * unencrypt turns back into 0x63.
	 */
	private final void encrypt(byte[] data, int i_off, int i_len) 
	{
		int last_i = i_off + i_len - 1;

		byte sd = gSeed;

		data[i_off] ^= lastWrittenByte ^ sd;
		
		for (int i = i_off+1; i <= last_i; ++i)
			data[i] ^= data[i-1] ^ sd;

		lastWrittenByte = data[last_i];
	}

	private void handleHeaderedPacket(byte[] i_data, int i_off, int i_len) throws Exception 
	{
		// Consumes the command byte, so every case below sees only the payload.
		int cmd = i_data[i_off++] & 0xFF;
		i_len--;

		switch (cmd) 
		{
			case 0 :
				gConsumer.consumeData(i_data, i_off, i_len);
				break;

			case 1 :
				unencrypt(i_data, i_off, i_len);
				gConsumer.consumeData(i_data, i_off, i_len);
				break;

			case 2 :
				// The reply goes straight to the lower stream, so it carries no prefix and is not
				// encrypted, even though encryption is turned on right after.
				writeCryptSessionKey();
	 
				// enable encryption
				gbEncryptOn = true;
				break;

			case 6:
				handleCryptStreamMode(false, i_data, i_off, i_len);
				break;

			case 7:
				handleCryptStreamMode(true, i_data, i_off, i_len);
				break;

			case 3: 
			case 4:
			case 5: 
			default:
				throw new ProtocolException(
					"unknown cmd byte(" + cmd + ")");
		}
	}

	/**
	 * Reply layout: command 4, a zero byte, then the seed the peer needs to decrypt.
	 */
	private void writeCryptSessionKey() throws Exception 
	{
		byte[] data = new byte[3];
		data[0] = (byte) 4;
		data[1] = 0;
		data[2] = gSeed;
		gWriteStream.writeBytes(data, 0, data.length);
	}

	/**
	 * The last 9 decrypted bytes must match the marker. Payloads shorter than 9 bytes make the
	 * String constructor throw.
	 */
	private void handleCryptStreamMode(
		boolean permCrypt, 
		byte[] i_data, 
		int i_off, 
		int i_len) 
		throws Exception 
	{
		unencrypt(i_data, i_off, i_len);
		String s = new String(i_data, i_off+i_len-9, 9);

		/* verify response matches query. full result in temp vars
		*  To avoid over writting init data used by these with stream mode !!!!
		*/
		byte[] temp = new byte[i_len + 1];
		System.arraycopy(i_data, i_off, temp, 1, i_len);
		// Re-encrypting the echo advances lastWrittenByte, so later output chains on from it.
		encrypt(temp, 1, temp.length-1);

		if (permCrypt) 
		{
			if (! "PermCrypt".equals(s)) 
			{
				throw new ProtocolException("encrypt init failed");
			}
			temp[0] = (byte) 7;
			gbStreamMode = true;
			gbEncryptOn = true;
		} 
		else 
		{
			if (! "OffCrypt ".equals(s)) 
			{
				throw new ProtocolException("encrypt init failed");
			}
			temp[0] = (byte) 6;
			gbStreamMode = true;
			gbEncryptOn = false;
		}
		gWriteStream.writeBytes( temp, 0, temp.length );
	}

	// Overriden from generic ProtocolDriver

	public void setEnabled(boolean enabled) 
	{
		// Both peers must start chaining from the same value, so it is reset on every enable.
		super.setEnabled(enabled);
		if (enabled) 
		{
			lastWrittenByte		= (byte)(gSeed | 0x43);
			lastReceivedByte 	= (byte)(gSeed | 0x43);
		}
	}


	// Overriden to add the encryption level
	public void addInitResponseData(OffsetableOutputStream ou) 
	{
		ou.write(ENCRYPTION_LEVEL);
	}


	/**
	 * When disabled, data passes up untouched. In stream mode it is decrypted in place only if
	 * encryption is on.
	 */
	public void consumeData(byte[] buf, int offset, int numBytes) throws Exception 
	{
		if (getEnabled()) 
		{
			if (gbStreamMode) 
			{
				if (gbEncryptOn)
					unencrypt(buf, offset, numBytes);
				gConsumer.consumeData(buf, offset, numBytes);
			} 
			else 
			{
				handleHeaderedPacket(buf, offset, numBytes);
			}
		} 
		else 
		{
			gConsumer.consumeData(buf, offset, numBytes);
		}
	}


	/**
	 * Synchronized because encrypt reads and updates lastWrittenByte. In headered mode the prefix
	 * goes into buffer[offset-1], overwriting the caller's byte there.
	 */
	public synchronized void writeBytes(byte[] buffer, int offset, int numBytes) throws Exception 
	{
		if (getEnabled()) 
		{
			if (gbStreamMode) 
			{
				if (gbEncryptOn)
					encrypt(buffer, offset, numBytes);
			} 
			else 
			{
				// With no room before offset, the data is copied. Example: offset 0 and 5 bytes
				// gives a 6-byte temp with the data at 1..5, and all 6 bytes are sent.
				if (offset < 1) 
				{
					// Need to clone the buffer so we can adjust the offset.
					byte[] temp = new byte[numBytes + 1];
					System.arraycopy(buffer, offset, temp, 1, numBytes);
					buffer = temp;
					offset = 1;
				}
				if (gbEncryptOn) 
				{
					buffer[offset - 1] = (byte) 1;
					encrypt(buffer, offset, numBytes);
				} 
				else 
				{
					buffer[offset -1] = (byte) 0;
				}
				offset--;
				numBytes++;
			}
		}

		gWriteStream.writeBytes(buffer, offset, numBytes);
	}

}
