package com.calritra.electricity.usecase

/**
 * Use case which handles the logic for the authentication process.
 */
class AuthenticationUseCase
