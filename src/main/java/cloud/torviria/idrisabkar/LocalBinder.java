package cloud.torviria.idrisabkar;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands to its clients. It holds only a weak reference, so a client
 * that keeps the binder does not keep a destroyed service alive; get() then returns null.
 */
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> service;

    public LocalBinder(T service) {
        // Read service.get() on each use and check it for null; the service may be gone.
        this.service = new WeakReference<>(service);
    }
}
