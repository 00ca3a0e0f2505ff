/*
 * Stand-in for androidx.viewbinding.ViewBinding (the registry serves no such package): only the
 * member the generated bindings in com.alnezo.databinding implement.
 */
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
