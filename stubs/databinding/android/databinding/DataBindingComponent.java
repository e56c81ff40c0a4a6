// Stand-in for the data-binding runtime's DataBindingComponent (generated per app by the binding
// compiler): the app has no instance binding adapters, so it has no members.
package android.databinding;

public interface DataBindingComponent {
}
