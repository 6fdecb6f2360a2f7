package androidx.databinding;

/**
 * Empty, as the app declares no binding adapters that need an instance.
 */
public interface DataBindingComponent {
}
