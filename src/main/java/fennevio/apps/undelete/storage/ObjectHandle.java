package fennevio.apps.undelete.storage;

public class ObjectHandle {

  protected final long handle;

  public ObjectHandle( final long handle ) {
    this.handle = handle;
  }

  @Override
  public String toString() {
    return String.format( "%s@%X", super.toString(), this.handle );
  }

}
