/*
 * Carries scan callbacks across a Binder boundary to a listener object: status, progress, found
 * files, and recovered or skipped files. A listener extends Stub. A sender gets an IScanListener
 * from asInterface, which returns the Stub itself when it lives in the same process and otherwise
 * wraps the IBinder in Proxy. Proxy writes the interface token and each argument into a Parcel and
 * sends it with FLAG_ONEWAY, so the sender never waits for the listener. Stub.onTransact checks
 * the token, reads the arguments back in the same order and calls the matching abstract method.
 */
package fennevio.apps.undelete.storage;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IScanListener extends IInterface {

  public void onStatus( final int phases, final String statusMessage ) throws RemoteException;

  public void onProgress( final int progress, final String statusMessage ) throws RemoteException;

  public void onFileFound( final FileObject fileObject ) throws RemoteException;

  public void onFileRecovered( final FileObject fileObject, final int indexId,
                               final long[] freeBlocks, final int level ) throws RemoteException;

  public void onFileSkipped( final FileObject partialFileObject, final int indexId,
                             final long[] freeBlocks, final int level) throws RemoteException;

  /**
   * Receiving side: a listener implementation extends this class, and the constructor registers it
   * under DESCRIPTOR so that queryLocalInterface can find it without a Parcel round trip.
   */
  public static abstract class Stub extends Binder implements IScanListener {

    /**
     * Sending side for a binder owned by another process; every method parcels its arguments and
     * passes a null reply Parcel, since a one-way call returns no data.
     */
    private static class Proxy implements IScanListener {

      private IBinder remote;

      Proxy( final IBinder remote ) {
        this.remote = remote;
      }

      @Override
      public android.os.IBinder asBinder() {
        return remote;
      }

      @Override
      public void onFileFound( final FileObject fileObject ) throws RemoteException {
        Parcel data = Parcel.obtain();

        try {
          data.writeInterfaceToken( DESCRIPTOR );

          // A 1 or 0 presence flag goes before the object so the receiver knows whether a
          // FileObject follows; a null argument reaches the listener as null.
          if ( fileObject != null ) {
            data.writeInt( 1 );
            fileObject.writeToParcel( data, 0 );
          } else {
            data.writeInt( 0 );
          }

          // With FLAG_ONEWAY the transaction is queued and transact returns without waiting for
          // the listener to run.
          remote.transact( Stub.TRANSACTION_onFileFound, data, null, Binder.FLAG_ONEWAY );
        } finally {
          // The Parcel comes from a pool, so it is recycled in finally even when transact throws.
          data.recycle();
        }
      }

      @Override
      public void onProgress( int progress, String statusMessage ) throws RemoteException {
        Parcel data = Parcel.obtain();

        try {
          data.writeInterfaceToken( DESCRIPTOR );
          data.writeInt( progress );
          data.writeString( statusMessage );
          remote.transact( Stub.TRANSACTION_onProgress, data, null, Binder.FLAG_ONEWAY );
        } finally {
          data.recycle();
        }
      }

      @Override
      public void onFileRecovered( final FileObject fileObject, final int indexId,
                                   final long[] freeBlocks, final int level ) throws RemoteException {
        Parcel data = Parcel.obtain();

        try {
          data.writeInterfaceToken( DESCRIPTOR );

          if ( fileObject != null ) {
            data.writeInt( 1 );
            fileObject.writeToParcel( data, 0 );
          } else {
            data.writeInt( 0 );
          }

          // The order here (flag, object, indexId, freeBlocks, level) must stay identical to the
          // reads in onTransact, because Parcel fields carry no names.
          data.writeInt( indexId );
          data.writeLongArray( freeBlocks );
          data.writeInt( level );
          remote.transact( Stub.TRANSACTION_onFileRecovered, data, null, Binder.FLAG_ONEWAY );
        } finally {
          data.recycle();
        }
      }

      @Override
      public void onFileSkipped( final FileObject partialfileObject, final int indexId,
                                 final long[] freeBlocks, final int level ) throws RemoteException {
        Parcel data = Parcel.obtain();

        try {
          data.writeInterfaceToken( DESCRIPTOR );

          if ( partialfileObject != null ) {
            data.writeInt( 1 );
            partialfileObject.writeToParcel( data, 0 );
          } else {
            data.writeInt( 0 );
          }

          data.writeInt( indexId );
          data.writeLongArray( freeBlocks );
          data.writeInt( level );
          remote.transact( Stub.TRANSACTION_onFileSkipped, data, null, Binder.FLAG_ONEWAY );
        } finally {
          data.recycle();
        }
      }

      @Override
      public void onStatus( int phases, String statusMessage ) throws RemoteException {
        Parcel data = Parcel.obtain();

        try {
          data.writeInterfaceToken( DESCRIPTOR );
          data.writeInt( phases );
          data.writeString( statusMessage );
          remote.transact( Stub.TRANSACTION_onStatus, data, null, Binder.FLAG_ONEWAY );
        } finally {
          data.recycle();
        }
      }

    }

    /**
     * Null in gives null out; a binder whose local interface is an IScanListener is returned as
     * is, so in-process calls skip parceling entirely.
     */
    public static IScanListener asInterface( final IBinder obj ) {
      if ( obj == null ) {
        return null;
      }

      IInterface iin = obj.queryLocalInterface( DESCRIPTOR );

      if ( ( iin != null ) && ( iin instanceof IScanListener ) ) {
        return (IScanListener) iin;
      }

      return new Proxy( obj );
    }

    public Stub() {
      attachInterface( this, DESCRIPTOR );
    }

    @Override
    public boolean onTransact( int code, Parcel data, Parcel reply, int flags )
            throws RemoteException {
      switch ( code ) {
        case INTERFACE_TRANSACTION:
          reply.writeString( DESCRIPTOR );
          return true;
        case TRANSACTION_onFileFound:
          // enforceInterface checks the token written by writeInterfaceToken and throws
          // SecurityException when it does not match.
          data.enforceInterface( DESCRIPTOR );

          FileObject fileObject = null;

          if ( data.readInt() != 0 ) {
            fileObject = FileObject.CREATOR.createFromParcel( data );
          }

          onFileFound( fileObject );
          return true;
        case TRANSACTION_onProgress:
          data.enforceInterface( DESCRIPTOR );
          onProgress( data.readInt(), data.readString() );
          return true;
        case TRANSACTION_onFileRecovered:
          data.enforceInterface( DESCRIPTOR );

          FileObject fileObject2 = null;

          if ( data.readInt() != 0 ) {
            fileObject2 = FileObject.CREATOR.createFromParcel( data );
          }

          // Java evaluates arguments left to right, so readInt, createLongArray and readInt
          // consume indexId, freeBlocks and level in the order Proxy wrote them.
          onFileRecovered( fileObject2, data.readInt(), data.createLongArray(), data.readInt() );
          return true;
        case TRANSACTION_onFileSkipped:
          data.enforceInterface( DESCRIPTOR );

          FileObject fileObject3 = null;

          if ( data.readInt() != 0 ) {
            fileObject3 = FileObject.CREATOR.createFromParcel( data );
          }

          onFileSkipped( fileObject3, data.readInt(), data.createLongArray(), data.readInt() );
          return true;
        case TRANSACTION_onStatus:
          data.enforceInterface( DESCRIPTOR );
          onStatus( data.readInt(), data.readString() );
          return true;
      }

      // Any other code goes to Binder's default handling.
      return super.onTransact( code, data, reply, flags );
    }

    @Override
    public IBinder asBinder() {
      return this;
    }

    private static final String DESCRIPTOR =
            "fennevio.apps.undelete.storage.IScanListener";

    /**
     * Both sides must agree on these codes, which are offsets from FIRST_CALL_TRANSACTION; the
     * declaration order of the interface methods does not matter, only these values.
     */
    static final int TRANSACTION_onStatus = IBinder.FIRST_CALL_TRANSACTION;
    static final int TRANSACTION_onProgress = IBinder.FIRST_CALL_TRANSACTION + 1;
    static final int TRANSACTION_onFileFound = IBinder.FIRST_CALL_TRANSACTION + 2;
    static final int TRANSACTION_onFileRecovered = IBinder.FIRST_CALL_TRANSACTION + 3;
    static final int TRANSACTION_onFileSkipped = IBinder.FIRST_CALL_TRANSACTION + 4;

  }

}
