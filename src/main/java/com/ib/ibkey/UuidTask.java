package com.ib.ibkey;

class UuidTask implements Runnable {
	
	final Activation activation;
	final boolean includeUuid;
	
	UuidTask( final Activation activation, final boolean includeUuid ) {
		this.activation = activation;
		this.includeUuid = includeUuid;
	}

	@Override public void run() {
		// When includeUuid is false the reply still holds a UUID key, but with a null value.
		if( this.includeUuid ) {
			final String uuidStr = this.activation.getAndroidId();
			// Replies through the plugin's current callback context, which a later execute call
			// may already have replaced.
			this.activation.callbackContext.success( Activation.jsonPair( "UUID", uuidStr ) ); //android id
		} else {
			this.activation.callbackContext.success( Activation.jsonPair( "UUID", null ) );
		}
	}
	
}
