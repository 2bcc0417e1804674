/*
 * Gives each list row a lifecycle that it drives by hand, so LiveData observers bound to the row
 * receive values only while it is resumed. bind pushes the item and its position into the row's
 * view model, where those observers pick them up.
 */
package utils.base

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.recyclerview.widget.RecyclerView

/**
 * A list row with its own view model and lifecycle: it observes while it is on the window.
 */
abstract class BaseItemViewHolder<T : Any, VM : BaseItemViewModel<T>>(
    layoutId: Int,
    parent: ViewGroup,
    val viewModel: VM
) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(layoutId, parent, false)), LifecycleOwner {

    private val lifecycleRegistry = LifecycleRegistry(this)

    init {
        // Starting at CREATED keeps observers added during construction inactive until onStart.
        lifecycleRegistry.currentState = Lifecycle.State.CREATED
    }

    override fun getLifecycle(): Lifecycle = lifecycleRegistry

    open fun bind(item: T, position: Int) {
        viewModel.data.value = item
        viewModel.position.value = position
    }

    fun onStart() {
        lifecycleRegistry.currentState = Lifecycle.State.RESUMED
    }

    fun onStop() {
        lifecycleRegistry.currentState = Lifecycle.State.CREATED
    }

    /**
     * Once the row is destroyed, LiveData removes every observer this row registered.
     */
    fun onDestroy() {
        lifecycleRegistry.currentState = Lifecycle.State.DESTROYED
    }
}
