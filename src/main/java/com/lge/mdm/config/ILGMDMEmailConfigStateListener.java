/*
 * Receives binder calls that report email configuration events and turns each into a Message
 * posted to a Handler that a subclass supplies. onTransact checks the interface token, reads one
 * argument (either a parcelable preceded by a presence flag, or a string) and posts it as the
 * message object with a fixed "what" code. The reply carries only "no exception", so the caller
 * never waits for the Handler to act. The "what" codes are separate from the transaction codes, so
 * handler code must switch on the message values, not on the TRANSACTION_ constants.
 */
package com.lge.mdm.config;

import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Message;
import android.os.Parcel;
import android.os.RemoteException;

public interface ILGMDMEmailConfigStateListener extends IInterface {
	/**
	 * Binder-side base class; a subclass only needs to supply getHandler, and every event is
	 * delivered through that handler's thread.
	 */
	abstract class Stub extends Binder implements ILGMDMEmailConfigStateListener {
		/**
		 * Interface token that callers must write first; it is checked by enforceInterface in each
		 * case and returned for INTERFACE_TRANSACTION.
		 */
		private static final String DESCRIPTOR = "com.lge.mdm.config.ILGMDMEmailConfigStateListener";
		/**
		 * Transaction codes are the numbers callers pass to transact; they range over 1 to 10 and
		 * are not the Message.what values posted in onTransact.
		 */
		static final int TRANSACTION_error = 3;
		static final int TRANSACTION_exchangeEmailConfigReceived = 5;
		static final int TRANSACTION_exchangeEmailConfigRemoved = 6;
		static final int TRANSACTION_popImapEmailConfigReceived = 1;
		static final int TRANSACTION_popImapEmailConfigRemoved = 2;
		static final int TRANSACTION_smimeEmailCertReceived = 9;
		static final int TRANSACTION_smimeEmailCertRemoved = 10;
		static final int TRANSACTION_smimeGeneralEmailCertReceived = 7;
		static final int TRANSACTION_smimeGeneralEmailCertRemoved = 8;
		static final int TRANSACTION_smimekioskEmailCertReceived = 4;

		public Stub() {
			// Registers this object under DESCRIPTOR so that queryLocalInterface with the same
			// token returns it for in-process callers.
			attachInterface(this, DESCRIPTOR);
		}

		// Handler that receives every incoming event as a message; "what" identifies the event.
		protected abstract Handler getHandler();

		@Override
		public final IBinder asBinder() {
			return this;
		}

		@Override
		public final boolean onTransact(int code, Parcel data, Parcel reply,
				int flags) throws RemoteException {
			switch (code) {
			// Answers the interface query with the token without calling enforceInterface.
			case INTERFACE_TRANSACTION:
			    reply.writeString(DESCRIPTOR);
			    return true;
			case TRANSACTION_popImapEmailConfigReceived:
			{
			    data.enforceInterface(DESCRIPTOR);
			    // A non-zero int means a parcelable follows; 0 yields null, so the handler must
			    // accept a null message object.
			    LGMDMPOPIMAPConfig _arg0 = (0 != data.readInt()) ? LGMDMPOPIMAPConfig.CREATOR.createFromParcel(data) : null;
			    // The message is only queued here and the reply is written before the handler
			    // runs; arg1 and arg2 are always 0.
			    Message.obtain(getHandler(), 1, 0, 0, _arg0).sendToTarget();
			    reply.writeNoException();
			    return true;
			}
			case TRANSACTION_popImapEmailConfigRemoved:
			{
			    data.enforceInterface(DESCRIPTOR);
			    LGMDMPOPIMAPConfig _arg0 = (0 != data.readInt()) ? LGMDMPOPIMAPConfig.CREATOR.createFromParcel(data) : null;
			    Message.obtain(getHandler(), 2, 0, 0, _arg0).sendToTarget();
			    reply.writeNoException();
			    return true;
			}
			case TRANSACTION_error:
			{
			    data.enforceInterface(DESCRIPTOR);
			    String _arg0 = data.readString();
			    // Transaction code 3 is posted as what 4: the message codes are powers of two (1,
			    // 2, 4, 8 up to 512), e.g. smimeEmailCertRemoved, code 10, is posted as 512.
			    Message.obtain(getHandler(), 4, 0, 0, _arg0).sendToTarget();
			    reply.writeNoException();
			    return true;
			}
			case TRANSACTION_smimekioskEmailCertReceived:
			{
			    data.enforceInterface(DESCRIPTOR);
			    LGMDMPOPIMAPConfig _arg0 = (0 != data.readInt()) ? LGMDMPOPIMAPConfig.CREATOR.createFromParcel(data) : null;
			    Message.obtain(getHandler(), 64, 0, 0, _arg0).sendToTarget();
			    reply.writeNoException();
			    return true;
			}
			case TRANSACTION_exchangeEmailConfigReceived:
			{
			    data.enforceInterface(DESCRIPTOR);
			    LGMDMEXCHANGEConfig _arg0 = (0 != data.readInt()) ? LGMDMEXCHANGEConfig.CREATOR.createFromParcel(data) : null;
			    Message.obtain(getHandler(), 8, 0, 0, _arg0).sendToTarget();
			    reply.writeNoException();
			    return true;
			}
			case TRANSACTION_exchangeEmailConfigRemoved:
			{
			    data.enforceInterface(DESCRIPTOR);
			    LGMDMEXCHANGEConfig _arg0 = (0 != data.readInt()) ? LGMDMEXCHANGEConfig.CREATOR.createFromParcel(data) : null;
			    Message.obtain(getHandler(), 16, 0, 0, _arg0).sendToTarget();
			    reply.writeNoException();
			    return true;
			}
			case TRANSACTION_smimeGeneralEmailCertReceived:
			{
			    data.enforceInterface(DESCRIPTOR);
			    // String arguments are read without a presence flag; readString can return null,
			    // which is passed on as the message object.
			    String _arg0 = data.readString();
			    Message.obtain(getHandler(), 32, 0, 0, _arg0).sendToTarget();
			    reply.writeNoException();
			    return true;
			}
			case TRANSACTION_smimeGeneralEmailCertRemoved:
			{
			    data.enforceInterface(DESCRIPTOR);
			    LGMDMEXCHANGEConfig _arg0 = (0 != data.readInt()) ? LGMDMEXCHANGEConfig.CREATOR.createFromParcel(data) : null;
			    Message.obtain(getHandler(), 128, 0, 0, _arg0).sendToTarget();
			    reply.writeNoException();
			    return true;
			}
			case TRANSACTION_smimeEmailCertReceived:
			{
			    data.enforceInterface(DESCRIPTOR);
			    LGMDMEmailCertConfig _arg0 = (0 != data.readInt()) ? LGMDMEmailCertConfig.CREATOR.createFromParcel(data) : null;
			    Message.obtain(getHandler(), 256, 0, 0, _arg0).sendToTarget();
			    reply.writeNoException();
			    return true;
			}
			case TRANSACTION_smimeEmailCertRemoved:
			{
			    data.enforceInterface(DESCRIPTOR);
			    String _arg0 = data.readString();
			    Message.obtain(getHandler(), 512, 0, 0, _arg0).sendToTarget();
			    reply.writeNoException();
			    return true;
			}
			}
			// Codes not matched above go to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		public static class Proxy implements ILGMDMEmailConfigStateListener {
			@Override
			public final IBinder asBinder() {
				return null;
			}
		}
	}
}
