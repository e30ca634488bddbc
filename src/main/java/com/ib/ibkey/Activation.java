/*
 * Dispatches JavaScript actions from the Cordova bridge to key-file, network, logging and
 * preference work. initialize must run first: it builds the file helper, the settings store, the
 * preferences and a logger that writes through the file helper. execute saves the callback context
 * and parses the testing flag from the first argument. It rejects some actions when the
 * activation, device ID or salt checks fail, then hands work to an ActivationTask or to a Runnable
 * on the Cordova thread pool. generate turns a challenge into a response by reading the stored key
 * file, advancing its counter and writing the key files back.
 */
package com.ib.ibkey;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin handling activation, recovery, upgrades and
 * OCRA response generation.
 */
public class Activation extends CordovaPlugin {

	/**
	 * The context of the most recent execute call; each task keeps the one it was created with.
	 */
	CallbackContext callbackContext;
	JSONObject lastResult;
	/**
	 * Created in initialize and bound to this plugin, the activity, the web view context and its
	 * resource API; it is passed to IbKeyUtils for key files and to the logger, so it must exist
	 * before either is used.
	 */
	FileHelper ibKeyHelper;
	/**
	 * The settings store on the activity; execute and computeResponse read the integer under
	 * encryptionMethod, or under encryptionMethodTesting in testing mode, and IbKeyUtils uses it
	 * for the activation, device ID and salt checks.
	 */
	KeyValueStore settings;
	Preferences preferences;
	AppLogger logger;
	
	public static String VERSION = "VERSION=1";
	/**
	 * Used as the key of a {key: true} error object when IbKeyUtils reports the device ID as
	 * changed, or for the next constant the salt.
	 */
	public static final String ERROR_UUID_CHANGED = "ERROR_UUID_CHANGED";
	public static final String ERROR_SALT_CHANGED = "ERROR_SALT_CHANGED";
	
	/**
	 * Same text as the recoverUser action, which execute compares against a literal.
	 */
	public static final String ACTION_RECOVERY = "recoverUser";

	public Activation() {}

	public AppLogger getIBKeyLogger() {
		return logger;
	}

	
	@Override
	public void initialize(CordovaInterface _cordova, CordovaWebView webView) {
		super.initialize(_cordova, webView);
		
	      // Installs a process-wide default cookie handler that accepts every cookie, so java.net
	      // HTTP connections opened afterwards keep cookies between requests.
	      CookieHandler.setDefault( new CookieManager( null, CookiePolicy.ACCEPT_ALL ) );

		Log.v("Activation","Initialize Activation Plugin");
		this.ibKeyHelper = new FileHelper();
		this.ibKeyHelper.initialize(this, _cordova.getActivity(), webView.getContext(), webView.getResourceApi());

		// Diagnostic only: logs the app's memory class in megabytes together with the build
		// display string and the model.
		ActivityManager manager = (ActivityManager) webView.getContext().getSystemService(Context.ACTIVITY_SERVICE);
		String str = android.os.Build.DISPLAY;
		String model = android.os.Build.MODEL;
		Log.v("Activation","Memory available " + manager.getMemoryClass() + "; " + str+";"+model);
		
		this.settings = new KeyValueStore();
		this.settings.initialize( _cordova.getActivity() );

		this.preferences = new Preferences();
		this.preferences.initialize( webView.getContext() );
		
		// Must follow the file helper setup, because the logger is initialized with it.
		this.logger = new AppLogger(); 
		this.logger.initialize(this.ibKeyHelper);
	}

	/**
	 * Decrypts the first key file with the PIN and Android ID, hashes the challenge with the
	 * counter plus one, then rewrites the key file with that advanced counter before returning.
	 * For example, a stored Counter of 7 gives a response computed with 8 and a file saved with 8,
	 * so the next call uses 9. If the rewrite throws, the response is not returned and the
	 * exception reaches the caller.
	 */
	final String computeResponse( final boolean isTesting, final String pin, final String challenge ) throws ProtocolException, IOException, GeneralSecurityException, JSONException {
		JSONObject readKeyFile = IbKeyUtils.readKeyFile( pin, this.getAndroidId(), "activation1", isTesting, this.ibKeyHelper, this.settings, this.logger );
		String secretKey = readKeyFile.getString("K");
		int counter = readKeyFile.getInt("Counter");
		// The pre-increment changes counter itself, so the value stored below is the same one used
		// in the hash.
		String encodedValue = ProtocolUtil.buildRequestHash( "for challenge:" + challenge, challenge, secretKey, pin, "SHA-1", "OCRA-1:HOTP-SHA1-8:C-QN06-PSHA1", ++counter );
		String SSO = readKeyFile.getString("SSO");
		String Serial = readKeyFile.getString("Serial");
		Integer implType = this.settings.getInt( isTesting ? "encryptionMethodTesting" : "encryptionMethod" );
		
		// encryption methods 3 and 2 keep a second key file
		if( implType == 3 || implType == 2 ) {
			// The second file is read only so it can be stored again together with the first; its
			// own counter stays unchanged.
			JSONObject readKeyFile2 = IbKeyUtils.readKeyFile( pin, this.getAndroidId(), "activation2", isTesting, this.ibKeyHelper, this.settings, this.logger );
			String secretKey2 = readKeyFile2.getString("K");
			int counter2 = readKeyFile2.getInt("Counter");
			String SSO2 = readKeyFile2.getString("SSO");
			String Serial2 = readKeyFile2.getString("Serial");
			IbKeyUtils.storeBothKeyFiles(pin, getAndroidId(), "activation1", secretKey, SSO, Serial, counter, "activation2", secretKey2, SSO2, Serial2, counter2, isTesting, ibKeyHelper, settings, logger);
		} else {
			// Other methods rewrite only the first file.
			IbKeyUtils.storeKeyFile(pin, getAndroidId(), "activation1", secretKey, SSO, Serial, counter, isTesting, ibKeyHelper, settings, logger);
		}
		
		return encodedValue;
	}
	
	/**
	 * Returns a one-entry object, or null if put throws; with a null value org.json removes the
	 * name, which leaves an empty object.
	 */
	static JSONObject jsonPair( final String name, final String value ) {
		JSONObject json = null;
		try {
			json = new JSONObject();
			json.put( name, value );
		} catch (JSONException je) {
			json = null;
		}
		return json;
	}
	/**
	 * Boolean overload with the same null-on-failure rule, used for flags such as
	 * ERROR_IS_ACTIVATED.
	 */
	static JSONObject jsonPair( final String name, final boolean value ) {
		JSONObject json = null;
		try {
			json = new JSONObject();
			json.put( name, value );
		} catch (JSONException je) {
			json = null;
		}
		return json;
	}

	/**
	 * Reads the secure Android ID, which serves as key material for the key files and as the value
	 * compared by the device ID check; it needs cordova, which initialize sets.
	 */
	final String getAndroidId() {
		return Settings.Secure.getString(this.cordova.getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * Every path ends in exactly one success or error call on the given callback context.
	 */
	final void generate( final boolean isTesting, final String pin, final String challenge, final CallbackContext callbackContext ) {
		logger.log( isTesting, "INFO", "generate() , challenge: " + challenge + "; for uuid: " + getAndroidId(), true );
		
		try {
			String value = computeResponse( isTesting, pin, challenge );
			callbackContext.success( value );
		} catch( FileNotFoundException ex ) {
			ex.printStackTrace();
			logger.log( isTesting, "ERROR", "FileNotFoundException: generate: ERROR_IS_ACTIVATED=false; " + ex.getMessage(), true );
			callbackContext.error( jsonPair( "ERROR_IS_ACTIVATED", false ) );
			return;
		} catch( ProtocolException ex ) {
			ex.printStackTrace();
			logger.log( isTesting, "ERROR", "RecoveryException: generate: RECOVERY_ERROR; " + ex.getMessage(), true );
			callbackContext.error( jsonPair( "ERROR_CODE", "RECOVERY_ERROR") );
			return;
		} catch( IOException ex ) {
			ex.printStackTrace();
			logger.log( isTesting, "ERROR", "IOException: generate fake response, challenge: " + challenge + "; " + ex.getMessage(), true );
			// fall back to a response computed from a random key
			String fakeResponse = null;
			// A 64-bit random value in hex replaces the stored key: up to 16 digits, fewer when
			// its top bits are zero. The counter is the fixed 23.
			BigInteger bi = new BigInteger(64, new SecureRandom());
			String fakeGeneratedSecretKey = bi.toString(16);
			try{
				fakeResponse = ProtocolUtil.buildRequestHash( "for challenge:" + challenge, challenge, fakeGeneratedSecretKey, pin, "SHA-1", "OCRA-1:HOTP-SHA1-8:C-QN06-PSHA1", 23 );
				callbackContext.success( fakeResponse );
			} catch (Exception e) {
				logger.log( isTesting, "ERROR", "Exception: generate: getGenericError; " + ex.getMessage(), true );
				e.printStackTrace();
				callbackContext.error( getGenericError() );
			}

			return;
		} catch( JSONException ex ) {
			ex.printStackTrace();
			logger.log( isTesting, "ERROR", "JSONException: generate fake response, challenge: " + challenge + "; " + ex.getMessage(), true );
			// fall back to a response computed from a random key
			String fakeResponse = null;
			BigInteger bi = new BigInteger(64, new SecureRandom());
			String fakeGeneratedSecretKey = bi.toString(16);
			try{
				fakeResponse = ProtocolUtil.buildRequestHash( "for challenge:" + challenge, challenge, fakeGeneratedSecretKey, pin, "SHA-1", "OCRA-1:HOTP-SHA1-8:C-QN06-PSHA1", 23 );
				callbackContext.success( fakeResponse );
			} catch (Exception e) {
				e.printStackTrace();
				callbackContext.error( getGenericError() );
			}

			return;
		} catch( Exception ex ) {
			ex.printStackTrace();
			logger.log( isTesting, "ERROR", "Exception: generate fake response, challenge: " + challenge + "; " + ex.getMessage(), true );
			// fall back to a response computed from a random key
			String fakeResponse = null;
			BigInteger bi = new BigInteger(64, new SecureRandom());
			String fakeGeneratedSecretKey = bi.toString(16);
			try{
				fakeResponse = ProtocolUtil.buildRequestHash( "for challenge:" + challenge, challenge, fakeGeneratedSecretKey, pin, "SHA-1", "OCRA-1:HOTP-SHA1-8:C-QN06-PSHA1", 23 );
				callbackContext.success( fakeResponse );
			} catch (Exception e) {
				e.printStackTrace();
				callbackContext.error( getGenericError() );
			}

			return;
		}
	};
	
    /**
     * Version name of the installed package; the recordPhoneInfoAll branch catches the
     * NameNotFoundException.
     */
    final String getAppVersion() throws PackageManager.NameNotFoundException {
        return this.cordova.getActivity().getPackageManager().getPackageInfo(this.cordova.getActivity().getPackageName(), 0).versionName;
    }

	static JSONObject getGenericError() {return Activation.jsonPair( "GENERIC_ERROR", true );}

	/**
	 * Returns true when the action was accepted, even though most results arrive later from a
	 * task. Returns false after a failed precondition, an unknown action or a missing package
	 * version.
	 */
	@Override
	public boolean execute(final String action,final JSONArray args,final CallbackContext _callbackContext) throws JSONException {
		
		// Must be set before any task below is constructed, since UuidTask copies this field in
		// its constructor.
		this.callbackContext = _callbackContext;
		Log.v("Activation","execute Activation: " + action);

		// Passed as the testing flag when logging the finishing case, since args are not parsed on
		// that path.
		boolean orig = false;
		
		boolean res = true;
		// While the activity is finishing, no callback is sent and execute still returns true.
		if(cordova.getActivity().isFinishing()) { // Activity is being destroyed
			Log.v("Activation","activity is finishing, hence returning for " + action);
			logger.log( orig, "INFO", "activity is finishing, hence returning for " + action, true );
		} else {
			
			// the first argument is the testing flag
			String testing = "false";
			// A missing or unreadable first argument leaves "false"; parseBoolean is true only for
			// "true" in any letter case, so "TRUE" gives testing mode and "yes" does not.
			try {
				testing = args.getString( 0 );
			} catch( Exception e ) {
				e.printStackTrace();
			}
			final boolean isTesting = Boolean.parseBoolean( testing );

			logger.log( isTesting, "INFO", "executing " + action, true );

			// These actions require an existing activation. The checks run in the order activation
			// file, device ID, salt, and the first failure sends its error and returns false.
			if (action.equals("addUser") || action.equals("pinChange1")
			|| action.equals("recordPhoneInfoAll")
			|| action.equals("generate") || action.equals("dataDelivery") ) {
				if(!IbKeyUtils.hasActivationFile( isTesting, this.ibKeyHelper, this.settings ) ) {
					this.callbackContext.error( jsonPair( "ERROR_IS_ACTIVATED", false ) );
					return false;
				} else if( IbKeyUtils.checkUuidChanged( isTesting, this.getAndroidId(), this.settings) ) {
					this.callbackContext.error( jsonPair( ERROR_UUID_CHANGED, true ) );
					return false;
				} else {
					// The salt check depends on the encryption method stored for this environment.
					Integer encryptionMethod = this.settings.getInt( isTesting ? "encryptionMethodTesting" : "encryptionMethod" );
					if( IbKeyUtils.isSaltChanged( isTesting, this.getAndroidId(), encryptionMethod, this.settings, this.logger ) ) {
						this.callbackContext.error( jsonPair( ERROR_SALT_CHANGED, true ) );
						return false;
					}
				}
			}

			// If an activation already exists, activateUser and upgrade are blocked with
			// ERROR_IS_ACTIVATED true; otherwise they fall through to their own branches below.
			if ( (action.equals("activateUser") || action.equals("upgrade")) && IbKeyUtils.hasActivationFile( isTesting, this.ibKeyHelper, this.settings ) ) {
				this.callbackContext.error( jsonPair( "ERROR_IS_ACTIVATED", true ) );
				return false;
			} else if (action.equals("activateUser") || action.equals("addUser") || action.equals("recoverUser")) {
				logger.log( isTesting, "INFO", action, true );
				// ActivationTask receives the servlet URL, the action and the raw testing string,
				// then args 1 to 3; getString throws JSONException for a missing argument, and
				// that exception propagates out of execute.
				new ActivationTask( this ).execute( new String[]{ EnvironmentConfig.s_servletUrl, action, testing,
					args.getString(1), args.getString(2), args.getString(3)
				} );
			} else if (action.equals("upgrade")) {
				logger.log( isTesting, "INFO", "upgrade", true );
				new ActivationTask( this ).execute( new String[]{ EnvironmentConfig.s_servletUrl, action, testing,
					args.getString(1), args.getString(2), args.getString(3), args.getString(4)
				} );

			} else if (action.equals("pinChange1")) {
				logger.log( isTesting, "INFO", "pin change1", true );
				new ActivationTask( this ).execute( new String[]{ EnvironmentConfig.s_servletUrl, action, testing,
					args.getString(1), args.getString(2)
				} );

			} else if (action.equals("pinChange2")) {
				logger.log( isTesting, "INFO", "pin change2", true );
				new ActivationTask( this ).execute( new String[]{ EnvironmentConfig.s_servletUrl, action, testing,
					args.getString(1), args.getString(2), args.getString(3)
				} );

			} else if (action.equals("recordPhoneInfoAll")) {
					try {
						logger.log( isTesting, "INFO", "recordPhoneInfoAll", true );
						// The version string goes between args 4 and 5, at index 7 of the task
						// array; a version name of 2.1 becomes SDSA_2.1.
						String androidVersion = "SDSA_" + this.getAppVersion();
						new ActivationTask( this ).execute( new String[]{ EnvironmentConfig.s_servletUrl, action,
							testing, args.getString(1), args.getString(2), args.getString(3), args.getString(4),
							androidVersion,
							args.getString(5), args.getString(6), args.getString(7), args.getString(8), args.getString(9)
						} );
					} catch( PackageManager.NameNotFoundException e ) {
						Log.d( "Activation", "Caught exceptions ", e );
						// No callback is sent on this path; only the false return signals the
						// failure.
						res = false;
					}
			} else if (action.equals("startUpRequest")) {
				logger.log( isTesting, "INFO", "startUpRequest", true );
				new ActivationTask( this ).execute( new String[]{ EnvironmentConfig.s_servletUrl, action, testing } );

			} else if (action.equals("getUUID")) {
				logger.log( isTesting, "INFO", "getUUID", true );
				// The testing flag is passed as the task's includeUuid, so the Android ID is only
				// reported in testing mode.
				cordova.getThreadPool().execute( new UuidTask( this, isTesting ) );

			} else if (action.equals("getUUIDs")) {
				logger.log( isTesting, "INFO", "getUUIDs", true );
				cordova.getThreadPool().execute( new GetUuidsTask( this, isTesting ) );

			} else if (action.equals("generate")) {
				logger.log( isTesting, "INFO", "Generate CR", true );
				// GenerateTask receives the whole args array, unlike the ActivationTask branches,
				// which copy selected entries.
				cordova.getThreadPool().execute( new GenerateTask( this, isTesting, args ) );

			} 
			else if (action.equals("dataDelivery")) {
				logger.log( isTesting, "INFO", "Data Delivery Init", true );
				new ActivationTask( this ).execute( new String[]{ EnvironmentConfig.s_servletUrl, action, testing,
					args.getString(1), args.getString(2)
				} );

			} else if (action.equals("setEnvironment")) {
				
				logger.log( isTesting, "INFO", "setEnvironment", true );
				cordova.getThreadPool().execute( new SetEnvironmentTask( this, args, isTesting ) );
			}   
			else if (action.equals("getDomain")) {
				logger.log( isTesting, "INFO", "getDomain", true );
				cordova.getThreadPool().execute( new GetDomainTask( this, isTesting ) );
			
			} else if (action.equals("isActivated")) {
				logger.log( isTesting, "INFO", "isActivated", true );
				cordova.getThreadPool().execute( new IsActivatedTask( this, isTesting ) );

			} else if (action.equals("isPhoneRegistered")) {
				logger.log( isTesting, "INFO", "isPhoneRegistered", true );
				new ActivationTask( this ).execute(new String[]{EnvironmentConfig.s_servletUrl, action, testing});

			} else if (action.equals("getEncryptionMethod")) {
				logger.log( isTesting, "INFO", "getEncryptionMethod", true );
				cordova.getThreadPool().execute(new GetEncryptionMethodTask( this, isTesting ));
			
			}else if (action.equals("reset")) {
				logger.log( isTesting, "INFO", "reset", true );
				cordova.getThreadPool().execute(new ResetActivationTask( this, isTesting ));
			
			} else if (action.equals("testNetwork")) {
				logger.log( isTesting, "INFO", "Test Network", true );
				cordova.getThreadPool().execute(new TestNetworkTask( this, isTesting ));
			
			} else if (action.equals("isTouchIdAvailable")) {
				// Answered synchronously on the calling thread, always with RESULT false.
				try{		 
					final JSONObject available = new JSONObject();
					available.put( "RESULT", false );
					this.callbackContext.success( available );
				} catch( Exception e ) {
					e.printStackTrace();
					this.callbackContext.error( getGenericError() );
				}
			} else if (action.equals("logDebug")) {
				cordova.getThreadPool().execute( new LogDebugTask( this, isTesting, args ) );

			} else if (action.equals("logInfo")) {
				cordova.getThreadPool().execute( new LogInfoTask( this, isTesting, args ) );

			} else if (action.equals("logWarn")) {
				cordova.getThreadPool().execute( new LogWarnTask( this, isTesting, args ) );

			} else if (action.equals("logError")) {
				cordova.getThreadPool().execute( new LogErrorTask( this, isTesting, args ) );

			} else if (action.equals("logUpload")) {
				
				cordova.getThreadPool().execute( new LogUploadTask( this, isTesting ) );
			
			} else if (action.equals("logRead")) {

				cordova.getThreadPool().execute( new LogReadTask( this, isTesting ) );
			
			} else if (action.equals("logDelete")) {
				cordova.getThreadPool().execute( new LogDeleteTask( this, isTesting ) );

			} else if (action.equals("prefsSetString")) {
				// The preference actions pass the raw args to their tasks, with no testing flag.
				cordova.getThreadPool().execute( new StoreStringPairTask( this, args ) );

			} else if (action.equals("prefsSetInt")) {
				cordova.getThreadPool().execute( new StoreStringIntTask( this, args ) );

			} else if (action.equals("prefsGetString")) {
				cordova.getThreadPool().execute( new ReadValueTask( this, args ) );

			} else if (action.equals("prefsGetInt")) {
				cordova.getThreadPool().execute( new GetIntValueTask( this, args ) );

			} else if (action.equals("prefsRemove")) {
				cordova.getThreadPool().execute( new RemoveValueTask( this, args ) );

			} else {
				// Unknown actions get no callback and a false return.
				res = false;
			}

		}
		
		return res;
	}
}
