/*
 * Holds the application's error and message texts as public string constants, grouped by prefix:
 * TST for timestamp handling, APP for general application work, SIGN for signing and keystore
 * access, CONFIG, EDIT, ASN and CLIENT. Most texts end with a space so a detail can be appended by
 * concatenation, as Message.parse does with APP_REQ_INVALID followed by the rejected request.
 * Texts containing %s are templates for String.format, which Message.setError applies before
 * quoting the result as a JSON string. The texts mix English and Spanish.
 */
package com.drametix.types;

/**
 * Only static constants are declared, so callers read the fields directly through the class and
 * never need an instance.
 */
public class Errors {



	/**
	 * A leading code such as the one in the next constant is part of the text itself, so
	 * concatenating a detail yields the code, the description, a space and then the detail as one
	 * string.
	 */
	public final static String TST_GETTING_TIMESTAMP = "Exc getting timestamp ";
	public final static String TST_CERT_TO_BYTE = "CEEXC03 Certificate cannot be encoded to byte[] ";
	
	public final static String TST_WRONG_SIGNER = "CEEXC04 Signer Certificate does not match ";
	public final static String TST_WRONG_IMPRINT = "CEEXC05 Imprint doesn not belong to this Timestamp ";
	public final static String TST_WRONG_NONCE = "CEEXC06 Request NONCE is NOT equal to Timestamp NONCE ";
	public final static String TST_SIGNATURE_INVALID = "CEEXC07 Timestamp signature invalid ";
	public final static String TST_GETTING = "Exc getting timestamp from ";
	public final static String TST_SENDING_REQ = "Exc sending TSA request ";
	public final static String TST_READING_REPONSE = "Exc reading timestamp response ";
	public final static String TST_RESP_INCORRECT = "Exc Timestamp response incorrect ";
	public final static String TST_INCORRECT_FORMAT = "TimestampToken format not recognized ";
	public final static String TST_FAILINFO_EXPECTED = "Timestamp response format error, 'failInfo' expected ";
	/**
	 * The APP texts cover the command server, HTTP and socket reading, logging, tray icon, look
	 * and feel, Windows registry, configuration, licence and update work.
	 */
	public final static String APP_RUNNING_COMMAND_SERVER = "Exc running command server ";
	public final static String APP_READING_HTTP_REQ = "Error en la lectura de la petición HTTP ";
	public final static String APP_BACKUP_DOCUMENT = "NPExc during document backup ";
	public final static String APP_GETTING_CURRENT_DIR = "Exc getting current execution path ";
	public final static String APP_UTF8_UNSUPPORTED = "UEExc utf-8 ";
	public final static String APP_SETTING_LOG = "IOExc setting up log file ";
	public final static String APP_INIT_TRYICON = "Exc init TrayIcon ";
	public final static String APP_SETTING_LF = "Exc setting L&F ";
	public final static String APP_CHECKING_WIN_REG = "Exc checking win registry ";
	public final static String APP_READING_WIN_REG = "IOExc reading win reg ";
	public final static String APP_CANNOT_UPD_BROWSER_PREF = "Cannot update browser preferences ";
	public final static String APP_GENERAL_EXC = "Exc ";
	public final static String APP_CANNOT_READ_LICENSE = "CExc can't read license ";
	public final static String APP_CANNOT_PROCESS_CONFIG = "Cannot process config ";
	public final static String APP_CANNOT_SAVE_CONFIG = "IOEx Error saving config file ";
	public final static String APP_CONFIG_INIT = "Config not initialized ";
	public final static String APP_INSTALLING_WIN_REG = "Exc installing win reg key ";
	/**
	 * Unlike the concatenation texts, this template wraps its own output in double quotes:
	 * String.format(APP_INVALID_ID, "7", "sign") gives "error: invalid ID(7) for sign'" including
	 * the surrounding quote characters. It needs at least two arguments, since String.format
	 * throws MissingFormatArgumentException when fewer are passed.
	 */
	public final static String APP_INVALID_ID = "\"error: invalid ID(%s) for %s'\"";
	public final static String APP_PROCESSING_COMMAND = "Exc processing command ";
	public final static String APP_READING_SOCKET = "IOEx reading socket ";
	public final static String APP_REQ_INVALID = "request NOT valid ";
	public final static String APP_INCOMPLETE_DATA = "Datos insuficientes ";
	public final static String APP_COPYING_JSON_CONFIG = "IOExc copying json config files ";
	public final static String APP_UPDATE_CHECK = "Exception checking update ";
	public final static String APP_UPDATE_ERROR = "Exception updating ";
	public final static String APP_UPDATE_DATA_ERROR = "Exception uncompressing update data";
	/**
	 * The bracketed algorithm shorthand is literal text shown to the reader, not a pattern the
	 * code evaluates.
	 */
	public final static String SIGN_REQUIRED_ALG = "Algoritmo requerido (sha[1|256|512][withRSA]) ";
	public final static String SIGN_SIGNING = "Exc signing data ";
	public final static String SIGN_CRYPTO_EXC = "CExc ";
	public final static String SIGN_CERT_PARSING = "CPExc de parseo de certificado ";
	public final static String SIGN_CANNOT_READ_CERT_FROM_BYTE = "Error obteniendo certificado desde byte[] ";
	public final static String SIGN_GETTING_CERT_ENCODED = "CEEx getting certificate encoding ";
	public final static String SIGN_VERIFYING_SIGNATURE = "Exc verifying signature ";
	public final static String SIGN_HASH_ERROR = "IO Error calculating hash ";
	public final static String SIGN_UNKNOWN_ALG = "Algoritmo desconocido ";
	public final static String SIGN_UNKNOWN_ALIAS = "KSExc: alias unknown ";
	public final static String SIGN_CANNOT_READ_TOKEN = "No se pudo acceder al token ";
	public final static String SIGN_ACCESSING_CERT_FIELDS = "Error accediendo a los datos del certificado ";
	public final static String SIGN_ACCESSING_KEYSTORE = "Exc accessing keystore data ";
	public final static String SIGN_CANNOT_GET_CERT_CHAIN = "Can't recover certificate chain ";
	public final static String SIGN_CANNOT_LOAD_PKCS11 = "Error I/O cargando keystore mediante PKCS#11 ";
	public final static String CONFIG_PARSING_KEYSTORE = "Exc parsing keystore def ";
	public final static String CONFIG_READING_EMBEDDED = "IOExc reading embedded config file ";
	/**
	 * The three EDIT texts are complete Spanish sentences ending in a period with no trailing
	 * space, so they read as finished messages without an appended detail.
	 */
	public final static String EDIT_SWT = "Se detectó un problema de comunicación con Word y NO se pudo guardar su trabajo.";
	public final static String EDIT_START_SWT = "Se detectó un problema de comunicación con Word y NO se puede iniciar el editor.";
	public final static String EDIT_PRE_SWT = "Se detectó un problema de comunicación con Word y NO se puede realizar la operación.";

	public final static String EDIT_WORD_NOTRESP = "MSWord no responde a comandos: ";
	public final static String EDIT_CANNOT_GET_DOCUMENT = "No se pudo obtener el archivo ";
	public final static String SIGN_FIXING_ALIASES = "Exc fixing aliases ";
	public final static String SIGN_LOADING_KEYSTORE = "Exc loading keystore ";
	public final static String CONFIG_PROCESSING_PROPERTY = "Exc processing property ";
	public final static String CONFIG_READING_DOWNLOADED = "IOExc reading config from downloaded string ";
	public final static String GETTING_ALIASES_OR_INFO = "SExc getting aliases/info ";
	public final static String SIGN_GETTING_PRIVATE_KEY = "Exc getting private key for ";
	public final static String SIGN_JAVA9_INCOMPATIBILITY = "Inaccesible field (java 9+) ";
	public final static String SIGN_PKCS11_INCORRECT_PIN = "IO Error (PKCS#11): INCORRECT PIN ";
	public final static String SIGN_PKCS11_NULL_PIN = "IO Error I/O (PKCS#11): NULL PIN ";
	public final static String SIGN_INCORRECT_FAILSTATUS = "Timestamp Server returned error ";
	/**
	 * These three timestamp texts carry their own code followed by a colon, a format distinct from
	 * the codes at the start of the earlier TST constants.
	 */
	public final static String TST_INVALID_SIGNING_TIME = "CEXC03: Timestamp signing time it's not between signer cert validity period";
	public final static String TST_SIGNING_TIME_NOT_FOUND = "CEXC01: Timestamp signing time could not be retrieved ";
	public final static String TST_SIGNER_NOT_FOUND = "CEXC02: Timestamp signer not found ";
	public final static String SIGN_UNKNOWN_SIGNED_ATTR = "Unknown signed attribute ";
	public final static String SIGN_UNKNOWN_UNSIGNED_ATTR = "Unknown unsigned attribute ";
	/**
	 * From here the modifier order is static final rather than final static; both declare the same
	 * kind of constant.
	 */
	public static final String SIGN_READING_UATTRS = "Exc reading unsigned attribute ";
	/**
	 * ASN texts describe structural mismatches found while parsing ASN.1 data, such as a root
	 * element that is not a SEQUENCE where RFC 5652 requires one for CMS content.
	 */
	public static final String ASN_CTX_ELEM_EXPECTED = "Asn.1 Context Specific element expected ";
	public static final String ASN_WRONG_ROOT = "Incorrect ASN.1 Root Type: expected SEQUENCE (RFC 5652) ";
	public static final String ASN_WRONG_CMS_SYNTAX = "Incorrect CryptographicMessageSyntax (RFC 5652) ";

	/*
	 *  ERRORES USUARIO (CLIENT)
	 */
	
	public final static String CLIENT_CANNOT_GET_PDF = "No se pudo leer el documento PDF";
	/**
	 * CLIENT texts are mostly Spanish messages without trailing spaces, used whole or, for the TPL
	 * ones, filled in through String.format.
	 */
	public final static String CLIENT_CANNOT_GET_DOCUMENT = "No se pudo leer el documento en edición";
	public final static String CLIENT_CANNOT_SAVE = "No se pudo guardar el documento";
	public final static String CLIENT_CANNOT_SAVE_ON_CLOSE = "No se pudo guardar el documento al cerrar";
	public final static String CLIENT_CANNOT_START_EDITOR = "No se puede iniciar el editor porque el actual sistema operativo no lo soporta";
	public final static String CLIENT_CANNOT_START_EDITOR_RUNNING = "No se puede iniciar el editor porque hay una edición en proceso";
	public final static String CLIENT_EDITOR_CLOSED = "El editor no estaba abierto";
	public final static String CLIENT_GETTING_ALIASES = "SExc getting aliases";
	public final static String CLIENT_GETTING_LOG = "No se pudo obtener el archivo de log";
	/**
	 * Each TPL template takes one %s argument; Message.setError(CLIENT_TPL_CRYPTO, "bad pin") sets
	 * com to error and data to the JSON string "CExc: bad pin".
	 */
	public final static String CLIENT_TPL_CRYPTO = "CExc: %s";
	public final static String CLIENT_TPL_COMMAND_NOT_FOUND = "comando '%s' no tratado (desconocido)";
	public final static String CLIENT_TPL_GENERAL_EXC = "Exc: %s";
	public final static String CLIENT_TPL_GETTING_CERT_INFO = "CExc getting cert info for '%s'";
	public final static String CLIENT_TPL_REQ_NOT_VALID = "Request NO válido: %s";
	public final static String CLIENT_TPL_GETTING_CERT_ENCODED = "Error en codificación de certificado: %s";
	public final static String CLIENT_TPL_ACCESSING_KEYSTORE = "Error accediendo al keystore: %s";
	
	 

}
