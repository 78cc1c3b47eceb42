package mobi.elrozo.toolkit.extends_

import androidx.lifecycle.ViewModelProvider
import mobi.elrozo.toolkit.usecase.ISetupInitializer

val viewModelCache: HashMap<String, Any> = HashMap()

val viewModelFactory: ViewModelProvider.Factory by lazy {
    ViewModelProvider.AndroidViewModelFactory.getInstance(ISetupInitializer.APPLICATION)
}
