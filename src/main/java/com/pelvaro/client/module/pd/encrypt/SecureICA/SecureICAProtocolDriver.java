package com.pelvaro.client.module.pd.encrypt.SecureICA;

import com.pelvaro.client.icaprofile.ReadableICAProfile;
import com.pelvaro.client.module.FatalModuleException;
import com.pelvaro.client.module.ModuleException;
import com.pelvaro.client.module.pd.ProtocolDriver;
import com.pelvaro.client.module.pd.ProtocolDriverParameters;
import com.pelvaro.client.util.Marshall;
import com.pelvaro.client.util.OffsetableOutputStream;

import java.net.ProtocolException;

/**
 * Protocol driver for SecureICA.
 *
 */
public final class SecureICAProtocolDriver extends ProtocolDriver {

	// Protocol driver parameters
	private static final boolean DEFAULT_ENABLED = false;
	private static final ProtocolDriverParameters MODULE_PARAMETERS = new ProtocolDriverParameters(
		"SecureICA", 1, 1,
		"PDCRYPT2", 11 );

	private static int numInvocations = 0;

	// Server keys and data for key generation
	private A_B_P1 f_A_B_P1;
	private DH f_DH;

	// The secret encryption values
	private DiffieHellmanValues f_DiffieHellmanValues;

	// The actual crypto
	private RC5 f_RC5;

	// The parameters the client is offering to the server (which may or may not be used)
	private DiffieHellmanRC5Parameters f_RequestedCrypto;

    // Unencrypted data is allowed until encryption is turned on (i.e., when we receive
    // a public value from the server). After that, only encrypted data is allowed.
    private boolean f_DataCanBeUnencrypted = true;
    
    private Object lock = new Object();
    
	private boolean f_EncryptOn = false;

	// The random number generator for all crypto
	private RNG f_RNG;

	// SecureICA header values
	// 0 = MC_HEADER_UNENCRYPTED
	// 1 = MC_HEADER_ENCRYPTED
	// 2 = MC_HEADER_PUBLIC
	// 3 = MC_HEADER_GENERATE
	// 4 = MC_HEADER_AUTH
	// 5 = MC_HEADER_DATA


	//
	// Constructors
	//

	/**
	 * Constructor.
	 */
	public SecureICAProtocolDriver() {
		super(false, MODULE_PARAMETERS);

		try {
			this.f_RNG = new RNG();
		}
		catch (CryptoException e) {
			 // Error making RNG
		}		
	}
	
	/**
	 * Decodes the SecureICA packet header and handles it
	 *
	 */
	private void handlePacket(
		byte[] _data,
		int _offset,
		int _length) throws Exception {

		byte header = _data[_offset++];
		_length -= 1;

		switch (header) {
			case 0:
				this.handleNotEncryptedPacket(_data, _offset, _length);
				break;
			case 2:
				this.handlePublicKeyPacket(_data, _offset, _length);
				break;
			case 1:
				this.handleEncryptedPacket(_data, _offset, _length);
				break;
			case 4:
				this.handleAuthPacket(_data, _offset, _length);
				break;
			case 5:
				this.handleDataPacket(_data, _offset, _length);
				break;
			default:
				throw new ProtocolException(
					"Unrecognised SecureICA header: " + header);
		}
	}

	/**
	 * Handle a SecureICA packet that does not require decryption
	 *
	 * @throws ProtocolException If we have already turned on encryption
	 */
	private void handleNotEncryptedPacket(
		byte[] _data,
		int _offset,
		int _length) throws Exception {

		// As soon as we know the server wants encryption, we won't take no
		// for an answer.
		if (!this.f_DataCanBeUnencrypted) {
			throw new ProtocolException("Data should be encrypted");
		}

		gConsumer.consumeData(_data, _offset, _length);
	}

	/**
	 * Handles a SecureICA packet that requires decryption
	 *
	 * @param _data The data to decrypt
	 * @param _offset Where the data starts in _data
	 * @param _length The length of the data
	 *
	 * @exception CryptoException If there is a crypto problem
	 */
	private void handleEncryptedPacket(
		byte[] _data,
		int _offset,
		int _length) throws Exception {
		
		byte[] plainText = this.f_RC5.decrypt(_data, _offset, _length);
		gConsumer.consumeData(plainText, 0, plainText.length);
	}

	/**
	 * Handles the public key information from the server.
	 *
	 * @param _data The public key information from the server.
	 * @param _offset Where in _data that information is located.
	 * @param _length The length of the information.
	 */
	private synchronized void handlePublicKeyPacket(
		byte[] _data,
		int _offset,
		int _length) throws Exception {

		if (!cryptoStrengthOK(_data, _offset, _length)) {
			throw new ProtocolException("Crypto offered by server is too weak");
		}
		
		extractServerParameters(_data, _offset, _length);
		generateAndSendPublicValue();
		setUpCrypto();
	}

	/**
	 * Handles an authorisation packet.
	 *
	 * @param _data The data from the server.
	 * @param _offset Where in _data that information is located.
	 * @param _length The length of the information.
	 */
	private void handleAuthPacket(
		byte[] _data,
		int _offset,
		int _length) throws Exception {

		changeMode(
			(byte) 4, _data, _offset, _length);
	}

	/**
	 * Handles a data packet.
	 *
	 * @param _data The data from the server.
	 * @param _offset Where in _data that information is located.
	 * @param _length The length of the information.
	 */
	private void handleDataPacket(
		byte[] _data,
		int _offset,
		int _length) throws Exception {

		changeMode(
			(byte) 5, _data, _offset, _length);
	}

	/**
	 * Responds to the server's request for encryption.
	 *
	 * @param _header The header that signals whether auth or data mode is
	 *     being requested.
	 * @param _data The data from the server.
	 * @param _offset Where in _data that information is located.
	 * @param _length The length of the information.
	 *
	 * @exception CryptoException If there was a problem in the crypto.
	 */
	private synchronized void changeMode(
		byte _header,
		byte[] _data,
		int _offset,
		int _length) throws Exception {

		// At encryption level 10, reinitialise the crypto for the requested
		// mode before decrypting.
		if (aberrantBehaviourInCaseOfZeroBitKeys()) {
			this.f_DiffieHellmanValues.setMode(_header);
			this.f_RC5.initialize(this.f_DiffieHellmanValues);
		}

		byte[] plainText = this.f_RC5.decrypt(_data, _offset, _length);
		processSrvModeChangeBuf(_header, plainText);
	}

	private boolean aberrantBehaviourInCaseOfZeroBitKeys() {
		return (this.f_RequestedCrypto.getEncryptionLevel() == 10);
	}

	/**
	 * Processes a decrypted packet from the server and take the appropriate
	 * action.
	 *
	 * @param _header The header that signals whether auth or data mode is
	 *     being requested.
	 * @param _srvModeChangeBuf The mode change information from the server.
	 *
	 * @exception CryptoException If there is a problem in the crypto.
	 */
	private void
	processSrvModeChangeBuf(
		byte _header,
		byte[] _srvModeChangeBuf) throws Exception {

		checkMode(_header);

		byte[] hostWriteIV = new byte[8];
		byte[] hostReadIV = new byte[8];
		byte[] random = new byte[8];
		byte[] xorSecret = new byte[8];

		int offset = 1;	// ignore header byte

		// extract the two IVs, the random value and the XORed secret
		System.arraycopy(_srvModeChangeBuf,	offset,	hostWriteIV, 0,	8);

		offset += 8;
		System.arraycopy(_srvModeChangeBuf,	offset,	hostReadIV, 0, 8);
		offset += 8;
		System.arraycopy(_srvModeChangeBuf,	offset,	random,	0, 8);
		offset += 8;
		System.arraycopy(_srvModeChangeBuf,	offset,	xorSecret, 0, 8);

		// verify secret
		boolean validCommand = SecureICAProtocolDriver.checkCommand(random,
			this.f_DiffieHellmanValues.getSecret(), xorSecret);

		if (!validCommand) {
			throw new ProtocolException("Invalid mode change command");
		}

		sendAcknowledgement(_header);
		toggleKeysAndIVs(_header, hostReadIV, hostWriteIV);
	}

	private void checkMode(byte _header) throws ProtocolException {

		if (_header != 4 &&
			_header != 5) {
			throw new ProtocolException("Bad SecureICA mode: " + _header);
		}
	}

	private static boolean checkCommand(
		byte[] _random, byte[] _secret, byte[] _expected_AxorB) {

		boolean result = false;
		int expectedSize = _expected_AxorB.length;

		if (_random.length == expectedSize && _secret.length == expectedSize) {
			for (int i = 0; i < expectedSize; i++) {
				if ((_random[i] ^ _secret[i]) != _expected_AxorB[i]) {
					return result;
				}
			}
			result = true;
		}
		return result;
	}

	private void sendAcknowledgement(byte _header) throws Exception {
		byte[] ack = new byte[] {_header};
		gWriteStream.writeBytes(ack, 0, ack.length);
	}

	private void toggleKeysAndIVs(
		byte _header, byte[] _hostReadIV, byte[] _hostWriteIV) throws Exception {

		this.f_DiffieHellmanValues.setMode(_header);
		// These are reversed because the ones from the server are in reverse
		this.f_DiffieHellmanValues.setInitVectorEncrypt(_hostReadIV);
		this.f_DiffieHellmanValues.setInitVectorDecrypt(_hostWriteIV);

		this.f_RC5.initialize(this.f_DiffieHellmanValues);
	}

	private boolean cryptoStrengthOK(byte[] _srvKeyBuf, int _offset, int _length) {

		DiffieHellmanRC5Parameters offeredCrypto =
			new DiffieHellmanRC5Parameters(_srvKeyBuf, _offset, _length);

		// We need to accept higher or equal crypto suites than we asked for
		// that's what the server will change to when it replies.
		return !offeredCrypto.weakerThan(this.f_RequestedCrypto);
	}

	private void extractServerParameters(
		byte[] _srvKeyBuf, int _offset, int _length) {

		this.f_A_B_P1 = new A_B_P1(_srvKeyBuf, _offset, _length);
	}

	private void generateAndSendPublicValue() throws Exception {

		byte[][] ab = {f_A_B_P1.getAB()};
		byte[] peerPublicValue = f_A_B_P1.getP1();
		this.f_DH = new DH(ab,
			peerPublicValue, this.f_RNG);

		byte[] header = { 3 };
		byte[] publicValue = this.f_DH.generatePublicValue();

		// header byte, three 2-byte fields, then the public value
		int publicValueLength = publicValue.length;
		int dataLength = 1 + 2 + 2 + 2 + publicValueLength;

		int offset = 0;
		byte[] data = new byte[dataLength];
		
		data[ offset++ ] = header[0];
		offset = Marshall.writeInt2(data, offset, 1);
		offset = Marshall.writeInt2(data, offset, 6);
		offset = Marshall.writeInt2(data, offset, publicValueLength);
		System.arraycopy(publicValue, 0, data, offset, publicValueLength);
		gWriteStream.writeBytes(data, 0, data.length);
	}

	private void setUpCrypto() throws CryptoException {

		byte[] sharedSecret = this.f_DH.calculateSharedSecret();
		this.f_DiffieHellmanValues = new DiffieHellmanValues(sharedSecret,
			this.f_RequestedCrypto);
		this.f_RC5 = new RC5(this.f_DiffieHellmanValues, this.f_RNG);

		// At this point, all data from the server has to be encrypted.
		this.f_DataCanBeUnencrypted = false;
		this.f_EncryptOn = true;
	}


	@Override
	public void reset() {
		super.reset();
		if (this.f_DiffieHellmanValues != null) {
			this.f_DiffieHellmanValues.setDisconnected();
		}
		this.f_DataCanBeUnencrypted = true;
		try {
			if (this.f_RC5 != null) {
				this.f_RC5.initialize(this.f_DiffieHellmanValues);
			}
		}
		catch( CryptoException e ) {
		}
	}

	@Override
	public void addInitResponseData(OffsetableOutputStream _byte0Stream) {

		this.f_RequestedCrypto.write(_byte0Stream);
	}

	@Override
	public void initialize(ReadableICAProfile userConfig) throws ModuleException {

		try {
			this.f_RequestedCrypto = new DiffieHellmanRC5Parameters(userConfig);
		}
		catch (CryptoException e) {
			throw new FatalModuleException( e, this);
		}
	}
	
	@Override
	public void consumeData(
			byte[] _data, int _offset, int _length) 
			throws Exception {
	
		if (getEnabled()) {
			this.handlePacket( _data, _offset, _length );
		}
		else {
			gConsumer.consumeData(_data, _offset, _length);
		}
	}
	
	@Override
	public synchronized void writeBytes(
			byte[] data, int offset, int length) throws Exception {
		if (!getEnabled()) {
			gWriteStream.writeBytes(data, offset, length);
		}
		else if (this.f_EncryptOn == true) {
			byte[] cipherText = this.f_RC5.encrypt(data, offset, length, 1);
			cipherText[0] = 1;
			gWriteStream.writeBytes(cipherText, 0, cipherText.length);
		}
		else {
			//
			// If there is no room before the offset for the header byte,
			// copy the data into a new array that leaves one byte for it.
			//
			if (offset < 1) {
				byte[] tmp = new byte[length + 1];
				System.arraycopy(data, offset, tmp, 1, length);
				data = tmp;
				offset = 1;
			}
			
			data[offset - 1] = 0;
			
			offset--;
			length++;

			gWriteStream.writeBytes(data, offset, length);
		}
	}
}
