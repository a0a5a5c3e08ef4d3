package androidx.databinding;

/**
 * The component the data-binding compiler writes for each app: one getter per class of instance binding
 * adapters. This app's adapters are all static (utilities/DatabindingUtils.kt), so it has none.
 */
public interface DataBindingComponent {
}
