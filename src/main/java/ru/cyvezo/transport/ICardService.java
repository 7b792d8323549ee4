package ru.cyvezo.transport;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The card service's interface for partner apps, as aidl makes it from ICardService.aidl. Each call
 * names the region it is for. The service's side is CardServiceStub (CardServiceImpl); a partner app
 * binds CardService with the action DESCRIPTOR and calls it through Proxy.
 */
public interface ICardService extends IInterface {
    String DESCRIPTOR = "ru.cyvezo.transport.ICardService";

    /** The app is signed in with this e-mail (any letter case) and its account logs in. */
    boolean checkAuth(int region, String email) throws RemoteException;

    /** The last status of the user's virtual card with this number, checked now; -1 if none. */
    int cardStatus(int region, String cardNumber) throws RemoteException;

    /** Makes the user's virtual card with this number the one the phone pays with. */
    boolean cardActivate(int region, String cardNumber) throws RemoteException;

    /** Starts a sign-up with this e-mail; the backend mails a code to it. */
    boolean signup(int region, String email) throws RemoteException;

    /** Confirms the sign-up with the mailed code; the app is then signed in. */
    boolean signupConfirm(int region, String email, String code) throws RemoteException;

    /** The region's offer: its information page. */
    String offer(int region) throws RemoteException;

    /** The caller's side: each call is one transaction of the service's binder. */
    class Proxy implements ICardService {
        private final IBinder remote;

        public Proxy(IBinder remote) {
            this.remote = remote;
        }

        @Override
        public IBinder asBinder() {
            return remote;
        }

        private Parcel call(int code, int region, String... args) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeInt(region);
                for (String arg : args) {
                    data.writeString(arg);
                }
                remote.transact(code, data, reply, 0);
                reply.readException();
                return reply;
            } catch (RemoteException | RuntimeException e) {
                reply.recycle();
                throw e;
            } finally {
                data.recycle();
            }
        }

        private static int readIntAndRecycle(Parcel reply) {
            try {
                return reply.readInt();
            } finally {
                reply.recycle();
            }
        }

        private static String readStringAndRecycle(Parcel reply) {
            try {
                return reply.readString();
            } finally {
                reply.recycle();
            }
        }

        @Override
        public boolean checkAuth(int region, String email) throws RemoteException {
            return readIntAndRecycle(call(CardServiceStub.TRANSACTION_checkAuth, region, email)) != 0;
        }

        @Override
        public int cardStatus(int region, String cardNumber) throws RemoteException {
            return readIntAndRecycle(call(CardServiceStub.TRANSACTION_cardStatus, region, cardNumber));
        }

        @Override
        public boolean cardActivate(int region, String cardNumber) throws RemoteException {
            return readIntAndRecycle(call(CardServiceStub.TRANSACTION_cardActivate, region, cardNumber)) != 0;
        }

        @Override
        public boolean signup(int region, String email) throws RemoteException {
            return readIntAndRecycle(call(CardServiceStub.TRANSACTION_signup, region, email)) != 0;
        }

        @Override
        public boolean signupConfirm(int region, String email, String code) throws RemoteException {
            return readIntAndRecycle(call(CardServiceStub.TRANSACTION_signupConfirm, region, email, code)) != 0;
        }

        @Override
        public String offer(int region) throws RemoteException {
            return readStringAndRecycle(call(CardServiceStub.TRANSACTION_offer, region));
        }
    }
}
