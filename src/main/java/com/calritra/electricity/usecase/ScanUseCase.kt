package com.calritra.electricity.usecase

import com.calritra.electricity.api.ApiDataSource
import com.calritra.electricity.repository.AuthenticationRepository

/**
 * Use case to handle the logic of the QR code scanning.
 */
class ScanUseCase(
    private val apiDataSource: ApiDataSource,
    private val authenticationRepository: AuthenticationRepository
)
