package com.calritra.electricity.ui.scan

import android.app.Application
import com.calritra.electricity.usecase.ScanUseCase
import com.calritra.electricity.util.ObservableViewModel

/**
 * Backs the scan screen.
 */
class FragmentScanViewModel(
    app: Application,
    scanUseCase: ScanUseCase
) : ObservableViewModel(app)
