package com.norranor.sdk.network

/** A failed partner API call, or input the SDK refuses before calling; [message] says why. */
class ForwardApiException(message: String) : Exception(message)
