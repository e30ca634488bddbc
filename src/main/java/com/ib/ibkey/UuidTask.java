/*
 * Runnable for the getUUID action: it copies the plugin's current callback context when built,
 * then answers with the Android ID under UUID when its flag is set, or else with an empty object.
 */
package com.ib.ibkey;

import org.apache.cordova.CallbackContext;

class UuidTask implements Runnable {
	
	final Activation activation;
	final CallbackContext callbackContext;
	final boolean includeUuid;
	
	UuidTask( final Activation activation, final boolean includeUuid ) {
		this.activation = activation;
		this.callbackContext = activation.callbackContext;
		this.includeUuid = includeUuid;
	}

	@Override public void run() {
		if( this.includeUuid ) {
			final String uuidStr = this.activation.getAndroidId();
			this.callbackContext.success( Activation.jsonPair( "UUID", uuidStr ) ); //android id
		} else {
			this.callbackContext.success( Activation.jsonPair( "UUID", null ) );
		}
	}
	
}
