/*
 * Base for unchecked exceptions that carry a fragment and an optional message.
 */
package fragment

import androidx.fragment.app.Fragment

abstract class FragmentStateException(val fragment: Fragment, s: String?) : RuntimeException(s)
