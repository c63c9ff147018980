/*
 * The Binder interface for the notification counter service, with its local stub and remote proxy.
 * asInterface turns a service binder into either the local object or a Proxy. The Proxy writes the
 * interface token and a transaction code, and the Stub's onTransact checks the token and calls
 * resetAllCounts on the implementation.
 */
package com.ss.noti;

/**
 * Binder interface of the notification-count app's service, in the form the AIDL tool gives
 * (written by hand: the interface file is not part of this app).
 */
public interface INotiService extends android.os.IInterface {

	/** Local-side IPC implementation stub class. */
	public static abstract class Stub extends android.os.Binder implements com.ss.noti.INotiService {
		private static final java.lang.String DESCRIPTOR = "com.ss.noti.INotiService";

		/**
		 * Transaction codes start at FIRST_CALL_TRANSACTION; lower codes are used by the
		 * framework.
		 */
		static final int TRANSACTION_resetAllCounts = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);

		/** Construct the stub and attach it to the interface. */
		public Stub() {
			// Registering the descriptor lets queryLocalInterface find this object when the caller
			// is in the same process.
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an com.ss.noti.INotiService interface, generating a proxy
		 * if needed.
		 */
		public static com.ss.noti.INotiService asInterface(android.os.IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			// In the same process the implementation is returned as is and calls skip parceling.
			// Otherwise a Proxy sends them over the binder.
			android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof com.ss.noti.INotiService))) {
				return ((com.ss.noti.INotiService) iin);
			}
			return new com.ss.noti.INotiService.Stub.Proxy(obj);
		}

		@Override
		public android.os.IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags)
				throws android.os.RemoteException {
			switch (code) {
			// The framework uses INTERFACE_TRANSACTION to ask which interface the binder
			// implements.
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_resetAllCounts: {
				// Rejects a parcel whose token, written by the Proxy, does not match DESCRIPTOR.
				data.enforceInterface(DESCRIPTOR);
				this.resetAllCounts();
				// Tells the proxy side that no exception occurred; the proxy reads this with
				// readException.
				reply.writeNoException();
				return true;
			}
			}
			// Unknown codes go to Binder, which handles the framework's own transactions.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements com.ss.noti.INotiService {
			private android.os.IBinder mRemote;

			Proxy(android.os.IBinder remote) {
				mRemote = remote;
			}

			@Override
			public android.os.IBinder asBinder() {
				return mRemote;
			}

			@Override
			public void resetAllCounts() throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// Flags 0 make this a two-way call that waits for the service to finish and
					// reply.
					mRemote.transact(Stub.TRANSACTION_resetAllCounts, _data, _reply, 0);
					// Rethrows on the caller's side an exception that the service wrote into the
					// reply.
					_reply.readException();
				}
				finally {
					// Both parcels come from the pool and are recycled even when the call throws.
					_reply.recycle();
					_data.recycle();
				}
			}
		}
	}

	/**
	 * Sets every notification count the service keeps back to 0.
	 */
	public void resetAllCounts() throws android.os.RemoteException;
}
