/*
 * Narrows asBinder, so every interface served here hands out an RtBinder.
 */
package tiny.root.rt;

import android.os.IInterface;

/**
 * An interface served over the root runtime's binders: it hands out the binder that carries it.
 */
public interface RtInterface extends IInterface {

    @Override
    RtBinder asBinder();
}
